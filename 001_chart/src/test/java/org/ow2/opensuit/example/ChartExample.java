/*
 * Runs the chart module outside a servlet container. It loads charts.xml from the class path into
 * a Report and stops with the validation messages when the document is invalid. Otherwise it
 * renders each chart at 500 by 300 pixels with a mock request. Report supplies the data that the
 * charts' expressions bind to, resolving each bean name to a public no-argument method of the same
 * name.
 */
package org.ow2.opensuit.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.core.util.ReflectionHelper;
import org.ow2.opensuit.xml.chart.BaseChart;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.XmlInstantiator;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Loads charts.xml, renders each of its charts to a PNG file in the folder given as argument
 * (default target) and prints the chart's image map.
 */
public class ChartExample
{
   public static void main(String[] args) throws Exception
   {
      File folder = new File(args.length>0 ? args[0] : "target");
      folder.mkdirs();
      // A null loader makes the instantiator use the thread's context class loader.
      XmlInstantiator xi = XmlInstantiator.instantiate(ChartExample.class.getResource("/charts.xml"),null);
      // getRoot is null whenever any validation message was recorded.
      Report report = (Report)xi.getRoot();
      if (report==null)
      {
         throw new IllegalStateException("Invalid document: "+xi.getValidationMessages());
      }
      for (BaseChart chart : report.charts)
      {
         String name = chart.getClass().getSimpleName();
         // The chart class's simple name names both the PNG file and the image map.
         File file = new File(folder,name+".png");
         OutputStream out = new FileOutputStream(file);
         try
         {
            // render returns null when the chart makes no plot, so "null" is printed after the
            // path.
            System.out.println(file+":\n"+chart.render(new MockHttpServletRequest(),out,500,300,name));
         }
         finally
         {
            out.close();
         }
      }
   }
}

/**
 * The example's root element: holds the charts and provides their data beans, one method a bean.
 */
@XmlElement
class Report implements IBeanProvider
{
   /**
    * minOccurs=1 makes a document without charts a validation error; BaseChart elements are
    * collected at any depth below Report.
    */
   @XmlChildren(minOccurs=1)
   BaseChart[] charts;

   public static class Sale
   {
      private final String name;
      private final double amount;

      Sale(String name, double amount)
      {
         this.name = name;
         this.amount = amount;
      }

      public String getName()
      {
         return name;
      }

      public double getAmount()
      {
         return amount;
      }
   }

   public static class Serie
   {
      private final String name;
      private final double[][] values;

      Serie(String name, double[][] values)
      {
         this.name = name;
         this.values = values;
      }

      public String getName()
      {
         return name;
      }

      public double[][] getValues()
      {
         return values;
      }
   }

   public List<Sale> sales()
   {
      return Arrays.asList(new Sale("Apples",30),new Sale("Pears",12.5),new Sale("Plums",7));
   }

   public List<Serie> series()
   {
      return Arrays.asList(new Serie("Paris",new double[][] {{1,2,3,4},{3.5,5,9,12}}),
            new Serie("Oslo",new double[][] {{1,2,3,4},{-4,-3,1,5}}));
   }

   public String title()
   {
      return "Year";
   }

   private Method bean(String iName) throws UnresolvedBeanError
   {
      try
      {
         // getMethod finds public methods only, including inherited ones, so sales, series and
         // title are beans, and so are public methods that Report inherits from Object.
         return Report.class.getMethod(iName);
      }
      catch (NoSuchMethodException e)
      {
         throw new UnresolvedBeanError();
      }
   }

   public Class<?> getBeanType(String iName) throws UnresolvedBeanError
   {
      // The erasure of the method's generic return type; for sales this is List.
      return ReflectionHelper.getClass(getBeanGenericType(iName));
   }

   public Type getBeanGenericType(String iName) throws UnresolvedBeanError
   {
      // Keeps the element type, so sales gives List<Sale>, which
      // ReflectionHelper.getVectorElementClass turns into Sale.
      return bean(iName).getGenericReturnType();
   }

   public Object getBeanValue(HttpServletRequest iRequest, String iName) throws Exception
   {
      // The method runs on every call, so each evaluation gets freshly built lists.
      return bean(iName).invoke(this);
   }
}

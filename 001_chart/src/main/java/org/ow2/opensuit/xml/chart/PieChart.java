/*
 * Builds a JFreeChart pie plot from a collection produced by XML-bound expressions, and lets those
 * expressions read each sector's item and value as contextual beans. initialize checks that Items
 * yields vector data and that ItemValue converts to Number. It records the element and value types
 * that getBeanType and getBeanGenericType report. makePlot walks the collection, stores each item
 * as a request attribute under iteratorVar, then evaluates ItemName and ItemValue and keys every
 * sector with a Key. The tooltip and URL generators run later, during rendering, and store the
 * item and value on the current request again; getBeanValue reads those same attributes back.
 */
package org.ow2.opensuit.xml.chart;

import java.lang.reflect.Type;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.ow2.opensuit.core.session.OpenSuitSession;
import org.ow2.opensuit.core.util.ReflectionHelper;
import org.ow2.opensuit.xml.base.action.IAction;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

@XmlElement
public class PieChart extends BaseChart implements IBeanProvider
{
   @XmlDoc("The name of the item contextual bean.<br>This bean is available at render-time only.<br>Default: $item.")
   @XmlAttribute(name="IteratorVar",required=false)
   private String iteratorVar = "$item";
   @XmlDoc("The name of the value contextual bean.<br>This bean is available at render-time only.<br>Default: $value.")
   @XmlAttribute(name="ValueVar",required=false)
   private String valueVar = "$value";
   @XmlDoc("Determines the pie style.<br>Default: TwoD.")
   @XmlAttribute(name="Style",required=false)
   private PieChartStyle style = PieChartStyle.TwoD;
   @XmlDoc("Gives a vector of items representing pie sectors.")
   @XmlChild(name="Items")
   protected Expression items;
   @XmlDoc("Evaluates the name of a given pie item.<br>Supported contextual beans: $item")
   @XmlChild(name="ItemName")
   protected Expression itemName;
   @XmlDoc("Evaluates the value of a given pie item.<br>Supported contextual beans: $item")
   @XmlChild(name="ItemValue")
   protected Expression itemValue;
   @XmlDoc("Defines the tooltip for a given pie item.<br>Supported contextual beans: $item, $value")
   @XmlChild(name="ItemTooltip",required=false)
   protected Expression itemTooltip;
   @XmlDoc("Defines the action to perform when a given pie item is clicked.<br>Supported contextual beans: $item, $value")
   @XmlChild(name="OnClickItem",required=false)
   protected IAction onClickItem;
   
   /**
    * Element type of the Items vector, set by initialize; it stays null if Items fails to
    * initialize or is not vector data, and then getBeanGenericType throws for iteratorVar.
    */
   private Type itemType;
   private Class<?> itemClass;
   /**
    * Set only when ItemValue converts to Number; otherwise null, so the value bean cannot be
    * resolved.
    */
   private Type valueType;
   private Class<?> valueClass;
   
   public void initialize(IInitializationSupport initSupport,IInstantiationContext instContext)
   {
      super.initialize(initSupport, instContext);
      // The type checks below run only when the Items expression initializes; otherwise all four
      // type fields stay null.
      if (initSupport.initialize(items))
      {
         itemClass = ReflectionHelper.getVectorElementClass(items.getGenericType());
         if (itemClass==null)
         {
            initSupport.addValidationMessage(this,"Items",1,"Expression 'Items' must return vector data.");
            // Returning here skips the ItemValue check, so the value bean also stays unresolved.
            return;
         }
         else
         {
            itemType = ReflectionHelper.getVectorElementType(items.getGenericType());
         }
         if ((itemValue!=null)&&initSupport.initialize(itemValue))
         {
            // Values become sector sizes in a pie dataset, which holds numbers.
            if (!itemValue.isConvertible(Number.class))
            {
               initSupport.addValidationMessage(this,"ItemValue",1,"Expression 'ItemValue' must return a Number.");
            }
            else
            {
               valueType = itemValue.getGenericType();
               valueClass = itemValue.getType();
            }
         }
      }
   }
   
   public PiePlot makePlot(HttpServletRequest request) throws Exception
   {
      Collection<?> itemObjs = ReflectionHelper.obj2Collection(items.invoke(request));
      // A null conversion result produces no plot at all, not an empty pie.
      if (itemObjs==null)
      {
         return null;
      }
      DefaultPieDataset dataset = new DefaultPieDataset();
      {
         int i=0;
         for(Object item :itemObjs)
         {
            // The item must be stored before ItemName and ItemValue are evaluated, because they
            // read it as the iteratorVar bean.
            request.setAttribute(iteratorVar, item);
            Key key = new Key();
            key.item = item;
            key.name = (String)itemName.invoke(request,String.class);
            // Indices follow iteration order: the first item gets 0, the second 1, and so on.
            key.index = i++;
            Number value = (Number)itemValue.invoke(request,Number.class);
            // Keys compare equal when their items are equal, so an item that appears twice updates
            // the existing sector's value instead of adding a new sector.
            dataset.setValue(key, value);
         }
      }
      // Any style other than ThreeD or Ring, including the default TwoD, yields a flat pie.
      PiePlot plot = null;
      if (style==PieChartStyle.ThreeD)
      {
         plot = new PiePlot3D(dataset);
      }
      else
      if (style==PieChartStyle.Ring)
      {
         plot = new RingPlot(dataset);
      }
      else
      {
         plot = new PiePlot(dataset);
      }
      plot.setLabelGenerator(new StandardPieSectionLabelGenerator());
      if (itemTooltip!=null)
      {
         plot.setToolTipGenerator(new TooltipGenerator());
      }
      else
      {
         // Without a custom tooltip expression, the standard JFreeChart tooltip is formatted for
         // the session's locale.
         OpenSuitSession session = OpenSuitSession.getSession(request);
         plot.setToolTipGenerator(new StandardPieToolTipGenerator(session.getLocale()));
      }
      // Without an OnClickItem action no URL generator is set, so sectors carry no links.
      if (onClickItem!=null)
      {
         plot.setURLGenerator(new URLGenerator());
      }
      return plot;
   }
      
   // Inner classes
   
   private static class Key implements Comparable<Key>
   {
      private String name;
      private Object item;
      private int index;
      /**
       * Sectors sort by evaluation index: indices 0 and 2 give -2, so the earlier item comes
       * first.
       */
      public int compareTo(Key other)
      {
         return index - other.index;
      }
      /**
       * The label generators display the key through this, so a sector shows its evaluated
       * ItemName.
       */
      public String toString()
      {
         return name;
      }
      /**
       * Equality and hash depend only on the wrapped item; name and index are ignored.
       */
      public boolean equals(Object obj)
      {
         if ((obj!=null)&&(obj instanceof Key))
         {
            return item.equals(((Key)obj).item);
         }
         return false;
      }
      public int hashCode()
      {
         return item.hashCode();
      }
   }
   
   /**
    * JFreeChart calls this while rendering, after makePlot's loop has finished. It fetches the
    * request from the session and stores the sector's item and its dataset value again before
    * evaluating ItemTooltip.
    */
   private class TooltipGenerator implements PieToolTipGenerator
   {
      public String generateToolTip(PieDataset dataset,Comparable key)
      {
         HttpServletRequest request = OpenSuitSession.getCurrentRequest();
         Key k = (Key)key;
         request.setAttribute(iteratorVar,k.item);
         request.setAttribute(valueVar,dataset.getValue(key));
         try
         {
            return (String)itemTooltip.invoke(request,String.class);
         }
         catch (Exception e)
         {
            // A failing expression is logged and the sector gets a null tooltip instead of
            // stopping the rendering.
            logger.error("Error while evaluating item tooltip.",e);
         }
         return null;
      }
      
   }
   
   /**
    * Works like the tooltip generator but asks the OnClickItem action for the link URL; on error
    * it logs and returns null.
    */
   private class URLGenerator implements PieURLGenerator
   {
      public String generateURL(PieDataset dataset,Comparable key,int pieIndex)
      {
         HttpServletRequest request = OpenSuitSession.getCurrentRequest();
         Key k = (Key)key;
         request.setAttribute(iteratorVar,k.item);
         request.setAttribute(valueVar,dataset.getValue(key));
         try
         {
            return onClickItem.getURL(request,true);
         }
         catch (Exception e)
         {
            logger.error("Error while evaluating onclick action.",e);
         }
         return null;
      }
   }

   // IBeanProvider implementation
   
   public Class<?> getBeanType(String iName) throws UnresolvedBeanError
   {
      // Resolves iteratorVar to the Items element class; if iteratorVar and valueVar share a name,
      // this first check wins.
      if (iteratorVar.equals(iName))
      {
         // Null means initialize recorded no type, so the bean is reported unresolved instead of
         // being passed to the base class.
         if (itemClass==null)
         {
            throw new UnresolvedBeanError();
         }
         return itemClass;
      }
      if (valueVar.equals(iName))
      {
         if (valueClass==null)
         {
            throw new UnresolvedBeanError();
         }
         return valueClass;
      }
      // Names other than the two contextual beans are left to BaseChart.
      return super.getBeanType(iName);
   }

   public Type getBeanGenericType(String iName) throws UnresolvedBeanError
   {
      if (iteratorVar.equals(iName))
      {
         if (itemType==null)
         {
            throw new UnresolvedBeanError();
         }
         return itemType;
      }
      if (valueVar.equals(iName))
      {
         if (valueType==null)
         {
            throw new UnresolvedBeanError();
         }
         return valueType;
      }
      return super.getBeanGenericType(iName);
   }

   public Object getBeanValue(HttpServletRequest iRequest,String iName) throws Exception
   {
      // Both beans exist only as request attributes set in makePlot and the generators; before
      // that, getAttribute returns null.
      if (iteratorVar.equals(iName))
      {
         return iRequest.getAttribute(iName);
      }
      if (valueVar.equals(iName))
      {
         return iRequest.getAttribute(iName);
      }
      return super.getBeanValue(iRequest, iName);
   }
}

/*
 * Exercises Expression: constants and ${...} templates, types read from beans and getters,
 * conversion to a requested class, the validation messages for unknown names and bad syntax, and
 * how a chart hands names it does not define to its enclosing Report.
 */
package org.ow2.opensuit.xml.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.junit.Test;
import org.ow2.opensuit.example.Documents;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xml.interfaces.IBeanProvider.UnresolvedBeanError;
import org.ow2.opensuit.xmlmap.XmlInstantiator;
import org.springframework.mock.web.MockHttpServletRequest;

public class ExpressionTest
{
   /**
    * The first %s is the Items expression and the second the ItemName expression.
    */
   private static final String PIE = "<PieChart "+Documents.CHART+"><Items>%s</Items><ItemName>%s</ItemName>"
         +"<ItemValue>${$item.amount}</ItemValue></PieChart>";

   @Test
   public void constantsAndTemplatesGiveStrings() throws Exception
   {
      // Text without ${ is a constant String, so it is not convertible to Number.
      Expression constant = new Expression("Month");
      assertEquals("Month",constant.invoke(null));
      assertEquals(String.class,constant.getType());
      assertFalse(constant.isConvertible(Number.class));
      PieChart chart = (PieChart)Documents.chart(String.format(PIE,"${sales}","${title}: ${$item.name}!"));
      MockHttpServletRequest request = new MockHttpServletRequest();
      // makePlot iterates over the items; the template is then read with $item still bound by that
      // pass, which gives 'Year: Plums!'.
      chart.makePlot(request);
      assertEquals("Year: Plums!",chart.itemName.invoke(request));
      assertEquals(String.class,chart.itemName.getType());
   }

   @Test
   public void boundValuesAreTypedFromTheBeanAndItsGettersAndConvert() throws Exception
   {
      PieChart chart = (PieChart)Documents.chart(String.format(PIE,"${sales}","${$item.name}"));
      assertEquals(List.class,chart.items.getType());
      // The List's element type comes from the getter's generic signature.
      assertEquals("Sale",((Class<?>)((ParameterizedType)chart.items.getGenericType()).getActualTypeArguments()[0]).getSimpleName());
      assertEquals(double.class,chart.itemValue.getType());
      assertTrue(chart.itemValue.isConvertible(Number.class));
      MockHttpServletRequest request = new MockHttpServletRequest();
      chart.makePlot(request);
      // The double getter converts to Number as 7.0 and to String as "7.0"; a String expression
      // asked for a Number throws a ClassCastException with the message below.
      assertEquals(7.0,chart.itemValue.invoke(request,Number.class));
      assertEquals("7.0",chart.itemValue.invoke(request,String.class));
      try
      {
         chart.itemName.invoke(request,Number.class);
         fail();
      }
      catch (ClassCastException e)
      {
         assertEquals("Expression '${$item.name}' gives java.lang.String, not java.lang.Number",e.getMessage());
      }
   }

   @Test
   public void unknownBeansPropertiesAndSyntaxGiveMessages() throws Exception
   {
      // Three charts, each with one bad ItemName, give three messages in document order.
      XmlInstantiator xi = Documents.load(String.format(PIE,"${sales}","${nothing}")+String.format(PIE,"${sales}","${title.foo}")
            +String.format(PIE,"${sales}","${$item.name"));
      assertEquals("[Expression.${nothing}: Unknown bean 'nothing' in expression '${nothing}'., "
            +"Expression.${title.foo}: Unknown property 'foo' of java.lang.String in expression '${title.foo}'., "
            +"Expression.${$item.name: Unclosed '${' in expression '${$item.name'.]",xi.getValidationMessages().toString());
   }

   @Test
   public void namesAChartDoesNotKnowGoToItsEnclosingProviderOrFail() throws Exception
   {
      PieChart chart = (PieChart)Documents.chart(String.format(PIE,"${sales}","${$item.name}"));
      // title is not a chart variable, so the chart resolves it through the Report; a name that
      // neither knows throws UnresolvedBeanError.
      assertEquals(String.class,chart.getBeanType("title"));
      assertEquals("Year",chart.getBeanValue(new MockHttpServletRequest(),"title"));
      try
      {
         chart.getBeanType("nothing");
         fail();
      }
      catch (UnresolvedBeanError e)
      {
         // the report does not know it either
      }
      // Without a Report root nothing supplies sales; replaceFirst strips the message's location
      // prefix up to the last ': '.
      XmlInstantiator xi = Documents.loadDocument(String.format(PIE,"${sales}","${$item.name}"));
      assertEquals("Unknown bean 'sales' in expression '${sales}'.",xi.getValidationMessages().get(0).replaceFirst(".*: ",""));
   }
}

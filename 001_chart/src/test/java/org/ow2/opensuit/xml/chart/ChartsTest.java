/*
 * Checks that pie and XY charts load from XML, pick their JFreeChart plot and renderer by Style,
 * and render a PNG whose image map takes its titles and links from the chart's expressions. It
 * also checks that Items or Series expressions that do not give vector data are rejected. Charts
 * come from the example's charts.xml or from two format templates.
 */
package org.ow2.opensuit.xml.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.junit.Test;
import org.ow2.opensuit.example.ChartExample;
import org.ow2.opensuit.example.Documents;
import org.ow2.opensuit.xmlmap.XmlInstantiator;
import org.springframework.mock.web.MockHttpServletRequest;

public class ChartsTest
{
   /**
    * The first %s is the Style and the second the ItemValue expression; items iterate over
    * ${sales} and are named by their name property.
    */
   private static final String PIE = "<PieChart "+Documents.CHART+" Style=\"%s\"><Items>${sales}</Items>"
         +"<ItemName>${$item.name}</ItemName><ItemValue>%s</ItemValue></PieChart>";
   /**
    * The first %s is the Style and the second the Series expression; each series is named and
    * valued from $serie.
    */
   private static final String XY = "<XYChart "+Documents.CHART+" Style=\"%s\"><XAxisLabel>x</XAxisLabel>"
         +"<YAxisLabel>y</YAxisLabel><Series>%s</Series><SerieName>${$serie.name}</SerieName>"
         +"<SerieValues>${$serie.values}</SerieValues></XYChart>";

   private static String render(BaseChart chart) throws Exception
   {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // Renders a 400 by 300 image into the buffer and returns the image map, named m, which the
      // tests search for title and href attributes.
      String map = chart.render(new MockHttpServletRequest(),png,400,300,"m");
      // The first four bytes must be the PNG signature, read as ISO-8859-1 so that byte 0x89 maps
      // to one char.
      assertEquals("\u0089PNG",new String(png.toByteArray(),0,4,"ISO-8859-1"));
      return map;
   }

   private static BaseChart exampleChart(int index) throws Exception
   {
      // In charts.xml, index 0 is the pie chart and index 1 the XY chart.
      return Documents.chart(XmlInstantiator.instantiate(ChartExample.class.getResource("/charts.xml"),null),index);
   }

   @Test
   public void pieChartRendersEachItemWithItsTooltipAndClickURL() throws Exception
   {
      String map = render(exampleChart(0));
      for (String item : new String[] {"Apples: 30.0","Pears: 12.5","Plums: 7.0"})
      {
         assertTrue(map,map.contains("title=\""+item+" sold\""));
         // The product in the link is the label before the colon, so 'Apples: 30.0' expects
         // href="/sales?product=Apples".
         assertTrue(map,map.contains("href=\"/sales?product="+item.substring(0,item.indexOf(':'))+"\""));
      }
   }

   @Test
   public void pieChartWithoutTooltipUsesTheStandardOneAndNoLinks() throws Exception
   {
      String map = render(Documents.chart(String.format(PIE,"TwoD","${$item.amount}")));
      // Without a tooltip expression, the label shows the value and its percentage share; with no
      // click action, the map has no href at all.
      assertTrue(map,map.contains("title=\"Apples: (30, 61%)\""));
      assertFalse(map,map.contains(" href="));
   }

   @Test
   public void pieChartStyleSelectsThePlot() throws Exception
   {
      MockHttpServletRequest request = new MockHttpServletRequest();
      assertEquals(PiePlot3D.class,((PieChart)Documents.chart(String.format(PIE,"ThreeD","${$item.amount}"))).makePlot(request).getClass());
      assertEquals(RingPlot.class,((PieChart)Documents.chart(String.format(PIE,"Ring","${$item.amount}"))).makePlot(request).getClass());
   }

   @Test
   public void pieChartRejectsNonVectorItemsAndNonNumberValues() throws Exception
   {
      // Swapping ${sales} for ${title} makes Items give a String, which fails validation and
      // leaves no root.
      XmlInstantiator xi = Documents.load(String.format(PIE,"TwoD","${$item.amount}").replace("${sales}","${title}"));
      assertNull(xi.getRoot());
      assertTrue(xi.getValidationMessages().toString(),xi.getValidationMessages().toString().contains("Expression 'Items' must return vector data."));
      // A String-valued ItemValue must yield exactly this one message.
      xi = Documents.load(String.format(PIE,"TwoD","${$item.name}"));
      assertEquals(Arrays.asList("PieChart.ItemValue: Expression 'ItemValue' must return a Number."),xi.getValidationMessages());
   }

   @Test
   public void xyChartRendersEachPointWithItsTooltipAndClickURL() throws Exception
   {
      XYChart chart = (XYChart)exampleChart(1);
      String map = render(chart);
      assertTrue(map,map.contains("title=\"Paris: 12.0 in month 4.0\"") && map.contains("title=\"Oslo: -4.0 in month 1.0\""));
      assertTrue(map,map.contains("href=\"/month?m=4.0\""));
      // Checks the example chart's axis labels and its two series; unlike the template styles
      // below, its orientation is vertical.
      XYPlot plot = (XYPlot)chart.makePlot(new MockHttpServletRequest());
      assertEquals("Month of Year",plot.getDomainAxis().getLabel());
      assertEquals("Temperature",plot.getRangeAxis().getLabel());
      assertEquals(PlotOrientation.VERTICAL,plot.getOrientation());
      assertEquals(2,plot.getDataset().getSeriesCount());
   }

   @Test
   public void xyChartStyleSelectsThePlotAndRenderer() throws Exception
   {
      MockHttpServletRequest request = new MockHttpServletRequest();
      assertEquals(PolarPlot.class,((XYChart)Documents.chart(String.format(XY,"Polar","${series}"))).makePlot(request).getClass());
      assertTrue(((XYPlot)((XYChart)Documents.chart(String.format(XY,"TimeSeries","${series}"))).makePlot(request)).getDomainAxis() instanceof DateAxis);
      // Pairs each style with its expected renderer class; Scatter and XYLine share
      // XYLineAndShapeRenderer.
      Object[][] renderers = {{"Scatter",XYLineAndShapeRenderer.class},{"XYArea",XYAreaRenderer.class},
            {"XYLine",XYLineAndShapeRenderer.class},{"XYStepArea",XYStepAreaRenderer.class},{"XYStep",XYStepRenderer.class}};
      for (Object[] style : renderers)
      {
         XYPlot plot = (XYPlot)((XYChart)Documents.chart(String.format(XY,style[0],"${series}"))).makePlot(request);
         assertEquals(style[1],plot.getRenderer().getClass());
         assertEquals(PlotOrientation.HORIZONTAL,plot.getOrientation());
      }
   }

   @Test
   public void xyChartRejectsNonVectorSeries() throws Exception
   {
      XmlInstantiator xi = Documents.load(String.format(XY,"XYLine","${title}"));
      assertNull(xi.getRoot());
      assertTrue(xi.getValidationMessages().contains("XYChart.Series: Expression 'Series' must return vector data."));
   }
}

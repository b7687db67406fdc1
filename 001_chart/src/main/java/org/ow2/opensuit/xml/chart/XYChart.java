/*
 * Builds a JFreeChart XY or polar plot from a collection of series produced by XML-bound
 * expressions, and lets those expressions read the current series and point as contextual beans.
 * initialize checks that Series yields vector data and records its element type, which getBeanType
 * and getBeanGenericType report for serieVar; x and y are always typed as Number. makePlot
 * evaluates the axis labels, then stores each series item under serieVar while evaluating
 * SerieName and SerieValues, and adds the arrays to one dataset. It then chooses axes and a
 * renderer by style. The tooltip and URL generators run during rendering and store the series item
 * and the point's x and y on the current request again before evaluating their expressions.
 */
package org.ow2.opensuit.xml.chart;

import java.lang.reflect.Type;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;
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
public class XYChart extends BaseChart implements IBeanProvider
{
   @XmlDoc("The name of the serie contextual bean.<br>This bean is available at render-time only.<br>Default: $serie.")
   @XmlAttribute(name="SerieVar",required=false)
   private String serieVar = "$serie";
   @XmlDoc("The name of the x value contextual bean.<br>This bean is available at render-time only.<br>Default: $x.")
   @XmlAttribute(name="XVar",required=false)
   private String xVar = "$x";
   @XmlDoc("The name of the y value contextual bean.<br>This bean is available at render-time only.<br>Default: $y.")
   @XmlAttribute(name="YVar",required=false)
   private String yVar = "$y";
   @XmlDoc("Determines the chart style.<br>Default: XYLine.")
   @XmlAttribute(name="Style",required=false)
   private XYChartStyle style = XYChartStyle.XYLine;
   @XmlDoc("Determines the chart orientation.<br>Default: horizontal.")
   @XmlAttribute(name="Orientation",required=false)
   private Orientation orientation = Orientation.Horizontal;
   @XmlDoc("Defines the x axis label.")
   @XmlChild(name="XAxisLabel")
   protected Expression xAxisLabel;
   @XmlDoc("Defines the y axis label.")
   @XmlChild(name="YAxisLabel")
   protected Expression yAxisLabel;
   @XmlDoc("Gives a vector of items representing x,y series to display.")
   @XmlChild(name="Series")
   protected Expression series;
   @XmlDoc("Evaluates the name of a given serie.<br>Supported contextual beans: $serie")
   @XmlChild(name="SerieName")
   protected Expression serieName;
   @XmlDoc("Returns the x,y values of a given serie.<br>The expected return type is double[][].Supported contextual beans: $serie")
   @XmlChild(name="SerieValues")
   protected Expression serieValues;
   @XmlDoc("Defines the tooltip for a given x,y value.<br>Supported contextual beans: $serie, $x, $y")
   @XmlChild(name="ValueTooltip",required=false)
   protected Expression valueTooltip;
   @XmlDoc("Defines the action to perform when a given x,y value is clicked.<br>Supported contextual beans: $serie, $x, $y")
   @XmlChild(name="OnClickValue",required=false)
   protected IAction onClickValue;
   
   /**
    * Element type of the Series vector, set by initialize; it is null until then, or when Series
    * is not vector data, and then serieVar cannot be resolved.
    */
   private Type itemType;
   private Class<?> itemClass;
   
   public void initialize(IInitializationSupport initSupport,IInstantiationContext instContext)
   {
      super.initialize(initSupport, instContext);
      // Only a Series expression that initializes is inspected; otherwise itemClass and itemType
      // stay null.
      if (initSupport.initialize(series))
      {
         itemClass = ReflectionHelper.getVectorElementClass(series.getGenericType());
         if (itemClass==null)
         {
            initSupport.addValidationMessage(this,"Series",1,"Expression 'Series' must return vector data.");
            return;
         }
         else
         {
            itemType = ReflectionHelper.getVectorElementType(series.getGenericType());
         }
      }
   }
   
   public Plot makePlot(HttpServletRequest request) throws Exception
   {
      Collection<?> itemObjs = ReflectionHelper.obj2Collection(series.invoke(request));
      // A null conversion result means no plot is produced.
      if (itemObjs==null)
      {
         return null;
      }
      // Axis labels are evaluated once, before any series bean is stored; the polar branch does
      // not use them.
      String xAxisLabel=(String)this.xAxisLabel.invoke(request,String.class);
      String yAxisLabel=(String)this.yAxisLabel.invoke(request,String.class);
      // Maps the configured Orientation to JFreeChart's PlotOrientation; the polar and time-series
      // branches never apply it.
      PlotOrientation orientation = this.orientation.getPlotOrientation();
      
      DefaultXYDataset dataset = new DefaultXYDataset();
      {
         int i=0;
         for(Object item :itemObjs)
         {
            // Storing the item first lets SerieName and SerieValues read it as the serieVar bean.
            request.setAttribute(serieVar, item);
            Key key = new Key();
            key.item = item;
            key.name = (String)serieName.invoke(request,String.class);
            key.index = i++;
            // DefaultXYDataset expects two rows of equal length, x values then y values:
            // {{1,2,3},{10,20,15}} gives the points (1,10), (2,20) and (3,15).
            double[][] values = (double[][])serieValues.invoke(request);
            // Keys are equal when their items are equal, so a repeated series item replaces the
            // earlier series stored under that key.
            dataset.addSeries(key, values);
         }
      }
      // The polar branch returns at once, so it gets neither the tooltip nor the URL generator set
      // below.
      if (style==XYChartStyle.Polar)
      {
         PolarPlot pplot = new PolarPlot();
         pplot.setDataset(dataset);
         // The radial axis is drawn without its line or tick marks and with no label insets.
         NumberAxis rangeAxis = new NumberAxis();
         rangeAxis.setAxisLineVisible(false);
         rangeAxis.setTickMarksVisible(false);
         rangeAxis.setTickLabelInsets(new RectangleInsets(0.0,0.0,0.0,0.0));
         pplot.setAxis(rangeAxis);
         pplot.setRenderer(new DefaultPolarItemRenderer());
         return pplot;
      }
      
      XYPlot plot = null;
      // Scatter draws shapes without connecting lines, and neither axis is forced to include zero,
      // so the range fits the data.
      if (style==XYChartStyle.Scatter)
      {
         NumberAxis xAxis = new NumberAxis(xAxisLabel);
         xAxis.setAutoRangeIncludesZero(false);
         NumberAxis yAxis = new NumberAxis(yAxisLabel);
         yAxis.setAutoRangeIncludesZero(false);
         plot = new XYPlot(dataset,xAxis,yAxis,null);
         XYItemRenderer renderer = new XYLineAndShapeRenderer(false, true);
         plot.setRenderer(renderer);
         plot.setOrientation(orientation);
      }
      else
      if (style==XYChartStyle.TimeSeries)
      {
         // DateAxis reads x values as milliseconds since the epoch, so SerieValues must supply
         // timestamps for this style; 2% margins pad both ends.
         ValueAxis timeAxis = new DateAxis(xAxisLabel);
         timeAxis.setLowerMargin(0.02);
         timeAxis.setUpperMargin(0.02);
         NumberAxis valueAxis = new NumberAxis(yAxisLabel);
         valueAxis.setAutoRangeIncludesZero(false);
         plot = new XYPlot(dataset, timeAxis, valueAxis, null);
         // Lines only, no shapes.
         XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true,false);
         plot.setRenderer(renderer);
      }
      else
      if (style==XYChartStyle.XYArea)
      {
         NumberAxis xAxis = new NumberAxis(xAxisLabel);
         xAxis.setAutoRangeIncludesZero(false);
         NumberAxis yAxis = new NumberAxis(yAxisLabel);
         plot = new XYPlot(dataset, xAxis, yAxis, null);
         plot.setOrientation(orientation);
         // Half transparency keeps overlapping series areas visible; the y axis keeps its default
         // of including zero.
         plot.setForegroundAlpha(0.5f);
         plot.setRenderer(new XYAreaRenderer(XYAreaRenderer.AREA));
      }
      else
      if (style==XYChartStyle.XYLine)
      {
         NumberAxis xAxis = new NumberAxis(xAxisLabel);
         xAxis.setAutoRangeIncludesZero(false);
         NumberAxis yAxis = new NumberAxis(yAxisLabel);
         // Lines without shapes; this is the default style.
         XYItemRenderer renderer = new XYLineAndShapeRenderer(true,false);
         plot = new XYPlot(dataset,xAxis, yAxis, renderer);
         plot.setOrientation(orientation);
      }
      else
      if (style==XYChartStyle.XYStepArea)
      {
         NumberAxis xAxis = new NumberAxis(xAxisLabel);
         xAxis.setAutoRangeIncludesZero(false);
         NumberAxis yAxis = new NumberAxis(yAxisLabel);
         // Draws filled steps plus point shapes, with both crosshairs hidden.
         XYItemRenderer renderer = new XYStepAreaRenderer(XYStepAreaRenderer.AREA_AND_SHAPES);
         plot = new XYPlot(dataset,xAxis,yAxis,null);
         plot.setRenderer(renderer);
         plot.setOrientation(orientation);
         plot.setDomainCrosshairVisible(false);
         plot.setRangeCrosshairVisible(false);
      }
      else // case XYStep
      {
         // Every style not matched above ends up here, not only XYStep; x values are read as dates
         // and the y axis uses integer tick units.
         DateAxis xAxis = new DateAxis(xAxisLabel);
         NumberAxis yAxis = new NumberAxis(yAxisLabel);
         yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
         XYItemRenderer renderer = new XYStepRenderer();
         plot = new XYPlot(dataset, xAxis, yAxis, null);
         plot.setRenderer(renderer);
         plot.setOrientation(orientation);
         plot.setDomainCrosshairVisible(false);
         plot.setRangeCrosshairVisible(false);
      }
      // Every non-polar branch sets a renderer, so getRenderer is non-null here; the base
      // generator applies to all series.
      if (valueTooltip!=null)
      {
         plot.getRenderer().setBaseToolTipGenerator(new TooltipGenerator());
      }
      else
      {
         plot.getRenderer().setBaseToolTipGenerator(new StandardXYToolTipGenerator());
      }
      if (onClickValue!=null)
      {
         // Without OnClickValue no URL generator is set, so points carry no links.
         plot.getRenderer().setURLGenerator(new URLGenerator());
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
       * Series sort by evaluation index, for example 0 before 1.
       */
      public int compareTo(Key other)
      {
         return index - other.index;
      }
      /**
       * Labels and standard tooltips show the series through this, so they display the evaluated
       * SerieName.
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
    * Called for each data point during rendering, after makePlot's loop. It looks up the series
    * Key by index, reads that point's x and y, and stores all three on the current request before
    * evaluating ValueTooltip. Series 1 with item 3 stores the second series' item and the fourth
    * point's coordinates.
    */
   private class TooltipGenerator implements XYToolTipGenerator
   {
      public String generateToolTip(XYDataset dataset, int series, int item)
      {
         HttpServletRequest request = OpenSuitSession.getCurrentRequest();
         Key serieKey = (Key)dataset.getSeriesKey(series);
         Number x = dataset.getX(series,item);
         Number y = dataset.getY(series,item);
         request.setAttribute(serieVar,serieKey.item);
         request.setAttribute(xVar,x);
         request.setAttribute(yVar,y);
         try
         {
            return (String)valueTooltip.invoke(request,String.class);
         }
         catch (Exception e)
         {
            // Errors are logged and the point gets a null tooltip.
            logger.error("Error while evaluating item tooltip.",e);
         }
         return null;
      }
   }
   
   /**
    * Same lookup as the tooltip generator, but asks OnClickValue for the link; errors give null.
    */
   private class URLGenerator implements XYURLGenerator
   {
      public String generateURL(XYDataset dataset, int series, int item)
      {
         HttpServletRequest request = OpenSuitSession.getCurrentRequest();
         Key serieKey = (Key)dataset.getSeriesKey(series);
         Number x = dataset.getX(series,item);
         Number y = dataset.getY(series,item);
         request.setAttribute(serieVar,serieKey.item);
         request.setAttribute(xVar,x);
         request.setAttribute(yVar,y);
         try
         {
            return onClickValue.getURL(request,true);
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
      // serieVar is checked first, so it wins if it shares a name with xVar or yVar.
      if (serieVar.equals(iName))
      {
         if (itemClass==null)
         {
            throw new UnresolvedBeanError();
         }
         return itemClass;
      }
      // x and y need no initialization: they are always typed as Number, matching what getX and
      // getY return.
      if (xVar.equals(iName)||yVar.equals(iName))
      {
         return Number.class;
      }
      return super.getBeanType(iName);
   }

   public Type getBeanGenericType(String iName) throws UnresolvedBeanError
   {
      if (serieVar.equals(iName))
      {
         if (itemType==null)
         {
            throw new UnresolvedBeanError();
         }
         return itemType;
      }
      if (xVar.equals(iName)||yVar.equals(iName))
      {
         return Number.class;
      }
      return super.getBeanGenericType(iName);
   }

   public Object getBeanValue(HttpServletRequest iRequest,String iName) throws Exception
   {
      // serieVar is stored in makePlot and the generators, but x and y are stored only by the
      // generators; an attribute never set reads as null.
      if (serieVar.equals(iName))
      {
         return iRequest.getAttribute(iName);
      }
      if (xVar.equals(iName)||yVar.equals(iName))
      {
         return iRequest.getAttribute(iName);
      }
      return super.getBeanValue(iRequest, iName);
   }
}

package org.ow2.opensuit.xml.chart;

import java.io.OutputStream;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.Plot;
import org.ow2.opensuit.core.session.OpenSuitSession;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * Base of the chart elements: renders the plot that a subclass makes, and hands the bean names
 * that the subclass does not know on to the chart's enclosing bean provider.
 */
public abstract class BaseChart implements IInitializable, IBeanProvider
{
   /**
    * The log is named after the concrete subclass.
    */
   protected Log logger = LogFactory.getLog(getClass());

   private IBeanProvider parentProvider;

   public void initialize(IInitializationSupport initSupport, IInstantiationContext instContext)
   {
      // With no enclosing provider, parentProvider stays null and every bean lookup throws
      // UnresolvedBeanError.
      for (Object parent = instContext.getParent(this);parent!=null;parent = instContext.getParent(parent))
      {
         if (parent instanceof IBeanProvider)
         {
            parentProvider = (IBeanProvider)parent;
            return;
         }
      }
   }

   /**
    * @return the plot for this request, or null for no chart
    */
   public abstract Plot makePlot(HttpServletRequest request) throws Exception;

   /**
    * Writes the chart as a PNG image of the given size.
    * @param mapName the name of the returned image map
    * @return the HTML image map with the tooltip and click URL of each item, or null when there is
    *         no chart and nothing was written
    */
   public String render(HttpServletRequest request, OutputStream out, int width, int height, String mapName) throws Exception
   {
      // Bound before makePlot so code run while making the plot can get the request from
      // OpenSuitSession.getCurrentRequest(); finally unbinds it even on a null plot or an error.
      OpenSuitSession.setCurrentRequest(request);
      try
      {
         Plot plot = makePlot(request);
         if (plot==null)
         {
            return null;
         }
         // No title, legend shown.
         JFreeChart chart = new JFreeChart(null,JFreeChart.DEFAULT_TITLE_FONT,plot,true);
         // The entity collection records each item's area while the chart is written; that is why
         // getImageMap must come after writeChartAsPNG.
         ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
         ChartUtilities.writeChartAsPNG(out,chart,width,height,info);
         return ChartUtilities.getImageMap(mapName,info);
      }
      finally
      {
         OpenSuitSession.setCurrentRequest(null);
      }
   }

   /**
    * A missing parent fails the same way as an unknown name, so callers handle a single error.
    */
   private IBeanProvider parentProvider() throws UnresolvedBeanError
   {
      if (parentProvider==null)
      {
         throw new UnresolvedBeanError();
      }
      return parentProvider;
   }

   public Class<?> getBeanType(String iName) throws UnresolvedBeanError
   {
      return parentProvider().getBeanType(iName);
   }

   public Type getBeanGenericType(String iName) throws UnresolvedBeanError
   {
      return parentProvider().getBeanGenericType(iName);
   }

   public Object getBeanValue(HttpServletRequest iRequest, String iName) throws Exception
   {
      return parentProvider().getBeanValue(iRequest,iName);
   }
}

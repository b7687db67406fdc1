/*
 * Maps each orientation named in the XML to the matching JFreeChart plot orientation.
 */
package org.ow2.opensuit.xml.chart;

import org.jfree.chart.plot.PlotOrientation;

/**
 * The orientation of a chart's plot.
 */
public enum Orientation
{
   Horizontal(PlotOrientation.HORIZONTAL), Vertical(PlotOrientation.VERTICAL);

   private final PlotOrientation plotOrientation;

   private Orientation(PlotOrientation plotOrientation)
   {
      this.plotOrientation = plotOrientation;
   }

   public PlotOrientation getPlotOrientation()
   {
      return plotOrientation;
   }
}

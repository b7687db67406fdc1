package org.ow2.opensuit.xml.chart;

/**
 * The kind of plot of an XY chart.
 */
public enum XYChartStyle
{
   /**
    * XML values must match these names exactly, as Enum.valueOf reads them.
    */
   Polar, Scatter, TimeSeries, XYArea, XYLine, XYStepArea, XYStep
}

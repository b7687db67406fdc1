package org.ow2.opensuit.xml.chart;

/**
 * The look of a pie chart.
 */
public enum PieChartStyle
{
   /**
    * XML values must match these names exactly, as Enum.valueOf reads them.
    */
   TwoD, ThreeD, Ring
}

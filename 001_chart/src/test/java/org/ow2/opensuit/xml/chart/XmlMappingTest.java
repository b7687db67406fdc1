/*
 * Checks how XML maps to chart objects (attributes, child elements, enum values and child arrays),
 * and that missing required values, invalid enum values and too few children give validation
 * messages and no root.
 */
package org.ow2.opensuit.xml.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.jfree.chart.plot.RingPlot;
import org.junit.Test;
import org.ow2.opensuit.example.Documents;
import org.ow2.opensuit.xml.base.action.OpenURL;
import org.ow2.opensuit.xmlmap.XmlInstantiator;
import org.springframework.mock.web.MockHttpServletRequest;

public class XmlMappingTest
{
   /**
    * Wraps an OpenURL action, whose children are given by %s, as the chart's OnClickItem.
    */
   private static final String ACTION = "<OnClickItem><OpenURL xmlns=\"org.ow2.opensuit.xml.base.action\">%s</OpenURL></OnClickItem>";

   @Test
   public void attributesChildrenEnumsAndArraysMap() throws Exception
   {
      // IteratorVar renames the item variable from $item to $row, so the name and value
      // expressions use $row.
      String pie = "<PieChart "+Documents.CHART+" IteratorVar=\"$row\" Style=\"Ring\"><Items>${sales}</Items>"
            +"<ItemName>${$row.name}</ItemName><ItemValue>${$row.amount}</ItemValue>"
            +String.format(ACTION,"<URL>/x</URL>")+"</PieChart>";
      XmlInstantiator xi = Documents.load(pie+"<Group xmlns=\"urn:no-class\">"+pie+"</Group>");
      // The second chart stands inside an element of no class: children are found at any depth.
      PieChart chart = (PieChart)Documents.chart(xi,1);
      assertEquals(RingPlot.class,chart.makePlot(new MockHttpServletRequest()).getClass());
      assertEquals(OpenURL.class,chart.onClickItem.getClass());
      // The constant URL comes back unchanged.
      assertEquals("/x",chart.onClickItem.getURL(new MockHttpServletRequest(),false));
   }

   @Test
   public void missingRequiredValuesWrongValuesAndTooFewChildrenGiveMessagesAndNoRoot() throws Exception
   {
      // 'Round' is not a PieChartStyle and the OpenURL has no URL; both errors are reported
      // together.
      String pie = "<PieChart "+Documents.CHART+" Style=\"Round\"><Items>${sales}</Items><ItemName>n</ItemName>"
            +"<ItemValue>${$item.amount}</ItemValue>"+String.format(ACTION,"")+"</PieChart>";
      XmlInstantiator xi = Documents.load(pie);
      assertNull(xi.getRoot());
      List<String> messages = xi.getValidationMessages();
      assertTrue(messages.toString(),messages.contains("PieChart.Style: Invalid value 'Round' for PieChartStyle."));
      assertTrue(messages.toString(),messages.contains("OpenURL.URL: 'URL' is required."));
      // A root of no class yields no charts, which breaks the Report's minimum of one.
      xi = Documents.load("<Other xmlns=\"urn:no-class\"/>");
      assertNull(xi.getRoot());
      assertEquals("[Report.charts: At least 1 BaseChart expected, 0 found.]",xi.getValidationMessages().toString());
   }
}

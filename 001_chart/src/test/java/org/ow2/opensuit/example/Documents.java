/*
 * Turns chart XML into chart objects for tests: load wraps the elements in a Report root,
 * loadDocument writes any XML to a temporary UTF-8 file and instantiates it from that file's URL,
 * and chart indexes into the Report's charts array.
 */
package org.ow2.opensuit.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ow2.opensuit.xml.chart.BaseChart;
import org.ow2.opensuit.xmlmap.XmlInstantiator;

/**
 * Loads test documents whose root is the example's Report.
 */
public final class Documents {

   public static final String CHART = "xmlns=\"org.ow2.opensuit.xml.chart\"";

   /**
    * @param charts the chart elements inside the Report root
    */
   public static XmlInstantiator load(String charts) throws Exception
   {
      return loadDocument("<Report xmlns=\"org.ow2.opensuit.example\">"+charts+"</Report>");
   }

   public static XmlInstantiator loadDocument(String xml) throws Exception
   {
      File file = File.createTempFile("doc",".xml");
      file.deleteOnExit();
      Files.write(file.toPath(),xml.getBytes(StandardCharsets.UTF_8));
      return XmlInstantiator.instantiate(file.toURI().toURL(),null);
   }

   public static BaseChart chart(XmlInstantiator xi, int index)
   {
      if (xi.getRoot()==null)
      {
         // A null root means validation failed, so the messages become the failure text instead of
         // a NullPointerException below.
         throw new AssertionError(xi.getValidationMessages());
      }
      return ((Report)xi.getRoot()).charts[index];
   }

   public static BaseChart chart(String charts) throws Exception
   {
      return chart(load(charts),0);
   }
}

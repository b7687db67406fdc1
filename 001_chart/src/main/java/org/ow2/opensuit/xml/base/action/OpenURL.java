/*
 * Evaluates the URL expression for the request and, when asked, puts the servlet context path in
 * front of a site-relative result.
 */
package org.ow2.opensuit.xml.base.action;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

/**
 * Action that opens the URL given by its expression.
 */
@XmlElement
public class OpenURL implements IAction
{
   @XmlDoc("The URL to open.")
   @XmlChild(name="URL",required=true)
   protected Expression url;

   public String getURL(HttpServletRequest request, boolean withContextPath) throws Exception
   {
      String value = (String)url.invoke(request,String.class);
      // A null value, or one without a leading slash such as a full http URL, is returned
      // unchanged.
      if (withContextPath && value!=null && value.startsWith("/"))
      {
         return request.getContextPath()+value;
      }
      return value;
   }
}

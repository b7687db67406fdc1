package org.ow2.opensuit.core.session;

import java.io.Serializable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The framework's state for one HTTP session.
 */
public class OpenSuitSession implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * The class name is the session attribute key, so it does not clash with other attributes.
    */
   private static final String ATTRIBUTE = OpenSuitSession.class.getName();
   private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

   private Locale locale;

   /**
    * @return the session's instance, created on first use with the request's locale
    */
   public static OpenSuitSession getSession(HttpServletRequest request)
   {
      // getSession() creates an HTTP session if the request has none.
      HttpSession httpSession = request.getSession();
      OpenSuitSession session = (OpenSuitSession)httpSession.getAttribute(ATTRIBUTE);
      if (session==null)
      {
         session = new OpenSuitSession();
         // The locale comes from the request that created the instance; later requests with
         // another locale do not change it.
         session.locale = request.getLocale();
         httpSession.setAttribute(ATTRIBUTE, session);
      }
      return session;
   }

   /**
    * @return the request that the chart being rendered on this thread runs for
    */
   public static HttpServletRequest getCurrentRequest()
   {
      return currentRequest.get();
   }

   /**
    * Binds a request to this thread, or unbinds it with null.
    */
   public static void setCurrentRequest(HttpServletRequest request)
   {
      if (request==null)
      {
         // Removing the entry, rather than storing null, leaves nothing on the thread once the
         // request ends.
         currentRequest.remove();
      }
      else
      {
         currentRequest.set(request);
      }
   }

   public Locale getLocale()
   {
      return locale;
   }
}

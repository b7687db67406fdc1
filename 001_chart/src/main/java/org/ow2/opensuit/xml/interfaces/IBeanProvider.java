package org.ow2.opensuit.xml.interfaces;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

/**
 * An element that provides named beans to the expressions inside it.
 */
public interface IBeanProvider
{
   /**
    * Both type methods throw UnresolvedBeanError for an unknown name; Expression then reports an
    * unknown bean during initialization.
    */
   Class<?> getBeanType(String iName) throws UnresolvedBeanError;

   Type getBeanGenericType(String iName) throws UnresolvedBeanError;

   Object getBeanValue(HttpServletRequest iRequest, String iName) throws Exception;

   /**
    * This provider does not know that name.
    */
   class UnresolvedBeanError extends Exception
   {
      private static final long serialVersionUID = 1L;
   }
}

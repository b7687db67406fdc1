package org.ow2.opensuit.xml.base.action;

import javax.servlet.http.HttpServletRequest;

/**
 * An action that a user triggers by following a URL.
 */
public interface IAction
{
   /**
    * @param withContextPath whether a URL starting with / gets the request's context path
    */
   String getURL(HttpServletRequest request, boolean withContextPath) throws Exception;
}

package org.ow2.opensuit.xmlmap.interfaces;

/**
 * Gives an object of the document tree access to the objects around it.
 */
public interface IInstantiationContext
{
   /**
    * @return the object whose field holds the given one, null for the root
    */
   Object getParent(Object obj);
}

package org.ow2.opensuit.xmlmap.interfaces;

/**
 * An object of the document tree that checks and completes itself once the tree is built.
 */
public interface IInitializable
{
   /**
    * Called once for each object, after its parent; problems go to
    * initSupport.addValidationMessage.
    */
   void initialize(IInitializationSupport initSupport, IInstantiationContext instContext);
}

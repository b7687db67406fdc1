package org.ow2.opensuit.xmlmap.interfaces;

/**
 * Given to objects while they initialize.
 */
public interface IInitializationSupport
{
   /**
    * Initializes the object now if that was not done yet.
    * @return true when the object got no validation message, false for null
    */
   boolean initialize(Object obj);

   /**
    * Records a problem found on a field of an object.
    */
   void addValidationMessage(Object obj, String field, int level, String message);
}

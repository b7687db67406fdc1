package org.ow2.opensuit.xmlmap.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an array field from the child elements whose class fits its component type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlChildren
{
   /**
    * Fewer matches add a validation message, but the array is still set, possibly empty.
    */
   int minOccurs() default 0;
   /** Only direct children when true, children at any depth otherwise. */
   boolean direct() default false;
}

package org.ow2.opensuit.core.util;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Type helpers for vector data: arrays and collections.
 */
public class ReflectionHelper
{
   /**
    * @return the element type of an array or generic Collection type, null for any other type
    */
   public static Type getVectorElementType(Type type)
   {
      // Generic arrays such as T[] or List<String>[] are not Class instances, so they are checked
      // first.
      if (type instanceof GenericArrayType)
      {
         return ((GenericArrayType)type).getGenericComponentType();
      }
      if (type instanceof Class<?> && ((Class<?>)type).isArray())
      {
         return ((Class<?>)type).getComponentType();
      }
      Class<?> raw = getClass(type);
      if (raw==null || !Collection.class.isAssignableFrom(raw))
      {
         return null;
      }
      if (type instanceof ParameterizedType)
      {
         // The first type argument is taken as the element type, e.g. List<String> gives String.
         return ((ParameterizedType)type).getActualTypeArguments()[0];
      }
      // A raw Collection gives Object.
      return Object.class;
   }

   /**
    * @return the class of the element type of an array or Collection type, null for any other type
    */
   public static Class<?> getVectorElementClass(Type type)
   {
      // e.g. List<? extends Number> gives Number, via the wildcard's upper bound.
      return getClass(getVectorElementType(type));
   }

   /**
    * @return the erasure of a type, null for null
    */
   public static Class<?> getClass(Type type)
   {
      if (type instanceof Class<?>)
      {
         return (Class<?>)type;
      }
      if (type instanceof ParameterizedType)
      {
         return getClass(((ParameterizedType)type).getRawType());
      }
      if (type instanceof GenericArrayType)
      {
         // A zero-length array of the erased component gives the array class, e.g. List<String>[]
         // gives List[].class.
         return Array.newInstance(getClass(((GenericArrayType)type).getGenericComponentType()),0).getClass();
      }
      if (type instanceof TypeVariable<?>)
      {
         // A type variable erases to its first bound, e.g. T extends Number gives Number.
         return getClass(((TypeVariable<?>)type).getBounds()[0]);
      }
      if (type instanceof WildcardType)
      {
         return getClass(((WildcardType)type).getUpperBounds()[0]);
      }
      return null;
   }

   /**
    * @return the collection itself, the elements of an array, or null for null
    */
   public static Collection<?> obj2Collection(Object obj)
   {
      if (obj==null || obj instanceof Collection<?>)
      {
         return (Collection<?>)obj;
      }
      // Arrays.asList gives a fixed-size view backed by the array; primitive arrays cannot be
      // wrapped that way.
      if (obj instanceof Object[])
      {
         return Arrays.asList((Object[])obj);
      }
      if (obj.getClass().isArray())
      {
         // Primitive elements are boxed into a new list, e.g. int[]{1,2} gives [1, 2].
         List<Object> list = new ArrayList<Object>();
         for (int i=0;i<Array.getLength(obj);i++)
         {
            list.add(Array.get(obj,i));
         }
         return list;
      }
      throw new IllegalArgumentException("Not vector data: "+obj.getClass().getName());
   }
}

/*
 * Parses the text once, in the constructor, into literal strings and ${bean.property...} paths.
 * initialize then finds the nearest enclosing bean provider and resolves each property name to a
 * public getter. Any problem becomes a validation message, and initialize stops at the first one.
 * For each request, invoke asks the provider for the bean's value and calls the resolved getters
 * on it. The reported type stays String unless the whole text is a single path; it then becomes
 * the result type of that path's last getter. invoke relies on initialize having resolved every
 * path.
 */
package org.ow2.opensuit.xml.base.binding;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xml.interfaces.IBeanProvider.UnresolvedBeanError;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * A value made from an element's text: a String constant, a bound value written ${bean.property...},
 * or a String template mixing literals and ${...} parts. Beans come from the nearest enclosing
 * IBeanProvider.
 */
public class Expression implements IInitializable
{
   private final String text;
   /** Literal Strings and bound Paths, in text order. */
   private final List<Object> parts = new ArrayList<Object>();
   /**
    * Set by the constructor when a '${' has no closing brace; initialize then reports it and
    * resolves nothing.
    */
   private String syntaxError;
   private IBeanProvider provider;
   /**
    * Stays String unless the text is exactly one path, in which case initialize sets it to that
    * path's result class.
    */
   private Class<?> type = String.class;
   private Type genericType = String.class;

   private static class Path
   {
      private String bean;
      /**
       * The names after the bean: "${sale.name}" gives bean "sale" and properties ["name"].
       * getters gets one Method for each of them during initialize.
       */
      private String[] properties;
      private List<Method> getters = new ArrayList<Method>();
   }

   public Expression(String text)
   {
      this.text = text;
      int pos = 0;
      while (pos<text.length())
      {
         // Example scan: "Total: ${sale.amount} EUR" yields the parts "Total: ", a Path for
         // sale.amount, and " EUR".
         int start = text.indexOf("${",pos);
         if (start<0)
         {
            parts.add(text.substring(pos));
            break;
         }
         // The first '}' after '${' closes the path, so the path text itself cannot contain '}'.
         int end = text.indexOf('}',start);
         if (end<0)
         {
            syntaxError = "Unclosed '${' in expression '"+text+"'.";
            // Scanning stops here, so parts keep only what came before the unclosed '${'.
            break;
         }
         if (start>pos)
         {
            parts.add(text.substring(pos,start));
         }
         // "${sale}" gives no properties, so that path evaluates to the bean value itself.
         String[] names = text.substring(start+2,end).trim().split("\\.");
         Path path = new Path();
         path.bean = names[0];
         path.properties = new String[names.length-1];
         System.arraycopy(names,1,path.properties,0,path.properties.length);
         parts.add(path);
         pos = end+1;
      }
   }

   public void initialize(IInitializationSupport initSupport, IInstantiationContext instContext)
   {
      if (syntaxError!=null)
      {
         initSupport.addValidationMessage(this,text,1,syntaxError);
         return;
      }
      // Walks up the parents that the instantiator recorded; the first IBeanProvider found, such
      // as an enclosing chart, serves every path.
      for (Object parent = instContext.getParent(this);parent!=null;parent = instContext.getParent(parent))
      {
         if (parent instanceof IBeanProvider)
         {
            provider = (IBeanProvider)parent;
            break;
         }
      }
      for (Object part : parts)
      {
         if (part instanceof String)
         {
            continue;
         }
         Path path = (Path)part;
         // Checked only when a Path exists, so a plain constant needs no provider.
         if (provider==null)
         {
            initSupport.addValidationMessage(this,text,1,"No bean provider encloses expression '"+text+"'.");
            return;
         }
         Class<?> cls;
         Type gType;
         try
         {
            cls = provider.getBeanType(path.bean);
            gType = provider.getBeanGenericType(path.bean);
         }
         catch (UnresolvedBeanError e)
         {
            initSupport.addValidationMessage(this,text,1,"Unknown bean '"+path.bean+"' in expression '"+text+"'.");
            return;
         }
         for (String property : path.properties)
         {
            Method getter = getter(cls,property);
            if (getter==null)
            {
               initSupport.addValidationMessage(this,text,1,"Unknown property '"+property+"' of "+cls.getName()+" in expression '"+text+"'.");
               return;
            }
            // Lets invoke call a public getter even when the class that declares it is not public.
            getter.setAccessible(true);
            path.getters.add(getter);
            // Each step's return type is the class searched for the next property, so in a.b.c the
            // name c is looked up on what getB returns.
            cls = getter.getReturnType();
            gType = getter.getGenericReturnType();
         }
         // A single part means the text is exactly one ${...}, so the expression may yield a
         // non-String value.
         if (parts.size()==1)
         {
            type = cls;
            genericType = gType;
         }
      }
   }

   private static Method getter(Class<?> cls, String property)
   {
      // "amount" is tried as getAmount, then as isAmount; getMethod finds only public, no-argument
      // methods, inherited ones included.
      String suffix = Character.toUpperCase(property.charAt(0))+property.substring(1);
      for (String prefix : new String[] {"get","is"})
      {
         try
         {
            return cls.getMethod(prefix+suffix);
         }
         catch (NoSuchMethodException e)
         {
            // try the next prefix
         }
      }
      return null;
   }

   /**
    * @return the value: the constant, the bound value, or the filled template
    */
   public Object invoke(HttpServletRequest request) throws Exception
   {
      // A lone path returns its raw value. Any other text is joined as a String with null values
      // written as empty, so "${a} x" with a null a gives " x".
      if (parts.size()==1 && parts.get(0) instanceof Path)
      {
         return evaluate((Path)parts.get(0),request);
      }
      StringBuilder result = new StringBuilder();
      for (Object part : parts)
      {
         Object value = part instanceof Path ? evaluate((Path)part,request) : part;
         result.append(value==null ? "" : value);
      }
      return result.toString();
   }

   /**
    * @return the value as an instance of the given class; any value converts to String by its text
    */
   public Object invoke(HttpServletRequest request, Class<?> target) throws Exception
   {
      Object value = invoke(request);
      // null passes for any target class.
      if (value==null || target.isInstance(value))
      {
         return value;
      }
      if (target==String.class)
      {
         return String.valueOf(value);
      }
      throw new ClassCastException("Expression '"+text+"' gives "+value.getClass().getName()+", not "+target.getName());
   }

   private Object evaluate(Path path, HttpServletRequest request) throws Exception
   {
      Object value = provider.getBeanValue(request,path.bean);
      for (Method getter : path.getters)
      {
         // A null anywhere in the chain makes the whole path null instead of throwing.
         if (value==null)
         {
            return null;
         }
         value = getter.invoke(value);
      }
      return value;
   }

   public Class<?> getType()
   {
      return type;
   }

   public Type getGenericType()
   {
      return genericType;
   }

   /**
    * @return whether invoke(request, target) can give the value of this expression
    */
   public boolean isConvertible(Class<?> target)
   {
      // wrap maps a primitive type to its wrapper, so a double expression converts to Double,
      // Number or Object but not to Integer.
      return target==String.class || target.isAssignableFrom(MethodType.methodType(type).wrap().returnType());
   }

   public String toString()
   {
      return text;
   }
}

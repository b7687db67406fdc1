/*
 * Builds the tree in two passes. map walks the DOM depth-first: it creates each element's object
 * through its no-argument constructor, records the parent and child links, and fills the annotated
 * fields. Those fields include nested objects and Expressions. initialize then runs from the root,
 * calling each IInitializable before its children. Problems stop neither pass. Each one is stored
 * as a message and marks its object invalid, and the root is exposed only when no message was
 * recorded.
 */
package org.ow2.opensuit.xmlmap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds an object tree from an XML document. An element maps to the @XmlElement class named by
 * its namespace (the package) and its local name; its fields are filled from the annotated
 * attributes and children, then every IInitializable is initialized, parents first.
 */
public class XmlInstantiator implements IInitializationSupport, IInstantiationContext
{
   private static final Log logger = LogFactory.getLog(XmlInstantiator.class);

   private final ClassLoader loader;
   /**
    * Keyed by identity, so links follow the object itself and not its equals and hashCode.
    */
   private final Map<Object,Object> parents = new IdentityHashMap<Object,Object>();
   private final Map<Object,List<Object>> children = new IdentityHashMap<Object,List<Object>>();
   /**
    * Keeps an object from being initialized twice when an IInitializable has already asked for one
    * of its children.
    */
   private final Set<Object> initialized = Collections.newSetFromMap(new IdentityHashMap<Object,Boolean>());
   /**
    * Objects that received at least one validation message; initialize returns false for them.
    */
   private final Set<Object> invalid = Collections.newSetFromMap(new IdentityHashMap<Object,Boolean>());
   private final List<String> messages = new ArrayList<String>();
   private Object root;

   private XmlInstantiator(ClassLoader loader)
   {
      this.loader = loader;
   }

   /**
    * Reads the document and builds its object tree.
    * @param loader where element classes are loaded from; null for the thread's context class loader
    */
   public static XmlInstantiator instantiate(URL url, ClassLoader loader) throws IOException, SAXException, ParserConfigurationException
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Element element;
      InputStream in = url.openStream();
      try
      {
         element = factory.newDocumentBuilder().parse(in,url.toString()).getDocumentElement();
      }
      finally
      {
         in.close();
      }
      XmlInstantiator xi = new XmlInstantiator(loader!=null ? loader : Thread.currentThread().getContextClassLoader());
      Object root = xi.map(element,null);
      xi.initialize(root);
      // Any message from mapping or initializing leaves root null, while the messages stay
      // readable.
      if (xi.messages.isEmpty())
      {
         xi.root = root;
      }
      return xi;
   }

   /**
    * @return the root object, or null when the document got any validation message
    */
   public Object getRoot()
   {
      return root;
   }

   public List<String> getValidationMessages()
   {
      return messages;
   }

   private Class<?> elementClass(Element element)
   {
      try
      {
         // The class name is namespace URI plus "." plus local name: element Report in namespace
         // org.ow2.opensuit.example loads org.ow2.opensuit.example.Report. A class without
         // @XmlElement counts as unknown, like a missing one.
         Class<?> cls = loader.loadClass(element.getNamespaceURI()+"."+element.getLocalName());
         return cls.isAnnotationPresent(XmlElement.class) ? cls : null;
      }
      catch (ClassNotFoundException e)
      {
         return null;
      }
   }

   private Object map(Element element, Object parent)
   {
      Class<?> cls = elementClass(element);
      if (cls==null)
      {
         // For an unknown root the parent is null, so the message has no class prefix.
         addValidationMessage(parent,element.getLocalName(),1,"No element class for {"+element.getNamespaceURI()+"}"+element.getLocalName()+".");
         return null;
      }
      Object obj;
      try
      {
         Constructor<?> constructor = cls.getDeclaredConstructor();
         // Allows private constructors and constructors of package-private classes to be used.
         constructor.setAccessible(true);
         obj = constructor.newInstance();
      }
      catch (Exception e)
      {
         addValidationMessage(parent,element.getLocalName(),1,"Cannot create "+cls.getName()+": "+e);
         return null;
      }
      // Linked before its fields are mapped, so nested objects and Expressions created in mapField
      // find this object as their parent.
      link(obj,parent);
      // Walks up the superclass chain, so annotated fields declared in superclasses are filled
      // too.
      for (Class<?> c = cls;c!=null;c = c.getSuperclass())
      {
         for (Field field : c.getDeclaredFields())
         {
            Object value = mapField(obj,field,element);
            // null from mapField keeps the field's initial value; for example, a missing optional
            // attribute leaves the default.
            if (value!=null)
            {
               try
               {
                  field.setAccessible(true);
                  field.set(obj,value);
               }
               catch (IllegalAccessException e)
               {
                  addValidationMessage(obj,field.getName(),1,e.toString());
               }
            }
         }
      }
      return obj;
   }

   private void link(Object obj, Object parent)
   {
      parents.put(obj,parent);
      children.put(obj,new ArrayList<Object>());
      if (parent!=null)
      {
         children.get(parent).add(obj);
      }
   }

   /**
    * @return the field's value, or null to leave the field as it is
    */
   private Object mapField(Object obj, Field field, Element element)
   {
      Class<?> type = field.getType();
      XmlAttribute attribute = field.getAnnotation(XmlAttribute.class);
      XmlChild child = field.getAnnotation(XmlChild.class);
      XmlChildren list = field.getAnnotation(XmlChildren.class);
      if (attribute!=null)
      {
         if (!element.hasAttribute(attribute.name()))
         {
            return missing(obj,attribute.name(),attribute.required());
         }
         return convert(obj,attribute.name(),element.getAttribute(attribute.name()),type);
      }
      if (child!=null)
      {
         List<Element> found = elements(element,child.name());
         if (found.isEmpty())
         {
            return missing(obj,child.name(),child.required());
         }
         Element childElement = found.get(0);
         // Simple types read the child's trimmed text, as with <URL>${x}</URL> for an Expression.
         // Any other type needs the child to wrap exactly one element, which is mapped as an
         // object.
         if (type.isPrimitive() || type.isEnum() || type==Expression.class || type.getName().startsWith("java.lang."))
         {
            return convert(obj,child.name(),childElement.getTextContent().trim(),type);
         }
         List<Element> inner = elements(childElement,null);
         if (inner.size()!=1)
         {
            addValidationMessage(obj,child.name(),1,"'"+child.name()+"' must hold exactly one element.");
            return null;
         }
         Object value = map(inner.get(0),obj);
         // Tested against the field's declared type, so an instance of a subclass is accepted.
         if (value!=null && !type.isInstance(value))
         {
            addValidationMessage(obj,child.name(),1,value.getClass().getName()+" is not a "+type.getName()+".");
            return null;
         }
         return value;
      }
      if (list!=null)
      {
         List<Object> values = new ArrayList<Object>();
         collect(obj,element,type.getComponentType(),list.direct(),values);
         // Falling short of minOccurs records a message but still returns the collected array.
         if (values.size()<list.minOccurs())
         {
            addValidationMessage(obj,field.getName(),1,"At least "+list.minOccurs()+" "+type.getComponentType().getSimpleName()+" expected, "+values.size()+" found.");
         }
         // Built with the real component type so it can be assigned to, for example, a BaseChart[]
         // field; it is an empty array when nothing matched.
         return values.toArray((Object[])Array.newInstance(type.getComponentType(),values.size()));
      }
      return null;
   }

   private Object missing(Object obj, String name, boolean required)
   {
      if (required)
      {
         addValidationMessage(obj,name,1,"'"+name+"' is required.");
      }
      return null;
   }

   private void collect(Object obj, Element element, Class<?> type, boolean direct, List<Object> values)
   {
      // A matching element is mapped and not searched further. A non-matching one is searched into
      // unless direct is set, so wrapper elements between the owner and its items are looked
      // through.
      for (Element child : elements(element,null))
      {
         Class<?> cls = elementClass(child);
         // Children without an element class are skipped here without any message.
         if (cls!=null && type.isAssignableFrom(cls))
         {
            Object value = map(child,obj);
            if (value!=null)
            {
               values.add(value);
            }
         }
         else if (!direct)
         {
            collect(obj,child,type,false,values);
         }
      }
   }

   /**
    * @return the element children with the given local name, or all of them for null
    */
   private static List<Element> elements(Element element, String name)
   {
      List<Element> result = new ArrayList<Element>();
      for (Node node = element.getFirstChild();node!=null;node = node.getNextSibling())
      {
         // Names are compared by local name only, so the child's namespace is ignored.
         if (node instanceof Element && (name==null || name.equals(node.getLocalName())))
         {
            result.add((Element)node);
         }
      }
      return result;
   }

   /**
    * Converts text to a String, an Expression, an enum constant, or a primitive or its wrapper.
    */
   private Object convert(Object obj, String name, String text, Class<?> type)
   {
      try
      {
         if (type==String.class)
         {
            return text;
         }
         if (type==Expression.class)
         {
            Expression expression = new Expression(text);
            // Linked to its owner so that its own initialize can walk up to a bean provider.
            link(expression,obj);
            return expression;
         }
         if (type.isEnum())
         {
            // The text must match a constant's name exactly, such as "Vertical".
            return Enum.valueOf(type.asSubclass(Enum.class),text);
         }
         // Other types are wrapped and given to the static valueOf(String) of the result: for int,
         // "42" becomes Integer.valueOf("42"), while "abc" throws and is reported as an invalid
         // value.
         return MethodType.methodType(type).wrap().returnType().getMethod("valueOf",String.class).invoke(null,text);
      }
      catch (Exception e)
      {
         addValidationMessage(obj,name,1,"Invalid value '"+text+"' for "+type.getSimpleName()+".");
         return null;
      }
   }

   public boolean initialize(Object obj)
   {
      if (obj==null)
      {
         return false;
      }
      // add is false when the object was already initialized, so each object and its subtree are
      // walked once.
      if (initialized.add(obj))
      {
         if (obj instanceof IInitializable)
         {
            ((IInitializable)obj).initialize(this,this);
         }
         // An object missing from the children map is treated as having no children.
         for (Object child : children.getOrDefault(obj,Collections.<Object>emptyList()))
         {
            initialize(child);
         }
      }
      // Only the object's own messages count; an invalid child does not make this result false.
      return !invalid.contains(obj);
   }

   public void addValidationMessage(Object obj, String field, int level, String message)
   {
      if (obj!=null)
      {
         invalid.add(obj);
      }
      // For example, a missing required URL gives "OpenURL.URL: 'URL' is required."
      String text = (obj==null ? "" : obj.getClass().getSimpleName()+".")+field+": "+message;
      messages.add(text);
      logger.error("Validation (level "+level+") "+text);
   }

   public Object getParent(Object obj)
   {
      return parents.get(obj);
   }
}

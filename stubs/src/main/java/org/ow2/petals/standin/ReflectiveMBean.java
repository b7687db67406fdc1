/* Part of the stand-in ESB server (a plain stand-in for the real server, which is not rebuilt). */
package org.ow2.petals.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

/**
 * An MBean whose operations are the public methods of a target object, found by name and number of
 * parameters, and whose attributes are the String entries of a map. Calls run one at a time.
 */
class ReflectiveMBean implements DynamicMBean {

    private final Object target;

    private final Map<String, String> attributes;

    ReflectiveMBean(final Object target, final Map<String, String> attributes) {
        this.target = target;
        this.attributes = attributes == null ? Collections.<String, String> emptyMap() : attributes;
    }

    @Override
    public Object getAttribute(final String attribute) throws AttributeNotFoundException {
        synchronized (ReflectiveMBean.class) {
            if (!this.attributes.containsKey(attribute)) {
                throw new AttributeNotFoundException(attribute);
            }
            return this.attributes.get(attribute);
        }
    }

    @Override
    public void setAttribute(final Attribute attribute) throws AttributeNotFoundException,
            InvalidAttributeValueException {
        getAttribute(attribute.getName());
        if (!(attribute.getValue() instanceof String)) {
            throw new InvalidAttributeValueException(attribute.getName() + " takes a String");
        }
        synchronized (ReflectiveMBean.class) {
            this.attributes.put(attribute.getName(), (String) attribute.getValue());
        }
    }

    @Override
    public AttributeList getAttributes(final String[] names) {
        AttributeList list = new AttributeList();
        for (String name : names) {
            try {
                list.add(new Attribute(name, getAttribute(name)));
            } catch (AttributeNotFoundException e) {
                // left out, as the interface says
            }
        }
        return list;
    }

    @Override
    public AttributeList setAttributes(final AttributeList list) {
        AttributeList set = new AttributeList();
        for (Attribute attribute : list.asList()) {
            try {
                setAttribute(attribute);
                set.add(attribute);
            } catch (Exception e) {
                // left out, as the interface says
            }
        }
        return set;
    }

    @Override
    public Object invoke(final String operation, final Object[] params, final String[] signature)
            throws MBeanException, ReflectionException {
        int count = params == null ? 0 : params.length;
        // The signature argument is ignored here: any public method of the target with this name
        // and parameter count runs, and methods declared by Object are skipped. A StandardMBean,
        // by contrast, picks the operation by the parameter type names in the signature, so
        // overloads with the same count are told apart there.
        for (Method method : this.target == null ? new Method[0] : this.target.getClass().getMethods()) {
            if (method.getName().equals(operation) && method.getParameterCount() == count
                    && method.getDeclaringClass() != Object.class) {
                synchronized (ReflectiveMBean.class) {
                    try {
                        return method.invoke(this.target, params);
                    } catch (InvocationTargetException e) {
                        Exception cause = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                        throw new MBeanException(cause, cause.getMessage());
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        throw new ReflectionException(e, e.getMessage());
                    }
                }
            }
        }
        throw new ReflectionException(new NoSuchMethodException(operation), "No operation " + operation);
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        synchronized (ReflectiveMBean.class) {
            MBeanAttributeInfo[] infos = new MBeanAttributeInfo[this.attributes.size()];
            int i = 0;
            for (String name : this.attributes.keySet()) {
                infos[i++] = new MBeanAttributeInfo(name, String.class.getName(), name, true, true, false);
            }
            return new MBeanInfo(getClass().getName(), "stand-in MBean", infos, null, null, null);
        }
    }
}

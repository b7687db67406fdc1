/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * A client of one MBean of the server; a failed call becomes this client's own error. Runtime
 * exceptions of the server, such as RuntimeOperationsException, pass through.
 *
 * @param <E> the error of this client
 */
abstract class MBeanClient<E extends Exception> {

    final MBeanServerConnection connection;

    final ObjectName name;

    MBeanClient(final MBeanServerConnection connection, final ObjectName name) {
        this.connection = connection;
        this.name = name;
    }

    /**
     * @return the error of this client for a failed call
     */
    abstract E error(Exception cause);

    Object call(final String operation, final Object... args) throws E {
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            signature[i] = args[i].getClass().getName();
        }
        try {
            return this.connection.invoke(this.name, operation, args, signature);
        } catch (JMException | IOException e) {
            throw error(e);
        }
    }

    Map<MBeanAttributeInfo, Object> readAttributes() throws E {
        try {
            Map<MBeanAttributeInfo, Object> attributes = new HashMap<MBeanAttributeInfo, Object>();
            for (MBeanAttributeInfo info : this.connection.getMBeanInfo(this.name).getAttributes()) {
                attributes.put(info, this.connection.getAttribute(this.name, info.getName()));
            }
            return attributes;
        } catch (JMException | IOException e) {
            throw error(e);
        }
    }

    void writeAttributes(final Map<MBeanAttributeInfo, Object> attributes) throws E {
        try {
            for (Map.Entry<MBeanAttributeInfo, Object> attribute : attributes.entrySet()) {
                this.connection.setAttribute(this.name, new Attribute(attribute.getKey().getName(), attribute.getValue()));
            }
        } catch (JMException | IOException e) {
            throw error(e);
        }
    }
}

/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.petals.jmx.exception.AdminServiceErrorException;

/**
 * Lists the installed components; the "name" key of each ObjectName is the component's name.
 */
public class AdminServiceClient extends MBeanClient<AdminServiceErrorException> {

    AdminServiceClient(final MBeanServerConnection connection, final ObjectName name) {
        super(connection, name);
    }

    @Override
    AdminServiceErrorException error(final Exception cause) {
        return new AdminServiceErrorException(cause.getMessage(), cause);
    }

    public ObjectName[] getBindingComponents() throws AdminServiceErrorException {
        return (ObjectName[]) call("getBindingComponents");
    }

    public ObjectName[] getEngineComponents() throws AdminServiceErrorException {
        return (ObjectName[]) call("getEngineComponents");
    }
}

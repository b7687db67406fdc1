/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.petals.jmx.exception.ComponentErrorException;

/**
 * The lifecycle of an installed component.
 */
public class ComponentClient extends MBeanClient<ComponentErrorException> {

    ComponentClient(final MBeanServerConnection connection, final ObjectName name) {
        super(connection, name);
    }

    @Override
    ComponentErrorException error(final Exception cause) {
        return new ComponentErrorException(cause.getMessage(), cause);
    }

    public String getState() throws ComponentErrorException {
        return (String) call("getState");
    }

    public void start() throws ComponentErrorException {
        call("start");
    }

    public void stop() throws ComponentErrorException {
        call("stop");
    }

    public void shutdown() throws ComponentErrorException {
        call("shutdown");
    }
}

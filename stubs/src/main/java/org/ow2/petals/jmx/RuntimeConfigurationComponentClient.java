/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.petals.jmx.exception.PerformActionErrorException;
import org.ow2.petals.jmx.exception.RuntimeConfigurationErrorException;

/**
 * The configuration of an installed component.
 */
public class RuntimeConfigurationComponentClient extends MBeanClient<PerformActionErrorException> {

    RuntimeConfigurationComponentClient(final MBeanServerConnection connection, final ObjectName name) {
        super(connection, name);
    }

    @Override
    PerformActionErrorException error(final Exception cause) {
        return new PerformActionErrorException(cause.getMessage(), cause);
    }

    /**
     * Fails when the configuration can no longer be reached, as after the component was uninstalled.
     */
    private void reach() throws RuntimeConfigurationErrorException {
        try {
            if (!this.connection.isRegistered(this.name)) {
                throw new RuntimeConfigurationErrorException(this.name + " is gone", null);
            }
        } catch (IOException e) {
            throw new RuntimeConfigurationErrorException(e.getMessage(), e);
        }
    }

    public Map<MBeanAttributeInfo, Object> getConfigurationMBeanAttributes() throws RuntimeConfigurationErrorException,
            PerformActionErrorException {
        reach();
        return readAttributes();
    }

    public void setAttributes(final Map<MBeanAttributeInfo, Object> attributes)
            throws RuntimeConfigurationErrorException, PerformActionErrorException {
        reach();
        writeAttributes(attributes);
    }
}

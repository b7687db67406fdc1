/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.petals.jmx.exception.AttributeErrorException;

/**
 * The configuration that a component's installer applies when it installs the component.
 */
public class ConfigurationInstallerComponentClient extends MBeanClient<AttributeErrorException> {

    ConfigurationInstallerComponentClient(final MBeanServerConnection connection, final ObjectName name) {
        super(connection, name);
    }

    @Override
    AttributeErrorException error(final Exception cause) {
        return new AttributeErrorException(cause.getMessage(), cause);
    }

    public Map<MBeanAttributeInfo, Object> getAttributes() throws AttributeErrorException {
        return readAttributes();
    }

    public void setAttributes(final Map<MBeanAttributeInfo, Object> attributes) throws AttributeErrorException {
        writeAttributes(attributes);
    }
}

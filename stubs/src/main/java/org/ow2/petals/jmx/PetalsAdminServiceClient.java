/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.petals.jmx.exception.PetalsAdminServiceErrorException;

/**
 * The topology of the server's domain: one entry a container.
 */
public class PetalsAdminServiceClient extends MBeanClient<PetalsAdminServiceErrorException> {

    PetalsAdminServiceClient(final MBeanServerConnection connection, final ObjectName name) {
        super(connection, name);
    }

    @Override
    PetalsAdminServiceErrorException error(final Exception cause) {
        return new PetalsAdminServiceErrorException(cause.getMessage(), cause);
    }

    @SuppressWarnings("unchecked")
    public Set<Map<String, String>> retrieveTopology() throws PetalsAdminServiceErrorException {
        return (Set<Map<String, String>>) call("retrieveTopology");
    }
}

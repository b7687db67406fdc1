/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ow2.petals.jmx.exception.EndpointRegistryServiceErrorException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The endpoints that the deployed service units provide.
 */
public class EndpointRegistryClient extends MBeanClient<EndpointRegistryServiceErrorException> {

    EndpointRegistryClient(final MBeanServerConnection connection, final ObjectName name) {
        super(connection, name);
    }

    @Override
    EndpointRegistryServiceErrorException error(final Exception cause) {
        return new EndpointRegistryServiceErrorException(cause.getMessage(), cause);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAllEndpoints() throws EndpointRegistryServiceErrorException {
        return (List<Map<String, Object>>) call("getAllEndpoints");
    }

    /**
     * @return the endpoint's WSDL description
     */
    public Document getDescription(final String service, final String endpoint)
            throws EndpointRegistryServiceErrorException {
        String description = (String) call("getDescription", service, endpoint);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(description)));
        } catch (Exception e) {
            throw error(e);
        }
    }
}

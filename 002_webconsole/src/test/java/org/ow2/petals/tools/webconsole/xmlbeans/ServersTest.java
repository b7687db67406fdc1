/*
 * Checks how the servers configuration is loaded. It loads the shipped file through GeneralHelper
 * and expects fixed values, then loads small temporary files through XmlInstantiator and checks
 * their validation messages. A file that breaks a rule gives no root object, and every problem
 * found is listed.
 */
package org.ow2.petals.tools.webconsole.xmlbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.ow2.opensuit.xmlmap.XmlInstantiator;
import org.ow2.petals.tools.webconsole.util.GeneralHelper;

public class ServersTest {

    /**
     * Wraps the given elements in a Servers root in the xmlbeans namespace and writes them to a
     * temporary file that is removed when the JVM exits.
     */
    private static XmlInstantiator load(final String servers) throws Exception {
        File file = File.createTempFile("webconsole", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), ("<Servers xmlns=\"org.ow2.petals.tools.webconsole.xmlbeans\">" + servers
                + "</Servers>").getBytes(StandardCharsets.UTF_8));
        return XmlInstantiator.instantiate(file.toURI().toURL(), null);
    }

    @Test
    public void shippedConfigurationLoadsWithItsServer() throws Exception {
        Servers.main(new String[0]);
        Server server = GeneralHelper.loadServers().getServers()[0];
        assertEquals("localhost 7700 admin admin false 7701 RMIComponentContext", server.getHost() + " "
                + server.getJmxPort() + " " + server.getJmxLogin() + " " + server.getJmxPassword() + " "
                + server.isInstalledRmiComponent() + " " + server.getRmiPort() + " " + server.getRmiContext());
        assertEquals(false, GeneralHelper.checkDistributedInstallation());
    }

    @Test
    public void emptyHostOrNoServerGivesNoRoot() throws Exception {
        XmlInstantiator xi = load("<Server host=\"\" port=\"1\"/>");
        assertNull(xi.getRoot());
        assertEquals("[Server.host: Wrong host]", xi.getValidationMessages().toString());
        // A Server nested in an element from another namespace is not counted, so the file has no
        // servers.
        xi = load("<Group xmlns=\"urn:none\"><Server xmlns=\"org.ow2.petals.tools.webconsole.xmlbeans\"/></Group>");
        assertNull(xi.getRoot());
        assertEquals("[Servers.servers: At least 1 Server expected, 0 found.]", xi.getValidationMessages().toString());
        // Only the bad rmiport value is reported. A Server with no host attribute passes, while an
        // empty host, as above, does not.
        xi = load("<Server port=\"1\"/><Server port=\"2\"><rmiport>x</rmiport></Server>");
        assertEquals("[Server.rmiport: Invalid value 'x' for int.]", xi.getValidationMessages().toString());
    }
}

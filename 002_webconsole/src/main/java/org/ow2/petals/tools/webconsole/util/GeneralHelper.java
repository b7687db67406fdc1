package org.ow2.petals.tools.webconsole.util;

import java.io.IOException;
import java.net.URL;

import org.ow2.opensuit.xmlmap.XmlInstantiator;
import org.ow2.petals.tools.webconsole.xmlbeans.Servers;

/**
 * Reads the console configuration.
 */
public final class GeneralHelper {

    private GeneralHelper() {
    }

    /**
     * @return the servers of webconsole.xml, read from the classpath
     * @throws IOException if it can't be read or is not valid
     */
    public static Servers loadServers() throws IOException {
        URL url = GeneralHelper.class.getResource("/webconsole.xml");
        if (url == null) {
            throw new IOException("webconsole.xml is not on the classpath");
        }
        Servers servers;
        try {
            // The classes named in the file are loaded with this class's loader.
            servers = (Servers) XmlInstantiator.instantiate(url, GeneralHelper.class.getClassLoader()).getRoot();
        } catch (Exception e) {
            throw new IOException("Can't read " + url + ": " + e.getMessage(), e);
        }
        // The root is null when the file fails validation.
        if (servers == null) {
            throw new IOException(url + " is not valid");
        }
        return servers;
    }

    /**
     * @return whether webconsole.xml names more than one server
     */
    public static boolean checkDistributedInstallation() throws IOException {
        // Reads and validates the file again on every call.
        return loadServers().getServers().length > 1;
    }
}

/*
 * Test helpers for the web console: server() starts one StandInServer on a free port the first
 * time it is called and returns Server settings that point at it on localhost. zip and archive
 * build JBI archives in memory and as temporary files, which sharedLibrary, component and
 * serviceAssembly fill with each kind's jbi.xml descriptor.
 */
package org.ow2.petals.tools.webconsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.ow2.petals.standin.StandInServer;
import org.ow2.petals.tools.webconsole.xmlbeans.Server;

/**
 * The stand-in server shared by the tests, on a free loopback port, and the archives they give it.
 */
public final class StandIn {

    /**
     * String entries are wrapped in this jbi root element before being written.
     */
    private static final String JBI = "<jbi version=\"1.0\" xmlns=\"http://java.sun.com/xml/ns/jbi\">%s</jbi>";

    /**
     * Zero until the first server() call starts the server; later calls reuse this port.
     */
    private static int port;

    public static synchronized Server server() throws Exception {
        if (port == 0) {
            port = freePort();
            // The instance is not kept; only its port is remembered.
            new StandInServer(port, "admin", "secret");
        }
        return server(port);
    }

    public static Server server(final int serverPort) {
        Server server = new Server();
        server.setHost("localhost");
        server.setJmxPort(String.valueOf(serverPort));
        server.setJmxLogin("admin");
        server.setJmxPassword("secret");
        return server;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return so that the server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * @param entries names and contents (String or byte[]) of the entries
     */
    public static byte[] zip(final Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name/content pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                // byte[] content is written as is; anything else goes through String.format into
                // the jbi wrapper.
                zip.write(content instanceof byte[] ? (byte[]) content : String.format(JBI, content).getBytes(
                        StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * @return an archive whose META-INF/jbi.xml holds the given element
     */
    public static URL archive(final String descriptor, final Object... entries) throws Exception {
        // The descriptor becomes the first entry, ahead of the caller's entries.
        Object[] all = new Object[entries.length + 2];
        all[0] = "META-INF/jbi.xml";
        all[1] = descriptor;
        System.arraycopy(entries, 0, all, 2, entries.length);
        File file = File.createTempFile("archive", ".zip");
        file.deleteOnExit();
        Files.write(file.toPath(), zip(all));
        return file.toURI().toURL();
    }

    public static URL sharedLibrary(final String name) throws Exception {
        return archive("<shared-library><identification><name>" + name + "</name></identification></shared-library>");
    }

    /**
     * @param configuration elements of the namespace urn:config, or ""
     */
    public static URL component(final String name, final String type, final String configuration) throws Exception {
        return archive("<component type=\"" + type + "\" xmlns:c=\"urn:config\"><identification><name>" + name
                + "</name></identification>" + configuration + "</component>");
    }

    /**
     * @return an assembly with one service unit on the component, providing service {urn:s}Hello at
     *         endpoint name + "Endpoint"
     */
    public static URL serviceAssembly(final String name, final String component) throws Exception {
        // The service unit is itself a zip: its jbi.xml names the provided endpoint, and
        // hello.wsdl is passed as bytes so it is not wrapped in jbi.
        byte[] unit = zip("META-INF/jbi.xml", "<services xmlns:s=\"urn:s\"><provides service-name=\"s:Hello\" endpoint-name=\""
                + name + "Endpoint\" interface-name=\"s:HelloItf\"/></services>", "hello.wsdl",
                "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" name=\"Hello\"/>".getBytes(StandardCharsets.UTF_8));
        // The assembly's descriptor points its one unit, su, at su.zip and at the target
        // component.
        return archive("<service-assembly><identification><name>" + name + "</name></identification><service-unit>"
                + "<identification><name>su</name></identification><target><artifacts-zip>su.zip</artifacts-zip>"
                + "<component-name>" + component + "</component-name></target></service-unit></service-assembly>",
                "su.zip", unit);
    }
}

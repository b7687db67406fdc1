/*
 * The stand-in ESB server: a plain stand-in for the JBI container that the console manages, which
 * is not rebuilt. It keeps its state in memory and serves it over JMX on this machine only.
 */
package org.ow2.petals.standin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

/**
 * Serves a new, empty container over JMX, with an RMI registry on the given port of the loopback
 * address, to clients that give the login and password, until its process ends.
 */
public final class StandInServer {

    /** The connectors serving, held so that their exported objects are not collected. */
    private static final List<JMXConnectorServer> SERVING = new ArrayList<JMXConnectorServer>();

    public StandInServer(final int port, final String login, final String password) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The address that the exported RMI objects give their clients.
        System.setProperty("java.rmi.server.hostname", loopback.getHostAddress());
        RMIServerSocketFactory sockets = p -> new ServerSocket(p, 0, loopback);
        LocateRegistry.createRegistry(port, null, sockets);
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        new Container(server, loopback.getHostName(), port);
        Map<String, Object> environment = new HashMap<String, Object>();
        environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets);
        environment.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (credentials instanceof String[] && Arrays.equals((String[]) credentials, new String[] { login, password })) {
                return new Subject();
            }
            throw new SecurityException("Wrong login or password");
        });
        JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://" + loopback.getHostAddress() + ":" + port + "/jmxrmi"), environment, server);
        connector.start();
        synchronized (SERVING) {
            SERVING.add(connector);
        }
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: StandInServer <port> <login> <password>");
            System.exit(2);
        }
        new StandInServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stand-in ESB server listening on port " + args[0] + " of the loopback address");
        Thread.currentThread().join();
    }
}

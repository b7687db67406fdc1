/*
 * Starts a StandInServer in a separate JVM on a free port so the test can kill it and start it
 * again. The first call after the kill is expected to fail with a reconnect error. After a
 * restart, calls succeed on the fresh, empty server. reInitializeConnection is checked with a
 * wrong and then a right password. A first connection to a port with no server fails with "Can't
 * connect" rather than "Can't reconnect".
 */
package org.ow2.petals.tools.webconsole.services.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.ow2.petals.standin.StandInServer;
import org.ow2.petals.tools.webconsole.StandIn;
import org.ow2.petals.tools.webconsole.services.PetalsServiceException;

public class ReconnectTest {

    /**
     * Starts the stand-in as its users do, in a process of its own.
     */
    private static Process start(final int port) throws Exception {
        // The classpath is only the code location of StandInServer, and the arguments are port,
        // login and password. Because stderr is merged into stdout, a startup error becomes the
        // first line and fails the assertion below.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                StandInServer.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                StandInServer.class.getName(), String.valueOf(port), "admin", "secret").redirectErrorStream(true).start();
        // readLine blocks until the first line appears, so start returns only once the server says
        // it is listening.
        assertEquals("Stand-in ESB server listening on port " + port + " of the loopback address",
                new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        return process;
    }

    @Test
    public void operationAfterTheServerRestartedReconnectsOnceAndSucceeds() throws Exception {
        int port = StandIn.freePort();
        Process server = start(port);
        ManagementService service = ManagementServices.create(StandIn.server(port));
        service.installSharedLibrary(StandIn.sharedLibrary("sl-before"));
        server.destroy();
        // Waits until the process has ended, so the next call meets no server.
        server.waitFor();
        try {
            service.sharedLibrariesInventory();
            fail("the server is stopped");
        } catch (PetalsServiceException e) {
            assertEquals("Can't reconnect to localhost:" + port, e.getMessage());
        }
        server = start(port);
        try {
            // The restarted process kept nothing, so sl-before is gone and the inventory is empty.
            assertArrayEquals(new String[0], service.sharedLibrariesInventory());
            service.installSharedLibrary(StandIn.sharedLibrary("sl-after"));
            assertArrayEquals(new String[] { "sl-after" }, service.sharedLibrariesInventory());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void reInitializeConnectionOpensANewConnectionWithTheGivenSettings() throws Exception {
        ManagementService service = ManagementServices.create(StandIn.server());
        try {
            // A wrong password makes reInitializeConnection fail with the same reconnect message.
            // The right settings afterwards make calls work again.
            service.reInitializeConnection("localhost", service.getPort(), "admin", "wrong");
            fail("wrong password");
        } catch (PetalsServiceException e) {
            assertEquals("Can't reconnect to localhost:" + service.getPort(), e.getMessage());
        }
        service.reInitializeConnection("localhost", service.getPort(), "admin", "secret");
        service.sharedLibrariesInventory();
        try {
            ManagementServices.create(StandIn.server(StandIn.freePort()));
            fail("no server there");
        } catch (PetalsServiceException e) {
            // A port with no server makes create fail at once, with the "Can't connect" message.
            assertEquals(true, e.getMessage().startsWith("Can't connect to localhost:"));
        }
    }
}

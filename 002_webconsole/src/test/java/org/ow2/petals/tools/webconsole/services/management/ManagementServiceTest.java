/*
 * Checks ManagementService by installing components, service assemblies and shared libraries and
 * driving their lifecycles, inventories, configuration and endpoints. One service is created
 * against StandIn.server() before any test runs, and every test shares it and the server state
 * behind it. For that reason each test installs under names of its own, and most inventory checks
 * use contains rather than exact equality. Each refusal goes through refused, which compares only
 * the server's message, after the exception class name is stripped.
 */
package org.ow2.petals.tools.webconsole.services.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.petals.tools.webconsole.StandIn;
import org.ow2.petals.tools.webconsole.services.PetalsServiceException;

public class ManagementServiceTest {

    /**
     * Set once by connect and never replaced, so what one test installs is still there when the
     * next test runs.
     */
    private static ManagementService service;

    @BeforeClass
    public static void connect() throws Exception {
        service = ManagementServices.create(StandIn.server());
    }

    /**
     * Lets a lambda throw checked exceptions, which Runnable does not allow.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * The fail call sits inside the try, but the AssertionError it throws is not a
     * PetalsServiceException, so it escapes the catch. The greedy pattern drops everything on the
     * first line up to the last "Exception: ". For example, "x.ComponentErrorException: Component:
     * bc-life already started" becomes "Component: bc-life already started".
     */
    private static void refused(final String message, final Call call) throws Exception {
        try {
            call.run();
            fail("refused: " + message);
        } catch (PetalsServiceException e) {
            assertEquals(message, e.getMessage().replaceFirst(".*Exception: ", ""));
        }
    }

    /**
     * Arguments are evaluated left to right, so getConfigComponent loads the archive's installer
     * before getLoadedInstaller reads its name. The component is then installed with its unchanged
     * default configuration.
     */
    private static void install(final URL component) throws Exception {
        service.installComponent(component, service.getConfigComponent(component), service.getLoadedInstaller());
    }

    /**
     * Each name gets a trailing space, so contains("bc-inv ") does not match a longer name that
     * merely starts with "bc-inv".
     */
    private static String names(final ObjectName[] names) {
        StringBuilder result = new StringBuilder();
        for (ObjectName name : names) {
            result.append(name.getKeyProperty("name")).append(' ');
        }
        return result.toString();
    }

    /**
     * A newly installed component is Shutdown. From Shutdown, stop and shutdown are refused. From
     * Started, start is refused again, and shutdown is refused until the component is stopped.
     * Only the order Started, Stopped, Shutdown succeeds.
     */
    @Test
    public void componentLifecycleFollowsTheJbiStates() throws Exception {
        install(StandIn.component("bc-life", "binding-component", ""));
        assertEquals("Shutdown", service.getComponentState("bc-life"));
        refused("Can't stop the component: bc-life because, is it in the following state: Shutdown",
                () -> service.stopComponent("bc-life"));
        refused("Can't shutdown the component: bc-life because, is it in the following state: Shutdown",
                () -> service.shutdownComponent("bc-life"));
        service.startComponent("bc-life");
        assertEquals("Started", service.getComponentState("bc-life"));
        refused("Component: bc-life already started", () -> service.startComponent("bc-life"));
        refused("Can't shutdown the component: bc-life because, is it in the following state: Started",
                () -> service.shutdownComponent("bc-life"));
        service.stopComponent("bc-life");
        assertEquals("Stopped", service.getComponentState("bc-life"));
        service.shutdownComponent("bc-life");
        assertEquals("Shutdown", service.getComponentState("bc-life"));
        refused("No component nothing is installed", () -> service.getComponentState("nothing"));
    }

    /**
     * The assembly targets se-inv, so that engine is installed first. Binding components appear
     * only in componentsInventory, engines in both lists.
     */
    @Test
    public void inventoriesListWhatIsInstalled() throws Exception {
        install(StandIn.component("bc-inv", "binding-component", ""));
        install(StandIn.component("se-inv", "service-engine", ""));
        service.installServiceAssembly(StandIn.serviceAssembly("sa-inv", "se-inv"));
        service.installSharedLibrary(StandIn.sharedLibrary("sl-inv"));
        assertTrue(names(service.componentsInventory()).contains("bc-inv "));
        assertTrue(names(service.enginesInventory()).contains("se-inv "));
        assertTrue(!names(service.enginesInventory()).contains("bc-inv "));
        assertTrue(Arrays.asList(service.serviceAssembliesInventory()).contains("sa-inv"));
        assertTrue(Arrays.asList(service.sharedLibrariesInventory()).contains("sl-inv"));
    }

    /**
     * The archive carries one configuration element, so getConfigComponent yields exactly one
     * attribute, port=8080, and iterator().next() picks it. Changing it to 9090 before installing
     * makes 9090 the runtime value, which setRuntimeAttributes then replaces with 7070.
     */
    @Test
    public void componentInstallsWithItsConfigurationWhichThenIsItsRuntimeConfiguration() throws Exception {
        URL archive = StandIn.component("bc-conf", "binding-component", "<c:port>8080</c:port>");
        Map<MBeanAttributeInfo, Object> attributes = service.getConfigComponent(archive);
        assertEquals("bc-conf", service.getLoadedInstaller());
        MBeanAttributeInfo port = attributes.keySet().iterator().next();
        assertEquals("port=8080", port.getName() + "=" + attributes.get(port));
        attributes.put(port, "9090");
        service.installComponent(archive, attributes, service.getLoadedInstaller());
        assertEquals(Collections.singletonMap(port, "9090"), service.recoverRuntimeAttributes("bc-conf"));
        service.setRuntimeAttributes(Collections.<MBeanAttributeInfo, Object> singletonMap(port, "7070"), "bc-conf");
        assertEquals("7070", service.recoverRuntimeAttributes("bc-conf").get(port));
        // Once installed, the same archive cannot be loaded a second time.
        refused("Component bc-conf is already loaded", () -> service.getConfigComponent(archive));
        // An installer name that was never loaded is refused with the null-client message.
        refused("Installation component client mustn't be null in order to perform action",
                () -> service.installComponent(archive, attributes, "nothing"));
        refused("Component nothing has no runtime configuration", () -> service.recoverRuntimeAttributes("nothing"));
    }

    /**
     * Deploys an assembly on se-sa and walks it through its states. An uninstall is refused while
     * the assembly is Started. Each operation on an assembly that is no longer deployed gives its
     * own message.
     */
    @Test
    public void serviceAssemblyLifecycleAndItsEndpoints() throws Exception {
        install(StandIn.component("se-sa", "service-engine", ""));
        assertEquals("sa-life", service.installServiceAssembly(StandIn.serviceAssembly("sa-life", "se-sa")));
        assertEquals("Shutdown", service.getServiceAssemblyState("sa-life"));
        refused("Can't stop sa-life service assembly, because is in the following state: Shutdown",
                () -> service.stopServiceAssembly("sa-life"));
        service.startServiceAssembly("sa-life");
        refused("sa-life service-assembly already started", () -> service.startServiceAssembly("sa-life"));
        refused("Can't shutdown the service assembly: sa-life because, is in the following state: Started",
                () -> service.shutdownServiceAssembly("sa-life"));
        refused("sa-life must be shut down first, it is Started", () -> service.uninstallServiceAssembly("sa-life"));

        // An endpoint is compared as a whole map of its four keys, so all four must match.
        Map<String, Object> endpoint = new HashMap<String, Object>();
        endpoint.put("service", "s:Hello");
        endpoint.put("endpoint", "sa-lifeEndpoint");
        endpoint.put("interface", "s:HelloItf");
        endpoint.put("component", "se-sa");
        assertTrue(service.getAllEndpoints().contains(endpoint));
        assertEquals("Hello", service.getDocument("s:Hello", "sa-lifeEndpoint").getDocumentElement().getAttribute("name"));
        // An empty service name or a null endpoint gives null rather than an error.
        assertNull(service.getDocument("", "sa-lifeEndpoint"));
        assertNull(service.getDocument("s:Hello", null));

        service.stopServiceAssembly("sa-life");
        service.shutdownServiceAssembly("sa-life");
        service.uninstallServiceAssembly("sa-life");
        assertTrue(!service.getAllEndpoints().contains(endpoint));
        refused("sa-life service-assembly is not deployed.", () -> service.startServiceAssembly("sa-life"));
        refused("Can't perform stop action, because the service-assembly: sa-life is not deployed.",
                () -> service.stopServiceAssembly("sa-life"));
        refused("This service assembly: sa-life, is not deployed", () -> service.shutdownServiceAssembly("sa-life"));

        // forceUnDeploy removes an assembly that is still Started, with no stop or shutdown first.
        service.installServiceAssembly(StandIn.serviceAssembly("sa-force", "se-sa"));
        service.startServiceAssembly("sa-force");
        service.forceUnDeploy("sa-force");
        assertTrue(!Arrays.asList(service.serviceAssembliesInventory()).contains("sa-force"));
    }

    @Test
    public void sharedLibraryInstallsAndUninstalls() throws Exception {
        service.installSharedLibrary(StandIn.sharedLibrary("sl-one"));
        assertTrue(Arrays.asList(service.sharedLibrariesInventory()).contains("sl-one"));
        service.uninstallSharedLibrary("sl-one");
        assertTrue(!Arrays.asList(service.sharedLibrariesInventory()).contains("sl-one"));
        // A second uninstall of the same library is refused.
        refused("No shared library sl-one is installed", () -> service.uninstallSharedLibrary("sl-one"));
    }

    @Test
    public void componentUninstallsAndInstallersUnload() throws Exception {
        install(StandIn.component("bc-gone", "binding-component", ""));
        service.uninstallComponent("bc-gone");
        assertTrue(!names(service.componentsInventory()).contains("bc-gone "));
        // After an uninstall, its installer is gone too, so a repeat gives the null-client
        // message.
        refused("Installation component client mustn't be null in order to perform action",
                () -> service.uninstallComponent("bc-gone"));
        install(StandIn.component("bc-forced", "binding-component", ""));
        service.startComponent("bc-forced");
        // A component that is still Started is removed by unloading its installer.
        service.forceUnloadInstaller("bc-forced");
        assertTrue(!names(service.componentsInventory()).contains("bc-forced "));
    }

    /**
     * The assemblies are uninstalled first, ahead of the component they target. bc-loaded is only
     * loaded, never installed, so it is expected among the unloaded installers. The empty-array
     * checks cover everything on the server, including what earlier tests left.
     */
    @Test
    public void everythingUninstallsAtOnce() throws Exception {
        install(StandIn.component("se-all", "service-engine", ""));
        service.startComponent("se-all");
        service.installServiceAssembly(StandIn.serviceAssembly("sa-all", "se-all"));
        service.startServiceAssembly("sa-all");
        service.installSharedLibrary(StandIn.sharedLibrary("sl-all"));
        service.getConfigComponent(StandIn.component("bc-loaded", "binding-component", ""));

        assertTrue(service.uninstallAllServiceAssemblies().contains("sa-all"));
        assertTrue(service.uninstallAllComponents().contains("se-all"));
        assertTrue(service.uninstallAllSharedLibraries().contains("sl-all"));
        assertTrue(service.unloadAllInstallers().contains("bc-loaded"));
        assertArrayEquals(new String[0], service.serviceAssembliesInventory());
        assertArrayEquals(new ObjectName[0], service.enginesInventory());
        assertArrayEquals(new String[0], service.sharedLibrariesInventory());
    }

    @Test
    public void topologyNamesTheServer() throws Exception {
        // Only the first container is checked: it must report the port the service connects to,
        // and localhost.
        Map<String, String> container = service.getTopology(null, null, null, null).iterator().next();
        assertEquals(String.valueOf(service.getPort()), container.get("port"));
        assertEquals("localhost", container.get("host"));
    }
}

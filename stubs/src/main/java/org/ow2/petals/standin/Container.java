/* Part of the stand-in ESB server (a plain stand-in for the real server, which is not rebuilt). */
package org.ow2.petals.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The state of the stand-in JBI container, kept in memory, and the operations of its services.
 * Everything comes from the META-INF/jbi.xml of the archives it is given.
 */
public class Container {

    static final String DOMAIN = "esb";

    private static final String JBI = "http://java.sun.com/xml/ns/jbi";

    private static final String[] SERVICES = { "AdminService", "InstallationService", "DeploymentService",
            "EndpointRegistry", "Topology" };

    private final MBeanServer server;

    private final Map<String, String> topology = new HashMap<String, String>();

    /** Components whose installer is loaded or that are installed. */
    private final Map<String, Component> components = new TreeMap<String, Component>();

    private final Set<String> sharedLibraries = new TreeSet<String>();

    private final Map<String, Assembly> assemblies = new TreeMap<String, Assembly>();

    Container(final MBeanServer server, final String host, final int port) throws JMException {
        this.server = server;
        this.topology.put("host", host);
        this.topology.put("port", String.valueOf(port));
        for (String service : SERVICES) {
            server.registerMBean(new ReflectiveMBean(this, null), name(service, null));
        }
    }

    /** The JBI lifecycle shared by components and service assemblies. */
    public static class Lifecycle {
        final String name;

        private String state = "Shutdown";

        Lifecycle(final String name) {
            this.name = name;
        }

        public String getState() {
            return this.state;
        }

        public void start() {
            move("Started", "Shutdown", "Stopped");
        }

        public void stop() {
            move("Stopped", "Started");
        }

        /**
         * The JBI lifecycle operation is spelled shutDown; this one, and the deployment service's
         * operation below, are spelled shutdown, so a caller invoking them by name must use this
         * spelling.
         */
        public void shutdown() {
            move("Shutdown", "Stopped");
        }

        private void move(final String to, final String... from) {
            if (!Arrays.asList(from).contains(this.state)) {
                throw new IllegalStateException(this.name + " is " + this.state + " and cannot go to " + to);
            }
            this.state = to;
        }

        /** Brings it down to Shutdown from any state. */
        void down() {
            if ("Started".equals(this.state)) {
                stop();
            }
            if ("Stopped".equals(this.state)) {
                shutdown();
            }
        }
    }

    /** A component: the target of its installer's MBean, then of its lifecycle MBean. */
    public class Component extends Lifecycle {
        final String type;

        /** Its configuration, for the installer and then as its runtime configuration. */
        final Map<String, String> configuration;

        boolean installerLoaded;

        boolean installed;

        Component(final String name, final String type, final Map<String, String> configuration) {
            super(name);
            this.type = type;
            this.configuration = configuration;
        }

        public boolean isInstalled() {
            return this.installed;
        }

        public ObjectName install() throws JMException {
            if (this.installed) {
                throw new IllegalStateException(this.name + " is already installed");
            }
            register(this, "Component", this.name);
            if (!this.configuration.isEmpty()) {
                register(new ReflectiveMBean(null, this.configuration), "RuntimeConfiguration", this.name);
            }
            this.installed = true;
            return name("Component", this.name);
        }

        public void uninstall() throws JMException {
            if (!this.installed) {
                throw new IllegalStateException(this.name + " is not installed");
            }
            if (!"Shutdown".equals(getState())) {
                throw new IllegalStateException(this.name + " must be shut down first, it is " + getState());
            }
            unregister("Component", this.name);
            unregister("RuntimeConfiguration", this.name);
            this.installed = false;
        }

        /** @return the installer's configuration MBean, null when the component has no configuration */
        public ObjectName getInstallerConfigurationMBean() throws JMException {
            return this.configuration.isEmpty() ? null : name("InstallerConfiguration", this.name);
        }
    }

    /** A deployed service assembly and the endpoints of its service units. */
    public static class Assembly extends Lifecycle {
        final List<Map<String, Object>> endpoints = new ArrayList<Map<String, Object>>();

        final Map<String, String> descriptions = new HashMap<String, String>();

        Assembly(final String name) {
            super(name);
        }
    }

    static ObjectName name(final String type, final String name) throws JMException {
        return ObjectName.getInstance(DOMAIN + ":type=" + type + (name == null ? "" : ",name=" + name));
    }

    private void register(final Object target, final String type, final String name) throws JMException {
        Object mbean = target instanceof ReflectiveMBean ? target : new ReflectiveMBean(target, null);
        this.server.registerMBean(mbean, name(type, name));
    }

    private void unregister(final String type, final String name) throws JMException {
        if (this.server.isRegistered(name(type, name))) {
            this.server.unregisterMBean(name(type, name));
        }
    }

    // Archives

    private static Map<String, byte[]> unzip(final InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                    content.write(buffer, 0, n);
                }
                entries.put(entry.getName(), content.toByteArray());
            }
        }
        return entries;
    }

    /** @return the element of that kind in the archive's META-INF/jbi.xml */
    private static Element descriptor(final Map<String, byte[]> entries, final String kind) throws Exception {
        byte[] jbi = entries.get("META-INF/jbi.xml");
        if (jbi == null) {
            throw new IllegalArgumentException("The archive has no META-INF/jbi.xml");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element element = first(factory.newDocumentBuilder().parse(new ByteArrayInputStream(jbi)).getDocumentElement(),
                kind);
        if (element == null) {
            throw new IllegalArgumentException("The archive's jbi.xml describes no " + kind);
        }
        return element;
    }

    private static Element first(final Element parent, final String localName) {
        return (Element) parent.getElementsByTagNameNS("*", localName).item(0);
    }

    private static String text(final Element parent, final String... path) {
        Element element = parent;
        for (String localName : path) {
            element = element == null ? null : first(element, localName);
        }
        return element == null ? null : element.getTextContent().trim();
    }

    private Component component(final String name) {
        Component component = this.components.get(name);
        if (component == null) {
            throw new IllegalArgumentException("No component " + name);
        }
        return component;
    }

    private Assembly assembly(final String name) {
        Assembly assembly = this.assemblies.get(name);
        if (assembly == null) {
            throw new IllegalArgumentException("No service assembly " + name + " is deployed");
        }
        return assembly;
    }

    // Admin service

    private ObjectName[] components(final String type) throws JMException {
        List<ObjectName> names = new ArrayList<ObjectName>();
        for (Component component : this.components.values()) {
            if (component.installed && type.equals(component.type)) {
                names.add(name("Component", component.name));
            }
        }
        return names.toArray(new ObjectName[names.size()]);
    }

    public ObjectName[] getBindingComponents() throws JMException {
        return components("binding-component");
    }

    public ObjectName[] getEngineComponents() throws JMException {
        return components("service-engine");
    }

    // Installation service

    public ObjectName loadNewInstaller(final URL archive) throws Exception {
        // Takes the archive as a URL, while the JBI installation service's loadNewInstaller takes
        // its location as a String.
        Element element = descriptor(unzip(archive.openStream()), "component");
        String name = text(element, "identification", "name");
        if (this.components.containsKey(name)) {
            throw new IllegalStateException("Component " + name + " is already loaded");
        }
        Map<String, String> configuration = new TreeMap<String, String>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && !JBI.equals(node.getNamespaceURI())) {
                configuration.put(node.getLocalName(), node.getTextContent().trim());
            }
        }
        name("Component", name);
        this.components.put(name, new Component(name, element.getAttribute("type"), configuration));
        return loadInstaller(name);
    }

    public ObjectName loadInstaller(final String name) throws JMException {
        Component component = this.components.get(name);
        if (component == null) {
            return null;
        }
        if (!component.installerLoaded) {
            register(component, "Installer", name);
            if (!component.configuration.isEmpty()) {
                register(new ReflectiveMBean(null, component.configuration), "InstallerConfiguration", name);
            }
            component.installerLoaded = true;
        }
        return name("Installer", name);
    }

    /** @return whether an installer was loaded */
    public boolean unloadInstaller(final String name) throws JMException {
        // Takes only the component's name, unlike the JBI installation service's unloadInstaller,
        // which also takes a flag saying whether the installer is to be deleted.
        Component component = this.components.get(name);
        if (component == null || !component.installerLoaded) {
            return false;
        }
        unregister("Installer", name);
        unregister("InstallerConfiguration", name);
        component.installerLoaded = false;
        if (!component.installed) {
            this.components.remove(name);
        }
        return true;
    }

    public boolean forceUnloadInstaller(final String name) throws JMException {
        Component component = component(name);
        if (component.installed) {
            component.down();
            component.uninstall();
        }
        return unloadInstaller(name);
    }

    /**
     * Takes the archive as a URL, while the JBI installation service's installSharedLibrary takes
     * its location as a String; both return the library's name.
     */
    public String installSharedLibrary(final URL archive) throws Exception {
        String name = text(descriptor(unzip(archive.openStream()), "shared-library"), "identification", "name");
        if (!this.sharedLibraries.add(name)) {
            throw new IllegalStateException("Shared library " + name + " is already installed");
        }
        return name;
    }

    /**
     * An unknown name throws IllegalArgumentException here, while the JBI installation service's
     * uninstallSharedLibrary reports the outcome as a boolean.
     */
    public void uninstallSharedLibrary(final String name) {
        if (!this.sharedLibraries.remove(name)) {
            throw new IllegalArgumentException("No shared library " + name + " is installed");
        }
    }

    public String[] getInstalledSharedLibraries() {
        return this.sharedLibraries.toArray(new String[0]);
    }

    /** Uninstalls the components that are shut down, and unloads their installers. */
    public String[] uninstallAllComponents() throws JMException {
        List<String> names = new ArrayList<String>();
        for (Component component : new ArrayList<Component>(this.components.values())) {
            if (component.installed && "Shutdown".equals(component.getState())) {
                component.uninstall();
                unloadInstaller(component.name);
                names.add(component.name);
            }
        }
        return names.toArray(new String[0]);
    }

    public String[] unloadAllInstallers(final boolean force) throws JMException {
        List<String> names = new ArrayList<String>();
        for (Component component : new ArrayList<Component>(this.components.values())) {
            if ((force || !component.installed) && unloadInstaller(component.name)) {
                names.add(component.name);
            }
        }
        return names.toArray(new String[0]);
    }

    public String[] uninstallAllSharedLibrary() {
        String[] names = getInstalledSharedLibraries();
        this.sharedLibraries.clear();
        return names;
    }

    // Deployment service

    /**
     * Deploys an assembly; the provides elements of its service units' jbi.xml are its endpoints, and
     * the WSDL file of a unit describes them.
     */
    public String deploy(final URL archive) throws Exception {
        // Takes a URL and returns only the assembly's name, while the JBI deployment service's
        // deploy takes the location as a String and returns a management result message.
        Map<String, byte[]> entries = unzip(archive.openStream());
        Element element = descriptor(entries, "service-assembly");
        Assembly assembly = new Assembly(text(element, "identification", "name"));
        if (this.assemblies.containsKey(assembly.name)) {
            throw new IllegalStateException("Service assembly " + assembly.name + " is already deployed");
        }
        for (Node unit = element.getFirstChild(); unit != null; unit = unit.getNextSibling()) {
            if (!(unit instanceof Element) || !"service-unit".equals(unit.getLocalName())) {
                continue;
            }
            String zip = text((Element) unit, "target", "artifacts-zip");
            if (!entries.containsKey(zip)) {
                throw new IllegalArgumentException("The assembly has no service unit archive " + zip);
            }
            Map<String, byte[]> unitEntries = unzip(new ByteArrayInputStream(entries.get(zip)));
            String description = null;
            for (Map.Entry<String, byte[]> entry : unitEntries.entrySet()) {
                if (entry.getKey().endsWith(".wsdl")) {
                    description = new String(entry.getValue(), StandardCharsets.UTF_8);
                }
            }
            Element services = descriptor(unitEntries, "services");
            for (Node node = services.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && "provides".equals(node.getLocalName())) {
                    Element provides = (Element) node;
                    Map<String, Object> endpoint = new HashMap<String, Object>();
                    endpoint.put("service", provides.getAttribute("service-name"));
                    endpoint.put("endpoint", provides.getAttribute("endpoint-name"));
                    endpoint.put("interface", provides.getAttribute("interface-name"));
                    endpoint.put("component", text((Element) unit, "target", "component-name"));
                    assembly.endpoints.add(endpoint);
                    assembly.descriptions.put(endpoint.get("service") + " " + endpoint.get("endpoint"), description);
                }
            }
        }
        this.assemblies.put(assembly.name, assembly);
        return assembly.name;
    }

    public void undeploy(final String name) {
        // The JBI deployment service's undeploy, start, stop and shutDown return a result message;
        // these return nothing, and a move the lifecycle forbids throws IllegalStateException
        // instead.
        if (!"Shutdown".equals(assembly(name).getState())) {
            throw new IllegalStateException(name + " must be shut down first, it is " + assembly(name).getState());
        }
        this.assemblies.remove(name);
    }

    public void start(final String name) {
        assembly(name).start();
    }

    public void stop(final String name) {
        assembly(name).stop();
    }

    public void shutdown(final String name) {
        assembly(name).shutdown();
    }

    public String getState(final String name) {
        return assembly(name).getState();
    }

    public boolean isDeployed(final String name) {
        return this.assemblies.containsKey(name);
    }

    public String[] getDeployedServiceAssemblies() {
        return this.assemblies.keySet().toArray(new String[0]);
    }

    /** @return whether the assembly was there and is removed */
    public boolean forceUndeploy(final String name) {
        Assembly assembly = this.assemblies.remove(name);
        if (assembly != null) {
            assembly.down();
        }
        return assembly != null;
    }

    public void undeployAllServiceAssemblies(final boolean force) {
        for (String name : getDeployedServiceAssemblies()) {
            if (force) {
                forceUndeploy(name);
            } else {
                undeploy(name);
            }
        }
    }

    // Endpoint registry

    public List<Map<String, Object>> getAllEndpoints() {
        List<Map<String, Object>> endpoints = new ArrayList<Map<String, Object>>();
        for (Assembly assembly : this.assemblies.values()) {
            endpoints.addAll(assembly.endpoints);
        }
        return endpoints;
    }

    public String getDescription(final String service, final String endpoint) {
        for (Assembly assembly : this.assemblies.values()) {
            String description = assembly.descriptions.get(service + " " + endpoint);
            if (description != null) {
                return description;
            }
        }
        throw new IllegalArgumentException("No description of endpoint " + endpoint + " of service " + service);
    }

    // Topology

    public Set<Map<String, String>> retrieveTopology() {
        return Collections.singleton(this.topology);
    }
}

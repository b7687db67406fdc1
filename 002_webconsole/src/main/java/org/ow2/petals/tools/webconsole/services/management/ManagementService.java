package org.ow2.petals.tools.webconsole.services.management;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

import org.ow2.petals.tools.webconsole.services.PetalsServiceException;
import org.w3c.dom.Document;

/**
 * Manages one server: its components, service assemblies and shared libraries, its endpoints and
 * its topology. Components and service assemblies go through the JBI states Shutdown, Started and
 * Stopped.
 */
public interface ManagementService {

    void startComponent(String componentName) throws PetalsServiceException;

    void stopComponent(String componentName) throws PetalsServiceException;

    void shutdownComponent(String componentName) throws PetalsServiceException;

    String getComponentState(String componentName) throws PetalsServiceException;

    /** @return the binding components */
    ObjectName[] componentsInventory() throws PetalsServiceException;

    /** @return the service engines */
    ObjectName[] enginesInventory() throws PetalsServiceException;

    String[] serviceAssembliesInventory() throws PetalsServiceException;

    String[] sharedLibrariesInventory() throws PetalsServiceException;

    /**
     * Loads the installer of the component archive.
     *
     * @return the installer's configuration attributes, empty when it has none
     */
    Map<MBeanAttributeInfo, Object> getConfigComponent(URL fileURL) throws PetalsServiceException;

    /** @return the name of the installer that getConfigComponent loaded last */
    String getLoadedInstaller();

    /**
     * Installs the component of a loaded installer, with the given configuration attributes.
     */
    void installComponent(URL fileURL, Map<MBeanAttributeInfo, Object> attributes, String loadedInstaller)
            throws PetalsServiceException;

    void uninstallComponent(String componentName) throws PetalsServiceException;

    void forceUnloadInstaller(String componentName) throws PetalsServiceException;

    /** @return the name of the deployed service assembly */
    String installServiceAssembly(URL fileURL) throws PetalsServiceException;

    void startServiceAssembly(String saName) throws PetalsServiceException;

    void stopServiceAssembly(String saName) throws PetalsServiceException;

    void shutdownServiceAssembly(String saName) throws PetalsServiceException;

    String getServiceAssemblyState(String sa) throws PetalsServiceException;

    void uninstallServiceAssembly(String saName) throws PetalsServiceException;

    void forceUnDeploy(String serviceAssemblyName) throws PetalsServiceException;

    /**
     * InstallSharedLibraryBBean passes the file URL that storeSharedLibrary wrote.
     */
    void installSharedLibrary(URL sharedLibraryURL) throws PetalsServiceException;

    void uninstallSharedLibrary(String sharedLibraryName) throws PetalsServiceException;

    /** @return the names of the components uninstalled */
    List<String> uninstallAllComponents() throws PetalsServiceException;

    /** @return the names of the installers unloaded */
    List<String> unloadAllInstallers() throws PetalsServiceException;

    /** @return the names of the shared libraries uninstalled */
    List<String> uninstallAllSharedLibraries() throws PetalsServiceException;

    /** @return the names of the service assemblies uninstalled */
    List<String> uninstallAllServiceAssemblies() throws PetalsServiceException;

    Set<Map<String, String>> getTopology(String hostname, Integer jmxJNDIPort, String jmxLogin, String jmxPassword)
            throws PetalsServiceException;

    List<Map<String, Object>> getAllEndpoints() throws PetalsServiceException;

    /** @return the endpoint's description, null when a name is missing */
    Document getDocument(String serviceName, String endpointName) throws PetalsServiceException;

    Map<MBeanAttributeInfo, Object> recoverRuntimeAttributes(String componentName) throws PetalsServiceException;

    void setRuntimeAttributes(Map<MBeanAttributeInfo, Object> attributes, String componentName)
            throws PetalsServiceException;

    /** Opens a new connection with the given settings. */
    void reInitializeConnection(String hostname, Integer port, String login, String password)
            throws PetalsServiceException;

    /**
     * ManagementServices.create sets these settings before the first connection, and reconnecting
     * reuses them.
     */
    String getHostname();

    void setHostname(String hostname);

    Integer getPort();

    void setPort(Integer port);

    String getLogin();

    void setLogin(String login);

    String getPassword();

    void setPassword(String password);
}

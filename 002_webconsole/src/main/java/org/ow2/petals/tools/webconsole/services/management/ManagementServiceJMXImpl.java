/*
 * Carries out management actions on a Petals JMX server for the web console: component and
 * service-assembly life cycle changes, installs and uninstalls, inventories, endpoint lookups and
 * component configuration. Each public operation first obtains a specialised client from the
 * shared jmxClient through one of the private get...Client helpers, calls it, and wraps each
 * library exception it catches in PetalsServiceException. All helpers share one recovery rule: on
 * a ConnectionErrorException they replace jmxClient with a fresh connection built from the
 * hostname, port, login and password fields and try once more. So a JMX client, or the connection
 * fields, must be set before any operation runs. getConfigComponent records the name of the
 * installer it loads, and getLoadedInstaller returns it.
 */
package org.ow2.petals.tools.webconsole.services.management;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;

import org.ow2.petals.jmx.AdminServiceClient;
import org.ow2.petals.jmx.ComponentClient;
import org.ow2.petals.jmx.ConfigurationInstallerComponentClient;
import org.ow2.petals.jmx.DeploymentServiceClient;
import org.ow2.petals.jmx.EndpointRegistryClient;
import org.ow2.petals.jmx.InstallationServiceClient;
import org.ow2.petals.jmx.InstallerComponentClient;
import org.ow2.petals.jmx.JMXClient;
import org.ow2.petals.jmx.PetalsAdminServiceClient;
import org.ow2.petals.jmx.RuntimeConfigurationComponentClient;
import org.ow2.petals.jmx.exception.AdminDoesNotExistException;
import org.ow2.petals.jmx.exception.AdminServiceErrorException;
import org.ow2.petals.jmx.exception.AttributeErrorException;
import org.ow2.petals.jmx.exception.ComponentDoesNotExistException;
import org.ow2.petals.jmx.exception.ComponentErrorException;
import org.ow2.petals.jmx.exception.ConnectionErrorException;
import org.ow2.petals.jmx.exception.DeploymentServiceDoesNotExistException;
import org.ow2.petals.jmx.exception.DeploymentServiceErrorException;
import org.ow2.petals.jmx.exception.EndpointRegistryServiceDoesNotExistException;
import org.ow2.petals.jmx.exception.EndpointRegistryServiceErrorException;
import org.ow2.petals.jmx.exception.InstallationServiceDoesNotExistException;
import org.ow2.petals.jmx.exception.InstallationServiceErrorException;
import org.ow2.petals.jmx.exception.PerformActionErrorException;
import org.ow2.petals.jmx.exception.PetalsAdminDoesNotExistException;
import org.ow2.petals.jmx.exception.PetalsAdminServiceErrorException;
import org.ow2.petals.jmx.exception.RuntimeConfigurationDoesNotExistException;
import org.ow2.petals.jmx.exception.RuntimeConfigurationErrorException;
import org.ow2.petals.tools.webconsole.services.PetalsServiceException;
import org.ow2.petals.tools.webconsole.services.utils.ConnexionHelper;
import org.ow2.petals.tools.webconsole.util.Logger;
import org.w3c.dom.Document;

/**
 * Implementation of {@link ManagementService} working through a JMX client.
 * 
 */
public class ManagementServiceJMXImpl implements ManagementService {
    /**
     * Shared connection read by every helper. It is replaced in place when a helper reconnects or
     * when reInitializeConnection runs, so every later call uses the newest connection.
     */
    private JMXClient jmxClient;

    /**
     * Name of the last installer loaded by getConfigComponent, taken from the name key of its
     * MBean object name. It stays null until that method gets as far as loading an installer, and
     * each later call overwrites it.
     */
    private String loadedInstaller;

    /** A connection hostname */
    private String hostname;

    /** A connection port to given hostname */
    private Integer port;

    /** A user ID used to access to JMX on topology */
    private String login;

    /** A password used to access to JMX on topology */
    private String password;

    /**
     * Default constructor.
     */
    ManagementServiceJMXImpl() {
    }

    /**
     * Set the JMX client used by this implementation.
     *
     * @param jmxClient the given client
     */
    public void setJmxClient(final JMXClient jmxClient) {
        // Must be set before any operation, since each client helper dereferences this field
        // before it tries to reconnect.
        this.jmxClient = jmxClient;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startComponent(final String componentName) throws PetalsServiceException {
        // Failures to obtain the client already arrive as PetalsServiceException from
        // getComponentClient, so only errors raised while reading the state or starting need
        // wrapping here.
        try {
            ComponentClient cc = getComponentClient(componentName);

            // A start is allowed only from Shutdown or Stopped. Started gets its own message, and
            // any other state is reported as the server gives it. Each getState call is a separate
            // remote query, so the state shown in a message can differ from the one that was
            // compared.
            if ("Started".equals(cc.getState())) {
                throw new PetalsServiceException("Component: " + componentName + " already started");
            } else if ("Shutdown".equals(cc.getState())
                    || "Stopped".equals(cc.getState())) {
                cc.start();
            } else {
                throw new PetalsServiceException("Can't perform start action, because the component: " + componentName
                        + " is in the following state: " + cc.getState());
            }
        } catch (ComponentErrorException e) {
            // Wraps errors from reading the state or from the start call itself.
            throw new PetalsServiceException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopComponent(final String componentName) throws PetalsServiceException {
        try {
            ComponentClient cc = getComponentClient(componentName);

            // A stop is allowed only from Started; a component in Shutdown, for example, ends in
            // an exception naming that state.
            if ("Started".equals(cc.getState())) {
                cc.stop();
            } else {
                throw new PetalsServiceException("Can't stop the component: " + componentName
                        + " because, is it in the following state: " + cc.getState());

            }
        } catch (ComponentErrorException e) {
            throw new PetalsServiceException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdownComponent(final String componentName) throws PetalsServiceException {
        try {
            ComponentClient cc = getComponentClient(componentName);

            // A shutdown is allowed only from Stopped, so a Started component must be stopped
            // first. uninstallAllComponents follows the same stop-then-shutdown order.
            if ("Stopped".equals(cc.getState())) {
                cc.shutdown();
            } else {
                throw new PetalsServiceException("Can't shutdown the component: " + componentName
                        + " because, is it in the following state: " + cc.getState());
            }
        } catch (ComponentErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ObjectName[] componentsInventory() throws PetalsServiceException {
        AdminServiceClient asc = getAdminServiceClient();
        try {
            // Returns only the binding components known to the admin service; engines are listed
            // separately by enginesInventory.
            return asc.getBindingComponents();
        } catch (AdminServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ObjectName[] enginesInventory() throws PetalsServiceException {
        AdminServiceClient asc = getAdminServiceClient();
        try {
            // Same admin service call pattern as componentsInventory, but for service engines
            // only.
            return asc.getEngineComponents();
        } catch (AdminServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] serviceAssembliesInventory() throws PetalsServiceException {
        DeploymentServiceClient dsc = getDeploymentServiceClient();
        try {
            // Returns the names of the assemblies the deployment service reports as deployed.
            return dsc.getDeployedServiceAssemblies();
        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] sharedLibrariesInventory() throws PetalsServiceException {
        InstallationServiceClient isc = getInstallationServiceClient();
        try {
            // Returns the names of the shared libraries the installation service reports as
            // installed.
            return isc.getInstalledSharedLibraries();
        } catch (InstallationServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installComponent(final URL fileURL, final Map<MBeanAttributeInfo, Object> attributes,
            final String loadedInstaller) throws PetalsServiceException {
        InstallationServiceClient isc = getInstallationServiceClient();
        try {
            // Looks up a loaded installer by the given name. A null client is reported as a
            // failure below instead of being dereferenced.
            InstallerComponentClient icc = isc.loadInstaller(loadedInstaller);
            if (icc != null) {
                // Configuration is pushed only when at least one attribute is given, so an empty
                // map skips the configuration client entirely. Attributes are set before install
                // is called.
                if (!attributes.isEmpty()) {
                    ConfigurationInstallerComponentClient ccic = icc.getConfigurationInstallerClient();
                    try {
                        ccic.setAttributes(attributes);
                    } catch (AttributeErrorException e) {
                        // An attribute error ends the call here, so install is not attempted with
                        // a partial configuration.
                        throw new PetalsServiceException(e);
                    }
                }
                // Install runs on the installer that was found by name.
                icc.install();
            } else {
                throw new PetalsServiceException("Installation component client mustn't be null in order to perform action");
            }
        } catch (InstallationServiceErrorException e) {
            throw new PetalsServiceException(e);
        } catch (PerformActionErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String installServiceAssembly(final URL fileURL) throws PetalsServiceException {
        DeploymentServiceClient dsc = getDeploymentServiceClient();
        try {
            // Returns the string the deployment service gives back for the archive at the given
            // URL.
            return dsc.deploy(fileURL);
        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installSharedLibrary(final URL sharedLibraryURL) throws PetalsServiceException {
        InstallationServiceClient isc = getInstallationServiceClient();
        try {
            // The shared library archive is passed to the installation service as a URL.
            isc.installSharedLibrary(sharedLibraryURL);
        } catch (InstallationServiceErrorException e) {
            throw new PetalsServiceException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startServiceAssembly(final String saName) throws PetalsServiceException {
        DeploymentServiceClient dsc = getDeploymentServiceClient();
        try {
            // Deployment is checked first, so an unknown name gets a clear message before any
            // state lookup.
            if (!dsc.isServiceAssemblyDeployed(saName)) {
                throw new PetalsServiceException(saName + " service-assembly is not deployed.");
            } else {
                // Same rule as for components: start only from Shutdown or Stopped. Each getState
                // call queries the server again, so the state in the error message is read after
                // the comparisons have been made.
                if ("Shutdown".equals(dsc.getState(saName))
                        || "Stopped".equals(dsc.getState(saName))) {
                    dsc.start(saName);
                } else if ("Started".equals(dsc.getState(saName))) {
                    throw new PetalsServiceException(saName + " service-assembly already started");
                } else {
                    throw new PetalsServiceException("Can't start: " + saName
                            + " service assembly, " + "because is in the following state: "
                            + dsc.getState(saName));
                }

            }
        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopServiceAssembly(final String saName) throws PetalsServiceException {
        DeploymentServiceClient dsc = getDeploymentServiceClient();
        try {
            // Deployment is checked first, as in startServiceAssembly.
            if (!dsc.isServiceAssemblyDeployed(saName)) {
                throw new PetalsServiceException("Can't perform stop action, because the service-assembly: " + saName
                        + " is not deployed.");
            } else {
                // A stop is allowed only from Started; any other state is reported in the
                // exception message.
                if ("Started".equals(dsc.getState(saName))) {
                    dsc.stop(saName);
                } else {
                    throw new PetalsServiceException("Can't stop " + saName + " service assembly, "
                            + "because is in the following state: " + dsc.getState(saName));
                }
            }
        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstallComponent(final String componentName) throws PetalsServiceException {
        InstallationServiceClient isc = getInstallationServiceClient();
        try {
            // Loads the installer for the named component; a null result is treated as a failure.
            InstallerComponentClient icc = isc.loadInstaller(componentName);
            if (icc != null) {
                // Uninstalls only when the installer reports the component as installed. In either
                // case the installer is unloaded afterwards, so an installer that was loaded but
                // never installed is still released.
                if (icc.isInstalled()) {
                    icc.uninstall();
                }
                // Runs after any uninstall, so the installer is released only once its component
                // is gone.
                isc.unloadInstaller(componentName);
            } else {
                throw new PetalsServiceException("Installation component client mustn't be null in order to perform action");
            }
        } catch (InstallationServiceErrorException e) {
            throw new PetalsServiceException(e);
        } catch (PerformActionErrorException e) {
            throw new PetalsServiceException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstallServiceAssembly(final String saName) throws PetalsServiceException {
        DeploymentServiceClient dsc = getDeploymentServiceClient();
        try {
            // No deployment or state check is made here; any refusal comes back from the
            // deployment service as an exception.
            dsc.undeploy(saName);
        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstallSharedLibrary(final String sharedLibraryName) throws PetalsServiceException {
        InstallationServiceClient isc = getInstallationServiceClient();
        try {
            // The library is named, not given by URL, matching the names returned by
            // sharedLibrariesInventory.
            isc.uninstallSharedLibrary(sharedLibraryName);
        } catch (InstallationServiceErrorException e) {
            throw new PetalsServiceException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdownServiceAssembly(final String saName) throws PetalsServiceException {
        DeploymentServiceClient dsc = getDeploymentServiceClient();
        try {
            // Deployment is checked first, as in the start and stop operations.
            if (!dsc.isServiceAssemblyDeployed(saName)) {
                throw new PetalsServiceException("This service assembly: " + saName + ", is not deployed");
            } else {
                // A shutdown is allowed only from Stopped, so a Started assembly must be stopped
                // first.
                if ("Stopped".equals(dsc.getState(saName))) {
                    dsc.shutdown(saName);
                } else {
                    throw new PetalsServiceException("Can't shutdown the service assembly: " + saName
                            + " because, is in the following state: " + dsc.getState(saName));

                }
            }

        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Map<String, String>> getTopology(String hostname, Integer jmxJNDIPort, String jmxLogin, String jmxPassword)
            throws PetalsServiceException {
        // The topology comes from the Petals admin service on the current connection; each element
        // of the returned set is a map of string properties.
        PetalsAdminServiceClient pasc = getPetalsAdminServiceClient();
        try {
            return pasc.retrieveTopology();
        } catch (PetalsAdminServiceErrorException e) {
            // The failure is wrapped with a message naming the topology request.
            throw new PetalsServiceException("Can't get petals topology", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComponentState(final String componentName) throws PetalsServiceException {
        // The client is fetched outside the try block because its failures are already
        // PetalsServiceException.
        ComponentClient cc = getComponentClient(componentName);

        try {
            return cc.getState();
        } catch (ComponentErrorException e) {
            throw new PetalsServiceException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, Object>> getAllEndpoints() throws PetalsServiceException {
        EndpointRegistryClient erc = getEndpointRegistryClient();
        try {
            // Each endpoint is returned as a map of named values, exactly as the registry gives
            // it.
            return erc.getAllEndpoints();
        } catch (EndpointRegistryServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceAssemblyState(final String sa) throws PetalsServiceException {
        DeploymentServiceClient dsc = getDeploymentServiceClient();
        try {
            // Returns the state string that the start, stop and shutdown checks compare against,
            // such as Started, Stopped or Shutdown.
            return dsc.getState(sa);
        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<MBeanAttributeInfo, Object> getConfigComponent(final URL fileURL) throws PetalsServiceException {
        InstallationServiceClient isc = getInstallationServiceClient();
        try {
            // Loads a new installer from the archive URL, unlike installComponent and
            // uninstallComponent, which look an installer up by name.
            InstallerComponentClient icc = isc.loadNewInstaller(fileURL);
            // Stored before the attributes are read, so the name stays recorded even when reading
            // the configuration fails below. For an installer MBean whose name key is demo-se,
            // loadedInstaller becomes demo-se.
            loadedInstaller = icc.getMBeanName().getKeyProperty("name");

            Map<MBeanAttributeInfo, Object> attributes;
            try {
                ConfigurationInstallerComponentClient cicc = icc.getConfigurationInstallerClient();
                // Reads the installer configuration attributes together with their MBean metadata,
                // in the form installComponent accepts.
                attributes = cicc.getAttributes();
            } catch (AttributeErrorException e) {
                throw new PetalsServiceException(e);
            } catch (PerformActionErrorException e) {
                throw new PetalsServiceException(e);
            } catch (RuntimeOperationsException e) {
                // no installer configuration available: no attributes
                attributes = new HashMap<MBeanAttributeInfo, Object>();
            }
            // When there is no installer configuration this is an empty, modifiable map, so
            // callers never receive null from this path.
            return attributes;
        } catch (InstallationServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document getDocument(final String serviceName, final String endpointName) throws PetalsServiceException {
        Document result = null;
        // Both names must be non-null and non-empty. Otherwise no registry call is made and null
        // is returned; an empty endpoint name with a valid service name, for example, also gives
        // null.
        if (serviceName != null && !serviceName.equals("") && endpointName != null && !endpointName.equals("")) {
            EndpointRegistryClient erc = getEndpointRegistryClient();
            try {
                result = erc.getDescription(serviceName, endpointName);
            } catch (EndpointRegistryServiceErrorException e) {
                throw new PetalsServiceException(e);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoadedInstaller() {
        // Returns the name recorded by the last getConfigComponent call, or null if none has
        // recorded one yet.
        return loadedInstaller;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<MBeanAttributeInfo, Object> recoverRuntimeAttributes(final String componentName)
            throws PetalsServiceException {
        // Starts as null, but both failure paths throw, so only a value read from the server is
        // returned.
        Map<MBeanAttributeInfo, Object> attributes = null;
        RuntimeConfigurationComponentClient rccc = getRuntimeConfigurationComponentClient(componentName);
        try {
            // Reads the component's runtime configuration attributes together with their MBean
            // metadata.
            attributes = rccc.getConfigurationMBeanAttributes();
        } catch (RuntimeConfigurationErrorException e) {
            throw new PetalsServiceException(e);
        } catch (PerformActionErrorException e) {
            throw new PetalsServiceException(e);
        }
        return attributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRuntimeAttributes(final Map<MBeanAttributeInfo, Object> attributes, final String componentName)
            throws PetalsServiceException {
        RuntimeConfigurationComponentClient rccc = getRuntimeConfigurationComponentClient(componentName);
        try {
            // Writes the given attributes through the component's runtime configuration client.
            rccc.setAttributes(attributes);
        } catch (RuntimeConfigurationErrorException e) {
            throw new PetalsServiceException(e);
        } catch (PerformActionErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forceUnloadInstaller(final String componentName) throws PetalsServiceException {
        InstallationServiceClient isc = getInstallationServiceClient();
        try {
            // The force variant is delegated directly to the installation service; no installed
            // check is made here, unlike uninstallComponent.
            isc.forceUnloadInstaller(componentName);
        } catch (InstallationServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forceUnDeploy(final String serviceAssemblyName) throws PetalsServiceException {
        DeploymentServiceClient dsc = getDeploymentServiceClient();
        try {
            // The force variant is delegated directly; no deployment or state check is made here.
            dsc.forceUndeploy(serviceAssemblyName);
        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        // Closes the current connection when this object is garbage collected, before the
        // superclass finalizer runs.
        jmxClient.disconnect();
        super.finalize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reInitializeConnection(final String hostname, final Integer port, final String login, String password)
            throws PetalsServiceException {
        // Only the parameters are used here. The hostname, port, login and password fields are
        // left unchanged, so the automatic reconnects in the client helpers keep using the values
        // given through the setters, not these. The replaced client is disconnected.
        JMXClient previous = jmxClient;
        // The new connection is opened before the old one is closed, so if connecting throws,
        // jmxClient still holds the previous client.
        jmxClient = ConnexionHelper.connect(hostname, port, login, password, true);
        // Closes the old client only after the field already points to the new one.
        previous.disconnect();
    }

    /**
     * Return the {@link #hostname}.
     * 
     * @return the {@link #hostname}.
     */
    @Override
    public String getHostname() {
        return hostname;
    }

    /**
     * Set the {@link #hostname}.
     * 
     * @param hostname The {@link #hostname} to set.
     */
    @Override
    public void setHostname(final String hostname) {
        // Read only when a client helper reconnects; setting it does not reopen the current
        // connection.
        this.hostname = hostname;
    }

    /**
     * Return the {@link #port}.
     * 
     * @return the {@link #port}.
     */
    @Override
    public Integer getPort() {
        return port;
    }

    /**
     * Set the {@link #port}.
     * 
     * @param port The {@link #port} to set.
     */
    @Override
    public void setPort(final Integer port) {
        // Like the hostname, read only on the reconnect path of the client helpers.
        this.port = port;
    }

    /**
     * Return the {@link #login}.
     * 
     * @return the {@link #login}.
     */
    @Override
    public String getLogin() {
        return login;
    }

    /**
     * Set the {@link #login}.
     * 
     * @param login The {@link #login} to set.
     */
    @Override
    public void setLogin(final String login) {
        // Used with the password when a helper builds a new connection after a connection error.
        this.login = login;
    }

    /**
     * Return the {@link #password}.
     * 
     * @return the {@link #password}.
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Set the {@link #password}.
     * 
     * @param password The {@link #password} to set.
     */
    @Override
    public void setPassword(final String password) {
        // Stored for the reconnect path; it is not sent anywhere until a helper reconnects.
        this.password = password;
    }

    /**
     * Get the component client corresponding to the given <code>componentName</code>.
     * 
     * @param componentName the component name which correspond to the component client that one wants to get.
     * @return the component client corresponding to the given <code>componentName</code>
     * @throws PetalsServiceException if the client can't be obtained.
     */
    private ComponentClient getComponentClient(final String componentName) throws PetalsServiceException {
        // Tries the current connection first. On a connection error it reconnects once with the
        // stored fields and retries; an error on the retry is wrapped without another attempt.
        ComponentClient cc = null;
        try {
            cc = jmxClient.getComponentClient(componentName);
        } catch (ConnectionErrorException e) {
            // Replaces the shared client before the retry, so later calls from every helper use
            // the new connection even if this retry fails.
            jmxClient = ConnexionHelper.connect(hostname, port, login, password, true);
            try {
                cc = jmxClient.getComponentClient(componentName);
            } catch (ComponentDoesNotExistException ex) {
                throw new PetalsServiceException(ex);
            } catch (ComponentErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (ConnectionErrorException ex) {
                throw new PetalsServiceException(ex);
            }
        } catch (ComponentDoesNotExistException e) {
            // Errors from the first attempt other than connection errors are wrapped at once, with
            // no reconnect.
            throw new PetalsServiceException(e);
        } catch (ComponentErrorException e) {
            throw new PetalsServiceException(e);
        }
        // Guards against a library call that returns null without throwing, so callers can use the
        // result directly.
        if (cc == null) {
            throw new PetalsServiceException("Component client for: " + componentName
                    + " mustn't be null in order to perform action on it");
        }
        return cc;
    }

    /**
     * Get the administration service client.
     * 
     * @return the administration service client.
     * @throws PetalsServiceException if the client can't be obtained.
     */
    private AdminServiceClient getAdminServiceClient() throws PetalsServiceException {
        AdminServiceClient asc = null;
        try {
            // Same single reconnect-and-retry pattern as getComponentClient, for the admin
            // service.
            asc = jmxClient.getAdminServiceClient();
        } catch (AdminDoesNotExistException e) {
            throw new PetalsServiceException(e);
        } catch (AdminServiceErrorException e) {
            throw new PetalsServiceException(e);
        } catch (ConnectionErrorException e) {
            // The rebuilt connection replaces the shared field whether or not the retry below
            // succeeds.
            jmxClient = ConnexionHelper.connect(hostname, port, login, password, true);
            try {
                asc = jmxClient.getAdminServiceClient();
            } catch (ConnectionErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (AdminDoesNotExistException ex) {
                throw new PetalsServiceException(ex);
            } catch (AdminServiceErrorException ex) {
                throw new PetalsServiceException(ex);
            }
        }
        // A null client is turned into an exception so callers never get null.
        if (asc == null) {
            throw new PetalsServiceException("Admin service client mustn't be null in order to perform action");
        }
        return asc;
    }

    /**
     * Get the deployment service client.
     * 
     * @return the deployment service client.
     * @throws PetalsServiceException if the client can't be obtained.
     */
    private DeploymentServiceClient getDeploymentServiceClient() throws PetalsServiceException {
        DeploymentServiceClient dsc = null;
        try {
            // Same single reconnect-and-retry pattern, for the deployment service.
            dsc = jmxClient.getDeploymentServiceClient();
        } catch (DeploymentServiceDoesNotExistException e) {
            throw new PetalsServiceException(e);
        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        } catch (ConnectionErrorException e) {
            jmxClient = ConnexionHelper.connect(hostname, port, login, password, true);
            try {
                dsc = jmxClient.getDeploymentServiceClient();
            } catch (ConnectionErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (DeploymentServiceErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (DeploymentServiceDoesNotExistException ex) {
                throw new PetalsServiceException(ex);
            }
        }
        // A null client is turned into an exception, so callers need no null check.
        if (dsc == null) {
            throw new PetalsServiceException("Deployment service client mustn't be null in order to perform action");
        }
        return dsc;
    }

    /**
     * Get the installation service client.
     * 
     * @return the installation service client.
     * @throws PetalsServiceException if the client can't be obtained.
     */
    private InstallationServiceClient getInstallationServiceClient() throws PetalsServiceException {
        InstallationServiceClient isc = null;
        try {
            // Same single reconnect-and-retry pattern, for the installation service.
            isc = jmxClient.getInstallationServiceClient();
        } catch (InstallationServiceDoesNotExistException e) {
            throw new PetalsServiceException(e);
        } catch (InstallationServiceErrorException e) {
            throw new PetalsServiceException(e);
        } catch (ConnectionErrorException e) {
            jmxClient = ConnexionHelper.connect(hostname, port, login, password, true);
            try {
                isc = jmxClient.getInstallationServiceClient();
            } catch (ConnectionErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (InstallationServiceErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (InstallationServiceDoesNotExistException ex) {
                throw new PetalsServiceException(ex);
            }
        }
        // A null client is turned into an exception, so callers need no null check.
        if (isc == null) {
            throw new PetalsServiceException("Installation service client mustn't be null in order to perform action");
        }
        return isc;
    }

    /**
     * Get the Petals admin service client.
     * 
     * @return the Petals admin service client.
     * @throws PetalsServiceException if the client can't be obtained.
     */
    private PetalsAdminServiceClient getPetalsAdminServiceClient() throws PetalsServiceException {
        PetalsAdminServiceClient pasc = null;
        try {
            // Same single reconnect-and-retry pattern, for the Petals admin service that supplies
            // the topology.
            pasc = jmxClient.getPetalsAdminServiceClient();
        } catch (PetalsAdminDoesNotExistException e) {
            throw new PetalsServiceException(e);
        } catch (PetalsAdminServiceErrorException e) {
            throw new PetalsServiceException(e);
        } catch (ConnectionErrorException e) {
            jmxClient = ConnexionHelper.connect(hostname, port, login, password, true);
            try {
                pasc = jmxClient.getPetalsAdminServiceClient();
            } catch (ConnectionErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (PetalsAdminServiceErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (PetalsAdminDoesNotExistException ex) {
                throw new PetalsServiceException(ex);
            }
        }
        // A null client is turned into an exception, so callers need no null check.
        if (pasc == null) {
            throw new PetalsServiceException("Petals admin service client mustn't be null in order to perform action");
        }
        return pasc;
    }

    /**
     * Get the endpoint registry client.
     * 
     * @return the endpoint registry client.
     * @throws PetalsServiceException if the client can't be obtained.
     */
    private EndpointRegistryClient getEndpointRegistryClient() throws PetalsServiceException {
        EndpointRegistryClient erc = null;
        try {
            // Same single reconnect-and-retry pattern, for the endpoint registry.
            erc = jmxClient.getEndpointRegistryClient();
        } catch (EndpointRegistryServiceDoesNotExistException e) {
            throw new PetalsServiceException(e);
        } catch (EndpointRegistryServiceErrorException e) {
            throw new PetalsServiceException(e);
        } catch (ConnectionErrorException e) {
            jmxClient = ConnexionHelper.connect(hostname, port, login, password, true);

            try {
                erc = jmxClient.getEndpointRegistryClient();
            } catch (EndpointRegistryServiceDoesNotExistException ex) {
                throw new PetalsServiceException(ex);
            } catch (EndpointRegistryServiceErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (ConnectionErrorException ex) {
                throw new PetalsServiceException(ex);
            }
        }
        // A null client is turned into an exception, so callers need no null check.
        if (erc == null) {
            throw new PetalsServiceException("Endpoint registry client mustn't be null in order to perform action");
        }
        return erc;
    }

    /**
     * Get the runtime configuration component client.
     * 
     * @param componentName the name of the component.
     * @return the runtime configuration component client.
     * @throws PetalsServiceException if the client can't be obtained.
     */
    private RuntimeConfigurationComponentClient getRuntimeConfigurationComponentClient(final String componentName)
            throws PetalsServiceException {
        RuntimeConfigurationComponentClient rccc = null;
        try {
            // Same single reconnect-and-retry pattern, for the runtime configuration client of one
            // component.
            rccc = jmxClient.getRuntimeConfigurationClient(componentName);
        } catch (RuntimeConfigurationDoesNotExistException e) {
            throw new PetalsServiceException(e);
        } catch (RuntimeConfigurationErrorException e) {
            throw new PetalsServiceException(e);
        } catch (ConnectionErrorException e) {
            jmxClient = ConnexionHelper.connect(hostname, port, login, password, true);

            try {
                rccc = jmxClient.getRuntimeConfigurationClient(componentName);
            } catch (RuntimeConfigurationDoesNotExistException ex) {
                throw new PetalsServiceException(ex);
            } catch (RuntimeConfigurationErrorException ex) {
                throw new PetalsServiceException(ex);
            } catch (ConnectionErrorException ex) {
                throw new PetalsServiceException(ex);
            }
        }
        // A null client is turned into an exception whose message names the component.
        if (rccc == null) {
            throw new PetalsServiceException("Runtime configuration component client for: " + componentName
                    + " mustn't be null in order to perform action on it");
        }
        return rccc;

    }

    @Override
    public List<String> uninstallAllComponents() throws PetalsServiceException {
        // Both clients are obtained up front, so a connection that cannot be made ends the call
        // before anything is removed.
        InstallationServiceClient isc = getInstallationServiceClient();
        DeploymentServiceClient dsc = getDeploymentServiceClient();
        List<String> uninstalledComponents = new ArrayList<String>();
        if (isc != null && dsc != null) {
            try {
                // The admin service client may reconnect too; its failure is thrown before any
                // assembly is undeployed.
                AdminServiceClient adminServiceClient = getAdminServiceClient();
                ObjectName[] bcs = adminServiceClient.getBindingComponents();
                ObjectName[] ses = adminServiceClient.getEngineComponents();
                List<ObjectName> components = new ArrayList<ObjectName>();
                // Binding and engine components are merged into one list, and a null or empty
                // array from either call is skipped. For two binding components and one engine,
                // the list holds three names in that order.
                if (bcs != null && bcs.length > 0) {
                    components.addAll(Arrays.asList(bcs));
                }
                if (ses != null && ses.length > 0) {
                    components.addAll(Arrays.asList(ses));
                }

                // trash all service assemblies first.
                dsc.undeployAllServiceAssemblies(true);

                // Shutdown all components.
                if (components != null) {
                    // Runs after all service assemblies are undeployed. Each component is brought
                    // to Shutdown: Started ones are stopped then shut down, Stopped ones are shut
                    // down, and any other state is left as is. A ComponentErrorException is logged
                    // and the loop moves on, so one failing component does not block the rest, but
                    // a failure to obtain a component client ends the whole call.
                    for (ObjectName component : components) {
                        // The component name comes from the name key of its object name, the same
                        // key read from the installer MBean name in getConfigComponent.
                        String componentName = component.getKeyProperty("name");
                        ComponentClient cc = getComponentClient(componentName);
                        try {
                            if ("Started".equals(cc.getState())) {
                                cc.stop();
                                cc.shutdown();
                            } else if ("Stopped".equals(cc.getState())) {
                                cc.shutdown();
                            }
                        } catch (ComponentErrorException e) {
                            Logger.getInstance().logErrorMessage(
                                    "Unable to uninstall component: " + componentName + ", due to the following exception: ");
                            Logger.getInstance().logThrowable(e);
                        }
                    }
                }

                // trash components.
                String[] ucs = isc.uninstallAllComponents();
                // The names reported by the bulk uninstall are copied in the order returned, and
                // this list is the method's result.
                for (String uc : ucs) {
                    uninstalledComponents.add(uc);
                }

            } catch (InstallationServiceErrorException e) {
                throw new PetalsServiceException(e);
            } catch (AdminServiceErrorException e) {
                throw new PetalsServiceException(e);
            } catch (DeploymentServiceErrorException e) {
                throw new PetalsServiceException(e);
            }

        }

        return uninstalledComponents;
    }

    @Override
    public List<String> unloadAllInstallers() throws PetalsServiceException {
        InstallationServiceClient isc = getInstallationServiceClient();
        String[] results = null;
        List<String> unloadedInstallers = new ArrayList<String>();
        // The helper throws instead of returning null, so this branch is taken whenever the method
        // gets this far.
        if (isc != null) {
            try {
                // The true flag is passed to the installation service unchanged; the call returns
                // the names of the unloaded installers.
                results = isc.unloadAllInstallers(true);
            } catch (InstallationServiceErrorException e) {
                throw new PetalsServiceException(e);
            }
        }

        // A null result gives an empty list instead of null.
        if (results != null) {
            for (String result : results) {
                unloadedInstallers.add(result);
            }
        }

        return unloadedInstallers;
    }

    @Override
    public List<String> uninstallAllSharedLibraries() throws PetalsServiceException {
        InstallationServiceClient isc = getInstallationServiceClient();
        String[] results = null;
        List<String> uninstalledSharedLibraries = new ArrayList<String>();
        if (isc != null) {
            try {
                // Returns the names of the shared libraries the installation service removed.
                results = isc.uninstallAllSharedLibrary();
            } catch (InstallationServiceErrorException e) {
                throw new PetalsServiceException(e);
            }
        }

        // A null result gives an empty list instead of null.
        if (results != null) {
            for (String result : results) {
                uninstalledSharedLibraries.add(result);
            }
        }

        return uninstalledSharedLibraries;
    }

    @Override
    public List<String> uninstallAllServiceAssemblies() throws PetalsServiceException {
        DeploymentServiceClient dsc = getDeploymentServiceClient();

        List<String> uninstalledServiceAssemblies = new ArrayList<String>();

        String[] sas = null;
        try {
        	// Unlike the single bulk call in uninstallAllComponents, each deployed assembly is
        	// force-undeployed on its own.
        	sas = dsc.getDeployedServiceAssemblies();
            if (sas != null) {
                for (String sa : sas) {
                	// Only assemblies for which forceUndeploy returns true are listed. With three
                	// deployed and one refused, the result holds two names, and the refused one
                	// stays deployed without an exception.
                	if ( dsc.forceUndeploy(sa)){
                		uninstalledServiceAssemblies.add(sa);
                	}
                }
            }
        } catch (DeploymentServiceErrorException e) {
            throw new PetalsServiceException(e);
        }

        // Empty when nothing was deployed or when no force undeploy succeeded.
        return uninstalledServiceAssemblies;
    }

}

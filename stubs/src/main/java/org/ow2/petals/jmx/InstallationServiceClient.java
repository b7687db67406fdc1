/* Part of the replacement of the ESB's JMX client library, which cannot be had here. */
package org.ow2.petals.jmx;

import java.net.URL;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.ow2.petals.jmx.exception.InstallationServiceErrorException;

/**
 * Loads component installers and installs shared libraries.
 */
public class InstallationServiceClient extends MBeanClient<InstallationServiceErrorException> {

    InstallationServiceClient(final MBeanServerConnection connection, final ObjectName name) {
        super(connection, name);
    }

    @Override
    InstallationServiceErrorException error(final Exception cause) {
        return new InstallationServiceErrorException(cause.getMessage(), cause);
    }

    private InstallerComponentClient installer(final Object installerName) {
        return installerName == null ? null : new InstallerComponentClient(this.connection, (ObjectName) installerName);
    }

    public InstallerComponentClient loadNewInstaller(final URL archive) throws InstallationServiceErrorException {
        return installer(call("loadNewInstaller", archive));
    }

    /**
     * @return the installer of a loaded or installed component, null when there is none
     */
    public InstallerComponentClient loadInstaller(final String componentName) throws InstallationServiceErrorException {
        return installer(call("loadInstaller", componentName));
    }

    public void unloadInstaller(final String componentName) throws InstallationServiceErrorException {
        call("unloadInstaller", componentName);
    }

    /**
     * Brings the component down and uninstalls it first when it is installed.
     */
    public void forceUnloadInstaller(final String componentName) throws InstallationServiceErrorException {
        call("forceUnloadInstaller", componentName);
    }

    public void installSharedLibrary(final URL archive) throws InstallationServiceErrorException {
        call("installSharedLibrary", archive);
    }

    public void uninstallSharedLibrary(final String name) throws InstallationServiceErrorException {
        call("uninstallSharedLibrary", name);
    }

    public String[] getInstalledSharedLibraries() throws InstallationServiceErrorException {
        return (String[]) call("getInstalledSharedLibraries");
    }

    /**
     * @return the names of the components uninstalled
     */
    public String[] uninstallAllComponents() throws InstallationServiceErrorException {
        return (String[]) call("uninstallAllComponents");
    }

    /**
     * @param force whether the installers of installed components are unloaded too
     * @return the names of the installers unloaded
     */
    public String[] unloadAllInstallers(final boolean force) throws InstallationServiceErrorException {
        return (String[]) call("unloadAllInstallers", force);
    }

    /**
     * @return the names of the shared libraries uninstalled
     */
    public String[] uninstallAllSharedLibrary() throws InstallationServiceErrorException {
        return (String[]) call("uninstallAllSharedLibrary");
    }
}

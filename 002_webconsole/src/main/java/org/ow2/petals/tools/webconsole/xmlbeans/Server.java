package org.ow2.petals.tools.webconsole.xmlbeans;

import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * One server entry read from the console configuration; fields are filled from XML attributes and
 * child elements, then checked by initialize.
 */
@XmlElement
public class Server implements IInitializable {

    /**
     * Attributes come from the server element itself; the RMI settings below come from child
     * elements instead.
     */
    @XmlAttribute(name = "host")
    private String host;

    /**
     * Kept as text exactly as written in the XML; no numeric check is made here.
     */
    @XmlAttribute(name = "port")
    private String jmxPort;

    @XmlAttribute(name = "login")
    private String jmxLogin;

    @XmlAttribute(name = "password")
    private String jmxPassword;

    @XmlChild(name = "installedrmicomponent")
    private boolean installedRmiComponent;

    /**
     * Stays 0 when the rmiport child is absent, as for any unset int field.
     */
    @XmlChild(name = "rmiport")
    private int rmiPort;

    @XmlChild(name = "rmicontext")
    private String rmiContext;

    /**
     * Called by the XML mapper after the fields are filled.
     */
    @Override
    public final void initialize(IInitializationSupport initSupport, IInstantiationContext instContext) {
        // Only an empty host is reported; a missing (null) host passes without a message.
        if (this.host != null && this.host.length() == 0) {
            // Records a validation message against the host field instead of throwing, so loading
            // goes on and the mapper collects the problem.
            initSupport.addValidationMessage(this, "host", 1, "Wrong host");
        }
    }

    /**
     * @return the host
     */
    public String getHost() {
        return this.host;
    }

    /**
     * @param host
     *            the host to set
     */
    public void setHost(final String host) {
        this.host = host;
    }

    /**
     * @return the jmxPort
     */
    public String getJmxPort() {
        return this.jmxPort;
    }

    /**
     * @param jmxPort
     *            the jmxPort to set
     */
    public void setJmxPort(final String jmxPort) {
        this.jmxPort = jmxPort;
    }

    /**
     * @return the jmxLogin
     */
    public String getJmxLogin() {
        return this.jmxLogin;
    }

    /**
     * @param jmxLogin
     *            the jmxLogin to set
     */
    public void setJmxLogin(final String jmxLogin) {
        this.jmxLogin = jmxLogin;
    }

    /**
     * @return the jmxPassword
     */
    public String getJmxPassword() {
        return this.jmxPassword;
    }

    /**
     * @param jmxPassword
     *            the jmxPassword to set
     */
    public void setJmxPassword(final String jmxPassword) {
        this.jmxPassword = jmxPassword;
    }

    /**
     * @return the installedRmiComponent
     */
    public boolean isInstalledRmiComponent() {
        return this.installedRmiComponent;
    }

    /**
     * @param installedRmiComponent
     *            the installedRmiComponent to set
     */
    public void setInstalledRmiComponent(final boolean installedRmiComponent) {
        this.installedRmiComponent = installedRmiComponent;
    }

    /**
     * @return the rmiPort
     */
    public int getRmiPort() {
        return this.rmiPort;
    }

    /**
     * @param rmiPort
     *            the rmiPort to set
     */
    public void setRmiPort(final int rmiPort) {
        this.rmiPort = rmiPort;
    }

    /**
     * @return the rmiContext
     */
    public String getRmiContext() {
        return this.rmiContext;
    }

    /**
     * @param rmiContext
     *            the rmiContext to set
     */
    public void setRmiContext(final String rmiContext) {
        this.rmiContext = rmiContext;
    }

}

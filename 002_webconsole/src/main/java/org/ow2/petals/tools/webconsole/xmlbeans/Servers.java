/*
 * Maps the root XML element to an array of Server entries and offers a main method that loads
 * webconsole.xml through XmlInstantiator to check that a root object is produced.
 */
package org.ow2.petals.tools.webconsole.xmlbeans;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.ow2.opensuit.xmlmap.XmlInstantiator;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.xml.sax.SAXException;

@XmlElement
public class Servers {

    /**
     * The mapping requires at least one Server child element under this element.
     */
    @XmlChildren(minOccurs = 1, direct = true)
    private Server[] servers;

    public static void main(final String[] args) throws MalformedURLException, IOException, SAXException,
            ParserConfigurationException, FactoryConfigurationError {

        // The relative path is resolved against the working directory the program is started from.
        File f = new File("src/main/resources/webconsole.xml");

        XmlInstantiator xi = XmlInstantiator.instantiate(f.toURI().toURL(), null);
        // The cast throws ClassCastException if the root is of another type.
        Servers servers = (Servers) xi.getRoot();

        if (servers == null) {
            throw new IllegalStateException("No servers found in webconsole.xml");
        }
    }

    /**
     * @return the servers
     */
    public Server[] getServers() {
        // Returns the array itself, so callers share it with this object.
        return this.servers;
    }

    /**
     * @param servers
     *            the servers to set
     */
    public void setServers(final Server[] servers) {
        this.servers = servers;
    }

}

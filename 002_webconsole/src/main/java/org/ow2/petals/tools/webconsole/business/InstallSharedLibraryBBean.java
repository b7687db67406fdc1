package org.ow2.petals.tools.webconsole.business;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.core.impl.multiparts.IFileUploadPart;
import org.ow2.petals.tools.webconsole.services.PetalsServiceException;
import org.ow2.petals.tools.webconsole.services.management.ManagementService;
import org.ow2.petals.tools.webconsole.uibeans.ManagementUIBean;

/**
 * Stores uploaded shared library archives and installs shared libraries on a server.
 */
public class InstallSharedLibraryBBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Writes the uploaded archive in a new folder under the system temp directory.
     *
     * @return the file URL of the stored archive
     */
    public URL storeSharedLibrary(final IFileUploadPart part, final HttpServletRequest request) throws IOException,
            URISyntaxException {
        // A new folder per upload keeps equal file names apart; Files.copy without options throws
        // if the target exists.
        File folder = Files.createTempDirectory("sharedlibrary").toFile();
        // Only the last path element of the client's file name is kept, so the archive lands
        // directly in folder.
        File file = new File(folder, new File(part.getFileName()).getName());
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, file.toPath());
        }
        return file.toURI().toURL();
    }

    /**
     * Installs the shared library archive at that URL on the server of that host.
     */
    public void beginInstall(final HttpServletRequest request, final ManagementUIBean managementUIBean,
            final String url, final String serverName) throws IOException, URISyntaxException, PetalsServiceException {
        // A URL that is no valid URI fails here with URISyntaxException, before the server is
        // looked up.
        URI archive = new URL(url).toURI();
        ManagementService service = managementUIBean.getManagementService(serverName);
        // getManagementService gives null for an unknown server name.
        if (service == null) {
            throw new PetalsServiceException("No server " + serverName + " is configured");
        }
        service.installSharedLibrary(archive.toURL());
    }
}

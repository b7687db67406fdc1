package org.ow2.petals.tools.webconsole.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ow2.opensuit.core.impl.multiparts.IFileUploadPart;
import org.ow2.petals.tools.webconsole.services.management.ManagementService;
import org.ow2.petals.tools.webconsole.uibeans.InstallSharedLibraryUIBean;
import org.ow2.petals.tools.webconsole.uibeans.ManagementUIBean;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Does the part of the shared library install page against the servers of webconsole.xml: uploads
 * the archive named as argument and installs it in "local" mode, then installs it again from its
 * URL in "url" mode, printing the server's shared libraries after each.
 */
public class InstallSharedLibraryExample {

    /**
     * Expects the archive's path as the only argument; with no argument, args[0] throws
     * ArrayIndexOutOfBoundsException before anything runs.
     */
    public static void main(final String[] args) throws Exception {
        final File archive = new File(args[0]);
        MockHttpServletRequest request = new MockHttpServletRequest();
        ManagementUIBean managementUIBean = new ManagementUIBean();
        // Registered in the session before the page is used, under the same attribute name the
        // page test uses, so the page and the inventory printed below share one ManagementUIBean.
        request.getSession().setAttribute("managementUIBean", managementUIBean);
        ManagementService server = managementUIBean.getManagementService("localhost");

        InstallSharedLibraryUIBean page = new InstallSharedLibraryUIBean();
        System.out.println("Sources offered: " + page.getVisibilities());
        page.upload(new IFileUploadPart() {
            public String getFileContentType() {
                return "application/zip";
            }

            public String getFileName() {
                return archive.getName();
            }

            public InputStream getInputStream() throws IOException {
                return new FileInputStream(archive);
            }
        }, request);
        System.out.println("local: " + page.install(request, "localhost") + ", shared libraries: "
                + Arrays.toString(server.sharedLibrariesInventory()));

        // Clears every shared library, including the one just installed in local mode, so the
        // second listing shows only what the url mode installed.
        for (String name : server.sharedLibrariesInventory()) {
            server.uninstallSharedLibrary(name);
        }
        page.setVisibility("url");
        // The file's URI gives a "file:" URL, which url mode reads in place of an upload.
        page.setUrl(archive.toURI().toString());
        System.out.println("url: " + page.install(request, "localhost") + ", shared libraries: "
                + Arrays.toString(server.sharedLibrariesInventory()));
    }
}

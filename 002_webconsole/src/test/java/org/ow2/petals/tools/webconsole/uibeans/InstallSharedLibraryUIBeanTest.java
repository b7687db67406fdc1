/*
 * Exercises the shared library install page in both of its modes: local, where an archive is
 * uploaded and then installed, and url, where the archive is installed from a URL. The page
 * reaches the server through a ManagementUIBean that is built with one server and placed in the
 * mock request's session. Every refusal comes as a NonLocalizedError, checked by its code and
 * type.
 */
package org.ow2.petals.tools.webconsole.uibeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.ow2.opensuit.core.error.NonLocalizedError;
import org.ow2.opensuit.core.impl.multiparts.IFileUploadPart;
import org.ow2.petals.tools.webconsole.StandIn;
import org.ow2.petals.tools.webconsole.xmlbeans.Server;
import org.springframework.mock.web.MockHttpServletRequest;

public class InstallSharedLibraryUIBeanTest {

    /**
     * A new request, session and page are made for each test, so visibility, URL and upload never
     * carry over between tests.
     */
    private MockHttpServletRequest request = new MockHttpServletRequest();

    private ManagementUIBean management;

    private InstallSharedLibraryUIBean page;

    @Before
    public void openPage() throws Exception {
        this.management = new ManagementUIBean(new Server[] { StandIn.server() });
        // The page is handed only the request, so this session attribute is how it finds the
        // ManagementUIBean.
        this.request.getSession().setAttribute("managementUIBean", this.management);
        this.page = new InstallSharedLibraryUIBean();
    }

    /**
     * The file name is always the same Windows path, whatever archive is passed. The content is
     * read from the given URL, and the content type is chosen by the caller.
     */
    private static IFileUploadPart part(final String contentType, final URL archive) {
        return new IFileUploadPart() {
            public String getFileContentType() {
                return contentType;
            }

            public String getFileName() {
                return "C:\\upload\\sl.zip";
            }

            public InputStream getInputStream() throws IOException {
                return archive.openStream();
            }
        };
    }

    /**
     * Code and type are joined into one string, so a mismatch shows both values at once.
     */
    private void refused(final String code, final int type, final String url) throws Exception {
        this.page.setUrl(url);
        try {
            this.page.install(this.request, "localhost");
            fail(url);
        } catch (NonLocalizedError e) {
            assertEquals(code + " " + type, e.getCode() + " " + e.getType());
        }
    }

    private boolean installed(final String name) throws Exception {
        return Arrays.asList(this.management.getManagementService("localhost").sharedLibrariesInventory()).contains(name);
    }

    @Test
    public void uploadedArchiveInstallsInLocalMode() throws Exception {
        // Local mode comes first and is the default, with the browser field shown.
        assertEquals(Arrays.asList("local", "url"), this.page.getVisibilities());
        assertTrue(this.page.getBrowserVisibility() && this.page.isLocalVisibility());
        this.page.upload(part("application/zip", StandIn.sharedLibrary("sl-local")), this.request);
        assertEquals("success", this.page.install(this.request, "localhost"));
        assertTrue(installed("sl-local"));
        assertEquals("localhost", this.page.getServerName());
    }

    @Test
    public void archiveInstallsFromItsUrlInUrlMode() throws Exception {
        // Switches the page to URL mode, where the archive is read from the URL instead of an
        // upload.
        this.page.setVisibility("url");
        this.page.getCheckRadioButton();
        assertTrue(this.page.getUrlVisibility() && this.page.isUrlVisibility() && !this.page.isLocalVisibility());
        this.page.setUrl(StandIn.sharedLibrary("sl-url").toString());
        assertEquals("success", this.page.install(this.request, "localhost"));
        assertTrue(installed("sl-url"));
    }

    @Test
    public void eachFailureIsItsError() throws Exception {
        try {
            // A content type other than a zip is refused by upload itself, before any install.
            this.page.upload(part("text/plain", StandIn.sharedLibrary("sl-text")), this.request);
            fail("not a zip");
        } catch (NonLocalizedError e) {
            assertEquals(ManagementUIBean.PETALS_SERVICE_ERROR, e.getCode());
        }
        // This refusal happens in local mode with nothing uploaded, even though a URL is set.
        refused(ManagementUIBean.PETALS_SERVICE_ERROR, 1, "local mode, nothing uploaded");
        this.page.setVisibility("url");
        // The URL cases in order: "nowhere" has no scheme, so it is refused as malformed. "file:/a
        // b.zip" is a valid URL but its space breaks URI syntax. A well-formed URL to a missing
        // file fails in the service.
        refused(ManagementUIBean.MALFORMED_URL_ERROR, 0, "nowhere");
        refused(ManagementUIBean.URI_SYNTAX_ERROR, 0, "file:/a b.zip");
        refused(ManagementUIBean.PETALS_SERVICE_ERROR, 1, new File("missing.zip").toURI().toString());
    }
}

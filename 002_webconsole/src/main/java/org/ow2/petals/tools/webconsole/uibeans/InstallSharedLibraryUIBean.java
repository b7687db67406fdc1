/*
 * Backs a page for installing a shared library archive, either from a file uploaded by the client
 * or from a URL the user types. The constructor decides which modes are offered and which one
 * starts selected, and the page then binds visibility, url and serverName through the accessors.
 * In local mode upload() must run before install(), because install() reads the fileURL that
 * upload() stores; in url mode install() passes the bound url instead. Both paths hand the work to
 * the business bean and then reconnect the session's management bean. Each checked failure is
 * rethrown as a NonLocalizedError carrying a ManagementUIBean error key.
 */
package org.ow2.petals.tools.webconsole.uibeans;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.core.error.NonLocalizedError;
import org.ow2.opensuit.core.impl.multiparts.IFileUploadPart;
import org.ow2.petals.tools.webconsole.business.InstallSharedLibraryBBean;
import org.ow2.petals.tools.webconsole.services.PetalsServiceException;
import org.ow2.petals.tools.webconsole.util.GeneralHelper;
import org.ow2.petals.tools.webconsole.util.UIResult;

public class InstallSharedLibraryUIBean implements Serializable {
    private static final long serialVersionUID = -5029506879700787992L;

    /**
     * Location returned by the business bean for the last accepted upload. It stays null until
     * upload() succeeds, and install() in local mode refuses to run without it.
     */
    private URL fileURL;

    /** Serialized with the bean, so a restored session can still upload and install. */
    private InstallSharedLibraryBBean businessBean;

    private String serverName;

    private String url;

    /**
     * Current mode, either "local" or "url" as set by the constructor. The page may overwrite it
     * through setVisibility, and install, the getters and getCheckRadioButton all compare it
     * against these two strings.
     */
    private String visibility;

    private List<String> visibilities;

    private boolean urlVisibility;

    private boolean localVisibility;

    public InstallSharedLibraryUIBean() throws NonLocalizedError {
        try {
            visibilities = loadVisibilities();
        } catch (IOException e) {
            throw new NonLocalizedError(ManagementUIBean.IOEXCEPTION_ERROR, e.getLocalizedMessage(), e);
        }
        // The first entry decides the default. A non-distributed installation yields ["local",
        // "url"], so local mode is chosen; a distributed one yields ["url"], so url mode is
        // chosen.
        if ("local".equals(visibilities.get(0))) {
            this.visibility = "local";
            this.localVisibility = true;
        } else {
            this.visibility = "url";
            this.urlVisibility = true;
            this.localVisibility = false;
        }
        this.businessBean = new InstallSharedLibraryBBean();
    }

    private List<String> loadVisibilities() throws IOException {
        List<String> list = new ArrayList<String>();
        // Local upload is offered only when the helper reports a non-distributed installation; url
        // is always offered, and always last.
        if (!GeneralHelper.checkDistributedInstallation()) {
            list.add("local");
        }
        list.add("url");
        return list;
    }

    /**
     * @return the visibility
     */
    public String getVisibility() {
        return this.visibility;
    }

    /**
     * @param visibility
     *            the visibility to set
     */
    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     * @return the visibilities
     */
    public List<String> getVisibilities() {
        return this.visibilities;
    }

    /**
     * @param visibilities
     *            the visibilities to set
     */
    public void setVisibilities(List<String> visibilities) {
        this.visibilities = visibilities;
    }

    /**
     * True only in local mode. The value is derived from the visibility string, not from the
     * localVisibility flag.
     */
    public boolean getBrowserVisibility() {
        if (visibility.equals("local"))
            return true;
        return false;
    }

    public boolean getUrlVisibility() {
        if (visibility.equals("url"))
            return true;
        return false;
    }

    // upload the file chosen from the client directory to the petals resources
    // directory
    public void upload(IFileUploadPart file, HttpServletRequest request) throws NonLocalizedError {

        try {
            // The literals come first, so a null content type simply fails every check and leads
            // to the error below rather than a NullPointerException.
            if ("application/zip".equals(file.getFileContentType())
                    || "application/x-zip-compressed".equals(file.getFileContentType())
                    || "application/x-sdlc".equals(file.getFileContentType())) {
                // Any content type other than these three is rejected before the business bean
                // sees the file, so fileURL keeps its previous value.
                fileURL = this.businessBean.storeSharedLibrary(file, request);
            } else {
                throw new NonLocalizedError(ManagementUIBean.PETALS_SERVICE_ERROR,
                        "Artefact content-type must be [application/zip] [application/x-zip-compressed] [application/x-sdlc] ");
            }

        } catch (URISyntaxException e) {
            NonLocalizedError error = new NonLocalizedError(ManagementUIBean.URI_SYNTAX_ERROR, e
                    .getLocalizedMessage());
            error.setType((short) 0);
            throw error;
        } catch (IOException e) {
            throw new NonLocalizedError(ManagementUIBean.IOEXCEPTION_ERROR, e.getLocalizedMessage(), e);
        }
    }

    // get the url
    public String getUrl() {
        return url;
    }

    // set the url
    public void setUrl(String url) {
        this.url = url;
    }

    // install the shared library in the servers selected
    public String install(HttpServletRequest request, String serverName) throws NonLocalizedError {
        this.serverName = serverName;
        // The management bean is read from the session under "managementUIBean". It is passed to
        // the business bean and reconnected after the installation.
        ManagementUIBean managementUIBean = (ManagementUIBean) request.getSession().getAttribute("managementUIBean");
        if (visibility.equals("url")) {
            try {
                // In url mode the user's string goes straight to the business bean. A badly formed
                // value surfaces as MalformedURLException or URISyntaxException, and each is
                // mapped to its own error key.
                this.businessBean.beginInstall(request, managementUIBean, url, this.serverName);
            } catch (MalformedURLException e) {
                NonLocalizedError error = new NonLocalizedError(ManagementUIBean.MALFORMED_URL_ERROR, e
                        .getLocalizedMessage());
                error.setType((short) 0);
                throw error;
            } catch (PetalsServiceException e) {
                throw new NonLocalizedError(ManagementUIBean.PETALS_SERVICE_ERROR, e.getLocalizedMessage(), e);
            } catch (IOException e) {
                throw new NonLocalizedError(ManagementUIBean.IOEXCEPTION_ERROR, e.getLocalizedMessage(), e);
            } catch (URISyntaxException e) {
                NonLocalizedError error = new NonLocalizedError(ManagementUIBean.URI_SYNTAX_ERROR, e
                        .getLocalizedMessage());
                error.setType((short) 0);
                throw error;
            }

        } else if (visibility.equals("local")) {
            // When nothing was uploaded yet, there is nothing to install: that is an error.
            if (this.fileURL != null) {
                try {
                    // The stored upload location is turned back into a string, so both modes share
                    // the same beginInstall call.
                    this.businessBean.beginInstall(request, managementUIBean, this.fileURL.toString(), this.serverName);
                } catch (MalformedURLException e) {
                    NonLocalizedError error = new NonLocalizedError(ManagementUIBean.MALFORMED_URL_ERROR, e
                            .getLocalizedMessage());
                    error.setType((short) 0);
                    throw error;
                } catch (PetalsServiceException e) {
                    throw new NonLocalizedError(ManagementUIBean.PETALS_SERVICE_ERROR, e.getLocalizedMessage(), e);
                } catch (IOException e) {
                    throw new NonLocalizedError(ManagementUIBean.IOEXCEPTION_ERROR, e.getLocalizedMessage(), e);
                } catch (URISyntaxException e) {
                    NonLocalizedError error = new NonLocalizedError(ManagementUIBean.URI_SYNTAX_ERROR, e
                            .getLocalizedMessage());
                    error.setType((short) 0);
                    throw error;
                }

            } else {
                throw new NonLocalizedError(ManagementUIBean.PETALS_SERVICE_ERROR, "No archive was uploaded");
            }
        }
        // Reached only when beginInstall did not throw; the reconnect runs before the SUCCESS
        // value is returned.
        managementUIBean.reconnect(request);
        return UIResult.SUCCESS.getValue();
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String pServerName) {
        this.serverName = pServerName;
    }

    /**
     * Brings the two boolean flags into line with the visibility string. Despite the getter name
     * it returns nothing and only updates state, and an unrecognised visibility leaves both flags
     * unchanged.
     */
    public void getCheckRadioButton() {
        if (this.visibility.equals("local")) {
            this.localVisibility = true;
            this.urlVisibility = false;
        } else if (this.visibility.equals("url")) {
            this.urlVisibility = true;
            this.localVisibility = false;
        }
    }

    public boolean isLocalVisibility() {
        return localVisibility;
    }

    public void setLocalVisibility(boolean localVisibility) {
        this.localVisibility = localVisibility;
    }

    public void setUrlVisibility(boolean urlVisibility) {
        this.urlVisibility = urlVisibility;
    }

    public boolean isUrlVisibility() {
        return urlVisibility;
    }
}

package fr.raldario.core.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A file attached to a prescription, a fact or a device result. The link is the local file's name
 * under the application's files directory; the current file name is the file's name on the server.
 */
public class EnclosureBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private String link;
    private String originalFileName;
    private String currentFileName;
    private boolean uploaded;
    private boolean sync;
    private Date dateO;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getCurrentFileName() {
        return currentFileName;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setDateO(Date dateO) {
        this.dateO = dateO;
    }
}

/*
 * Read-only serializable country entry: its server key and numeric id, label and a default flag,
 * with no setters.
 */
package fr.raldario.core.beans;

import java.io.Serializable;

/**
 * A country.
 */
public class LandBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private Long serverId;
    private String label;
    private boolean byDefault;

    public String getServerPK() {
        return serverPK;
    }

    public Long getServerId() {
        return serverId;
    }

    public String getLabel() {
        return label;
    }

    public boolean isByDefault() {
        return byDefault;
    }
}

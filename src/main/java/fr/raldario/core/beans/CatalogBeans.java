package fr.raldario.core.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry of one of the server's catalogs (fasting modes, results, countries...), of a catalog
 * type.
 */
public class CatalogBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private Long serverId;
    private Long type;
    private String label;
    private Date dateO;
    private boolean byDefault;

    public String getServerPK() {
        return serverPK;
    }

    public Long getServerId() {
        return serverId;
    }

    public Long getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public Date getDateO() {
        return dateO;
    }

    public boolean isByDefault() {
        return byDefault;
    }
}

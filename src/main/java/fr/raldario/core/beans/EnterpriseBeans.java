/*
 * Read-only serializable bean of an establishment: its server key, name, finess, phone, a date,
 * and numeric entity type and sub-type. It has no setters.
 */
package fr.raldario.core.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * An establishment: laboratory, pharmacy, deposit... of an entity type and sub-type.
 */
public class EnterpriseBeans implements Serializable {

    /**
     * Java serialization rejects a stored stream whose class declares a different value here.
     */
    private static final long serialVersionUID = 1L;

    private String serverPK;
    private String name;
    private String finess;
    private String tel;
    private Date dateO;
    private Long entityType;
    private Long subType;

    public String getServerPK() {
        return serverPK;
    }

    public String getName() {
        return name;
    }

    public String getFiness() {
        return finess;
    }

    public String getTel() {
        return tel;
    }

    public Date getDateO() {
        return dateO;
    }

    public Long getEntityType() {
        return entityType;
    }

    public Long getSubType() {
        return subType;
    }
}

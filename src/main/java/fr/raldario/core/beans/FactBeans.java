/*
 * Serializable bean of a patient document, with an optional EnclosureBeans file. It links to an
 * entity by server key or internal id, and to a parent by server or internal id. Identity follows
 * the server key: two facts with equal non-null serverPK are equal and hash alike. A fact without
 * one equals only itself, so facts without a server key stay distinct in sets and maps.
 */
package fr.raldario.core.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A document of a patient (an attachment), with its file.
 */
public class FactBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private Date dateFait;
    private String documentTypePk;
    private String libel;
    private String authorPk;
    private String entityPk;
    private Integer entityInternalPk;
    private Long entityType;
    private String fatherId;
    private Integer fatherInternalId;
    private boolean sync;
    private EnclosureBeans enclosure;
    private Date dateO;

    public String getServerPK() {
        return serverPK;
    }

    public Date getDateFait() {
        return dateFait;
    }

    public void setDateFait(Date dateFait) {
        this.dateFait = dateFait;
    }

    public String getDocumentTypePk() {
        return documentTypePk;
    }

    public void setDocumentTypePk(String documentTypePk) {
        this.documentTypePk = documentTypePk;
    }

    public void setLibel(String libel) {
        this.libel = libel;
    }

    public void setAuthorPk(String authorPk) {
        this.authorPk = authorPk;
    }

    public String getEntityPk() {
        return entityPk;
    }

    public void setEntityPk(String entityPk) {
        this.entityPk = entityPk;
    }

    public void setEntityInternalPk(Integer entityInternalPk) {
        this.entityInternalPk = entityInternalPk;
    }

    public void setEntityType(Long entityType) {
        this.entityType = entityType;
    }

    public void setFatherId(String fatherId) {
        this.fatherId = fatherId;
    }

    public void setFatherInternalId(Integer fatherInternalId) {
        this.fatherInternalId = fatherInternalId;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public EnclosureBeans getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(EnclosureBeans enclosure) {
        this.enclosure = enclosure;
    }

    public Date getDateO() {
        return dateO;
    }

    public void setDateO(Date dateO) {
        this.dateO = dateO;
    }

    /**
     * Facts known to the server are the same when their server PKs are; others only to themselves.
     */
    @Override
    public boolean equals(Object pObject) {
        // After the same-reference check, a null serverPK gives false, even against another fact
        // without a key. A non-FactBeans argument gives false before the cast is reached.
        return this == pObject || serverPK != null && pObject instanceof FactBeans && serverPK.equals(((FactBeans) pObject).serverPK);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal server keys give equal hashes, and a keyless fact uses its
        // identity hash, in step with its identity-only equality.
        return serverPK != null ? serverPK.hashCode() : System.identityHashCode(this);
    }
}

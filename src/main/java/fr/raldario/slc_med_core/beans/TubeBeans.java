/*
 * Describes a kind of sample tube read from JSON, with its server PK, label, tube form id and
 * dateO; it has getters only.
 */
package fr.raldario.slc_med_core.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A kind of sample tube, of a tube form (-336 standard, -337 Greiner).
 */
public class TubeBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private String label;
    private Long formId;
    private Date dateO;

    public String getServerPK() {
        return serverPK;
    }

    public String getLabel() {
        return label;
    }

    public Long getFormId() {
        return formId;
    }

    public Date getDateO() {
        return dateO;
    }
}

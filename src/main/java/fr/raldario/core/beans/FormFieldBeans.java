package fr.raldario.core.beans;

import java.io.Serializable;

/**
 * A field of a form, and whether its input is required (CatalogDao.FORMFIELD_REQUIRED).
 */
public class FormFieldBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long serverId;
    private Long inputObligatory;

    public Long getServerId() {
        return serverId;
    }

    public Long getInputObligatory() {
        return inputObligatory;
    }
}

package fr.raldario.core.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A form of the server and its fields.
 */
public class FormBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private List<FormFieldBeans> fieldList = new ArrayList<>();

    public String getServerPK() {
        return serverPK;
    }

    /**
     * @return the field of that id, or null when the form has none
     */
    public FormFieldBeans getField(Long pFieldId) {
        for (FormFieldBeans field : fieldList) {
            if (field.getServerId().equals(pFieldId)) {
                return field;
            }
        }
        return null;
    }
}

package fr.raldario.thuit_core.beans;

import java.io.Serializable;

/**
 * A barcode type: its label, the pattern its numbers match and how their uniqueness is checked
 * (bit 1 locally, bit 2 on the server).
 */
public class BarCodeParamBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private Long serverId;
    private String label;
    private int unicity;
    private String regEx;

    public String getServerPK() {
        return serverPK;
    }

    public Long getServerId() {
        return serverId;
    }

    public String getLabel() {
        return label;
    }

    public int getUnicity() {
        return unicity;
    }

    public String getRegEx() {
        return regEx;
    }
}

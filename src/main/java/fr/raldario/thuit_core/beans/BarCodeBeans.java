/*
 * Holds one barcode of an appointment as two strings and an optional id, with plain getters and
 * setters.
 */
package fr.raldario.thuit_core.beans;

import java.io.Serializable;

/**
 * A sample barcode of an appointment, of a barcode type.
 */
public class BarCodeBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * SampleRecord.getBarCode matches this against a barcode type's server PK; a null here matches
     * a type whose PK is also null.
     */
    private String typePK;
    private String number;
    private Long brokenGlassExecuteId;

    public String getTypePK() {
        return typePK;
    }

    public void setTypePK(String typePK) {
        this.typePK = typePK;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getBrokenGlassExecuteId() {
        return brokenGlassExecuteId;
    }

    public void setBrokenGlassExecuteId(Long brokenGlassExecuteId) {
        this.brokenGlassExecuteId = brokenGlassExecuteId;
    }
}

/*
 * Holds six values of a kit's QR code, set once by the constructor and read through one getter
 * each.
 */
package fr.raldario.thuit.qrcode.result;

import java.util.Date;

/**
 * Biosynex rapid-test kit: version, unique id, expiry date, lot, reference and LOINC.
 */
public class BiosynexQRCodeParsedResult {
    private final String v;
    private final String o;
    private final Date d;
    private final String l;
    private final String m;
    private final String ln;

    /**
     * Stores each argument as given, with no check, so any of them may be null.
     */
    public BiosynexQRCodeParsedResult(String v, String o, Date d, String l, String m, String ln) {
        this.v = v;
        this.o = o;
        this.d = d;
        this.l = l;
        this.m = m;
        this.ln = ln;
    }

    public String getV() {
        return v;
    }

    public String getO() {
        return o;
    }

    public Date getD() {
        return d;
    }

    public String getL() {
        return l;
    }

    public String getM() {
        return m;
    }

    public String getLn() {
        return ln;
    }
}

/*
 * Mutable holder for the NMR and LBRTR values of a barcode QR code. The parser guarantees a
 * non-empty NMR, while LBRTR may be null.
 */
package fr.raldario.thuit.qrcode.result;

public class BarcodeQRCodeParsedResult {
    private String nmr;
    private String lbrtr;

    public BarcodeQRCodeParsedResult(String nmr, String lbrtr) {
        this.nmr = nmr;
        this.lbrtr = lbrtr;
    }

    public String getNmr() {
        return nmr;
    }

    public void setNmr(String nmr) {
        this.nmr = nmr;
    }

    public String getLbrtr() {
        return lbrtr;
    }

    public void setLbrtr(String lbrtr) {
        this.lbrtr = lbrtr;
    }
}

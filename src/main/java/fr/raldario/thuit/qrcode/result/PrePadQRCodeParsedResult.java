/*
 * Mutable holder for the NMR and CLT values of an SLCPREPAD QR code. CLT may be null because the
 * parser does not require it.
 */
package fr.raldario.thuit.qrcode.result;

public class PrePadQRCodeParsedResult {
    private String nmr;
    private String clt;

    public PrePadQRCodeParsedResult(String nmr, String clt) {
        this.nmr = nmr;
        this.clt = clt;
    }

    public String getNmr() {
        return nmr;
    }

    public void setNmr(String nmr) {
        this.nmr = nmr;
    }

    public String getClt() {
        return clt;
    }

    public void setClt(String clt) {
        this.clt = clt;
    }
}

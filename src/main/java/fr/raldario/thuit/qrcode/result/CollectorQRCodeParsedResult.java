package fr.raldario.thuit.qrcode.result;

/**
 * A collector's badge: id, code and name.
 */
public class CollectorQRCodeParsedResult {
    private final String id;
    private final String cd;
    private final String nm;

    public CollectorQRCodeParsedResult(String id, String cd, String nm) {
        this.id = id;
        this.cd = cd;
        this.nm = nm;
    }
}

/*
 * Result of the SLCPATTRSCHF parser, holding only a version and the DC payload with no date, typed
 * as zxing TEXT. The no-argument constructor leaves both fields null. The display text is the
 * version, then the data, as added by maybeAppend.
 */
package fr.raldario.thuit.qrcode.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public class PatTrsChfQRCodeParsedResult extends ParsedResult {
    private String version;
    private String data;

    public PatTrsChfQRCodeParsedResult() {
        super(ParsedResultType.TEXT);
    }

    public PatTrsChfQRCodeParsedResult(String version, String data) {
        super(ParsedResultType.TEXT);
        this.version = version;
        this.data = data;
    }

    public String getVersion() {
        return version;
    }


    public String getData() {
        return data;
    }


    @Override
    public String getDisplayResult() {
        StringBuilder result = new StringBuilder(80);
        maybeAppend(version, result);
        maybeAppend(data, result);
        return result.toString();
    }



}

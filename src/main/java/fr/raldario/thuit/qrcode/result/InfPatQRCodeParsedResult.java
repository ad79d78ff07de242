/*
 * Result of the SLCINFPAT parser, typed as zxing TEXT. It keeps the whole scanned text as rawValue
 * beside the version, the DRDV date and the DC payload. The no-argument constructor leaves all
 * four fields null.
 */
package fr.raldario.thuit.qrcode.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import java.util.Date;

public class InfPatQRCodeParsedResult extends ParsedResult {
    private String rawValue;
    private String version;
    private Date date;
    private String data;

    public InfPatQRCodeParsedResult() {
        super(ParsedResultType.TEXT);
    }

    public InfPatQRCodeParsedResult(String rawValue,String version, Date date, String data) {
        super(ParsedResultType.TEXT);
        this.rawValue = rawValue;
        this.version = version;
        this.date = date;
        this.data = data;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getVersion() {
        return version;
    }

    public Date getDate() {
        return date;
    }

    public String getData() {
        return data;
    }

    @Override
    public String getDisplayResult() {
        // Only the version and data make up the display text; rawValue and date are reachable only
        // through their getters.
        StringBuilder result = new StringBuilder(80);
        maybeAppend(version, result);
        maybeAppend(data, result);
        return result.toString();
    }

}

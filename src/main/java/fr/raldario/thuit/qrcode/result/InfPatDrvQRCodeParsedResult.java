/*
 * Result of the SLCINFPATDRV parser: a version, the DRDV date and the DC payload, typed as zxing
 * TEXT. The no-argument constructor leaves every field null.
 */
package fr.raldario.thuit.qrcode.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import java.util.Date;

public class InfPatDrvQRCodeParsedResult extends ParsedResult {
    private String version;
    private Date date;
    private String data;

    public InfPatDrvQRCodeParsedResult() {
        super(ParsedResultType.TEXT);
    }

    public InfPatDrvQRCodeParsedResult(String version, Date date, String data) {
        super(ParsedResultType.TEXT);
        this.version = version;
        this.date = date;
        this.data = data;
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
        // The date is left out of the display text; maybeAppend from the zxing base class adds the
        // version, then the data.
        StringBuilder result = new StringBuilder(80);
        maybeAppend(version, result);
        maybeAppend(data, result);
        return result.toString();
    }

}

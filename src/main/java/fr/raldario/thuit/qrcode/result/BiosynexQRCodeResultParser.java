/*
 * Validates a QR text that must start with "BX:" in any letter case and extracts its '/'-separated
 * fields. Version, id, expiry date and LOINC are required, checked in that order, and each missing
 * one raises a ResultParserException with its own message. Lot and reference are optional.
 */
package fr.raldario.thuit.qrcode.result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BiosynexQRCodeResultParser {

    public static BiosynexQRCodeParsedResult parseQRCode(String qrcode) throws ResultParserException {

        if(!qrcode.toUpperCase().startsWith("BX:")) {
            throw new ResultParserException("Mauvais format");
        }

        String version = ResultParserUtils.matchSinglePrefixedField("V:",qrcode,'/',false);
        if(version == null) {
            throw new ResultParserException("La version est requise");
        }

        String id = ResultParserUtils.matchSinglePrefixedField("O:",qrcode,'/',false);
        if(id == null) {
            throw new ResultParserException("L'id unique universel est requise");
        }

        // parseDate returns null both for an absent field and for a malformed one, so either case
        // gives the same "required" error.
        Date date = parseDate("yyyyMMdd",ResultParserUtils.matchSinglePrefixedField("D:",qrcode,'/',false));
        if(date == null) {
            throw new ResultParserException("La date de péremption est requise");
        }
        String lot = ResultParserUtils.matchSinglePrefixedField("L:",qrcode,'/',false);
        String reference = ResultParserUtils.matchSinglePrefixedField("M:",qrcode,'/',false);
        String loinc = ResultParserUtils.matchSinglePrefixedField("LN:",qrcode,'/',false);
        if(loinc == null) {
            throw new ResultParserException("Le loinc est requis");
        }
        return new BiosynexQRCodeParsedResult(version,id,date,lot,reference,loinc);
    }


    private static Date parseDate(String format, String dateString) {
        if (dateString == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.setLenient(false);
        Date date;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
        // parse reads from the start of the string and ignores trailing text, so an eight-digit
        // date followed by extra characters would otherwise be accepted. This length check rejects
        // it; non-lenient parsing has already refused impossible months or days.
        if (dateString.length() != 8) {
            return null;
        }
        return date;
    }
}

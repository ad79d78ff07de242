/*
 * Applies the same checks as the SLCINFPATDRV parser, but to texts starting with "SLCINFPAT:", and
 * keeps the full input in the result. VS, DRDV and DC must be present and non-empty, checked in
 * that order.
 */
package fr.raldario.thuit.qrcode.result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InfPatQRCodeResultParser {

    public static InfPatQRCodeParsedResult parseQRCode(String qrcode) throws ResultParserException {


        // A text beginning with "SLCINFPATDRV:" fails here, because the character after
        // "SLCINFPAT" is 'D', not ':'.
        if(!qrcode.toUpperCase().startsWith("SLCINFPAT:")) {
            throw new ResultParserException("Mauvais format");
        }


        // Extrait les champs VS:,DRDV: et DC:

        String version = ResultParserUtils.matchSinglePrefixedField("VS:",qrcode,';',false);
        if(version == null || version.isEmpty()) {
            throw new ResultParserException("Le numéro de version est requis");
        }

        String dateString = ResultParserUtils.matchSinglePrefixedField("DRDV:",qrcode,';',false);
        if(dateString == null || dateString.isEmpty()) {
            throw new ResultParserException("La date est requise");
        }

        // DRDV is read as yyyyMMddHHmmss in UTC with the formatter's default leniency. A
        // ParseException becomes the cause of the thrown ResultParserException.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = format.parse(dateString);
        } catch (ParseException e) {
            throw new ResultParserException(e);
        }

        if(date == null) {
            throw new ResultParserException("La date est requise");
        }

        String data = ResultParserUtils.matchSinglePrefixedField("DC:",qrcode,';',false);
        if(data == null || data.isEmpty()) {
            throw new ResultParserException("Les données chiffrées sont requises");
        }


        return new InfPatQRCodeParsedResult(qrcode,version,date,data);
    }


}

/*
 * Validates a QR text starting with "SLCINFPATDRV:" in any letter case and builds an
 * InfPatDrvQRCodeParsedResult from its ';'-separated VS, DRDV and DC fields. All three are
 * required and must be non-empty. Checks run in the order version, date, data, and the first
 * failure throws a ResultParserException.
 */
package fr.raldario.thuit.qrcode.result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InfPatDrvQRCodeResultParser {

    public static InfPatDrvQRCodeParsedResult parseQRCode(String qrcode) throws ResultParserException {


        if(!qrcode.toUpperCase().startsWith("SLCINFPATDRV:")) {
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

        // The date is fourteen digits, year to second, read as UTC. The formatter stays lenient,
        // so out-of-range parts such as month 13 roll over instead of failing. An unparsable value
        // is wrapped as the cause of a ResultParserException.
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


        return new InfPatDrvQRCodeParsedResult(version,date,data);
    }


}

/*
 * Accepts QR text starting with "SLCPATTRSCHF:" in any letter case and requires non-empty
 * ';'-separated VS and DC fields. It throws a ResultParserException at the first field missing.
 * Unlike the SLCINFPAT parsers, it reads no date field.
 */
package fr.raldario.thuit.qrcode.result;

public class PatTrsChfQRCodeResultParser {

    public static PatTrsChfQRCodeParsedResult parseQRCode(String qrcode) throws ResultParserException {


        if(!qrcode.toUpperCase().startsWith("SLCPATTRSCHF:")) {
            throw new ResultParserException("Mauvais format");
        }


        // Extrait les champs VS: et DC:

        String version = ResultParserUtils.matchSinglePrefixedField("VS:",qrcode,';',false);
        if(version == null || version.isEmpty()) {
            throw new ResultParserException("Le numéro de version est requis");
        }

        String data = ResultParserUtils.matchSinglePrefixedField("DC:",qrcode,';',false);
        if(data == null || data.isEmpty()) {
            throw new ResultParserException("Les données chiffrées sont requises");
        }


        return new PatTrsChfQRCodeParsedResult(version,data);
    }


}

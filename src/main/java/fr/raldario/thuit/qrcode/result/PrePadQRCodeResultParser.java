/*
 * Checks for the "SLCPREPAD:" prefix in any letter case, then reads the ';'-separated NMR and CLT
 * fields.
 */
package fr.raldario.thuit.qrcode.result;

public class PrePadQRCodeResultParser {

    public static PrePadQRCodeParsedResult parseQRCode(String qrcode) throws ResultParserException {

        if(!qrcode.toUpperCase().startsWith("SLCPREPAD:")) {
            throw new ResultParserException("Mauvais format");
        }

        String nmr = ResultParserUtils.matchSinglePrefixedField("NMR:",qrcode,';',false);
        // Only a null NMR is rejected, so an empty one passes, unlike in the barcode parser. CLT
        // is optional.
        if(nmr == null) {
            throw new ResultParserException("Le numéro est requis");
        }

        String clt = ResultParserUtils.matchSinglePrefixedField("CLT:",qrcode,';',false);
        return new PrePadQRCodeParsedResult(nmr,clt);
    }

}

/*
 * Reads the NMR and LBRTR fields from a ';'-separated QR text without checking for any leading
 * prefix.
 */
package fr.raldario.thuit.qrcode.result;

public class BarcodeQRCodeResultParser {

    public static BarcodeQRCodeParsedResult parseQRCode(String qrcode) throws ResultParserException {


        String nmr = ResultParserUtils.matchSinglePrefixedField("NMR:",qrcode,';',false);
        if(nmr == null || nmr.isEmpty()) {
            throw new ResultParserException("Le nmr est requis");
        }

        // LBRTR is optional and may reach the result as null.
        String lbrtr = ResultParserUtils.matchSinglePrefixedField("LBRTR:",qrcode,';',false);


        return new BarcodeQRCodeParsedResult(nmr,lbrtr);
    }


}

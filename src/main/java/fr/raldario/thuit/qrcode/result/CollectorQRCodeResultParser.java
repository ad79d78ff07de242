/*
 * Extracts the ID, NM and CD fields from a ';'-separated QR text and requires each one to be
 * present and non-empty. No leading prefix is checked.
 */
package fr.raldario.thuit.qrcode.result;

public class CollectorQRCodeResultParser {

    public static CollectorQRCodeParsedResult parseQRCode(String qrcode) throws ResultParserException {

        String id = ResultParserUtils.matchSinglePrefixedField("ID:",qrcode,';',false);
        if(id == null || id.isEmpty()) {
            throw new ResultParserException("Le nom est requis");
        }

        String nm = ResultParserUtils.matchSinglePrefixedField("NM:",qrcode,';',false);
        if(nm == null || nm.isEmpty()) {
            throw new ResultParserException("Le nom est requis");
        }

        String cd = ResultParserUtils.matchSinglePrefixedField("CD:",qrcode,';',false);
        if(cd == null || cd.isEmpty()) {
            throw new ResultParserException("Le code est requis");
        }

        // The arguments go in id, cd, nm order, which differs from the order in which they are
        // read above.
        return new CollectorQRCodeParsedResult(id,cd,nm);
    }


}

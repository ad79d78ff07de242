package fr.raldario.thuit.qrcode.result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RaldarioPatientResultParser {

    /**
     * The laboratory's patient QR code, "SLCPAT:" or "SPATIENT:" (case ignored), fields ended by
     * ';': IPE: (required), LBRTR: laboratory FINESS, NM: name, PNM: first name, NMN: birth name,
     * SX: sex, DN: birth date yyyyMMdd (UTC, strict).
     */
    public static RaldarioPatientParsedResult parseQRCode(String qrcode) throws ResultParserException {

        String upper = qrcode.toUpperCase();
        if(!upper.startsWith("SLCPAT:") && !upper.startsWith("SPATIENT:")) {
            throw new ResultParserException("Mauvais format");
        }

        String ipe = ResultParserUtils.matchSinglePrefixedField("IPE:",qrcode,';',false);
        if(ipe == null) {
            throw new ResultParserException("L'IPE est requis");
        }

        String birthdayString = ResultParserUtils.matchSinglePrefixedField("DN:",qrcode,';',false);
        Date birthDate = null;
        if(birthdayString != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf.setLenient(false);
            try {
                birthDate = sdf.parse(birthdayString);
            }
            catch (ParseException e) {
                throw new ResultParserException(e);
            }
            if(birthdayString.length() != 8) {
                throw new ResultParserException("La date de naissance est invalide");
            }
        }

        return new RaldarioPatientParsedResult(
                ResultParserUtils.matchSinglePrefixedField("LBRTR:",qrcode,';',false),
                ipe,
                ResultParserUtils.matchSinglePrefixedField("NM:",qrcode,';',false),
                ResultParserUtils.matchSinglePrefixedField("PNM:",qrcode,';',false),
                ResultParserUtils.matchSinglePrefixedField("NMN:",qrcode,';',false),
                ResultParserUtils.matchSinglePrefixedField("SX:",qrcode,';',false),
                birthdayString, birthDate);
    }

    /**
     * The patient's barcode. Without a regex the whole value is the IPE. Otherwise the value must
     * match the regex, in which "{finess}" stands for the laboratory's nine-character FINESS; the
     * IPE is the regex's first other group, or the whole value when it has none.
     */
    public static RaldarioPatientParsedResult parseBarcode(String regex, String value) throws ResultParserException {

        if(value == null || value.isEmpty()) {
            throw new ResultParserException("L'IPE est requis");
        }
        if(regex == null) {
            return new RaldarioPatientParsedResult(null, value, null, null, null, null, null, null);
        }

        Matcher matcher;
        try {
            matcher = Pattern.compile(regex.replace("{finess}", "(?<finess>\\w{9})")).matcher(value);
        }
        catch (PatternSyntaxException e) {
            throw new ResultParserException(e);
        }
        if(!matcher.matches()) {
            throw new ResultParserException("Mauvais format");
        }

        String laboratory = regex.contains("{finess}") ? matcher.group("finess") : null;
        String ipe = value;
        for(int i = 1; i <= matcher.groupCount(); i++) {
            if(laboratory == null || matcher.start(i) != matcher.start("finess") || matcher.end(i) != matcher.end("finess")) {
                ipe = matcher.group(i);
                break;
            }
        }
        if(ipe == null || ipe.isEmpty()) {
            throw new ResultParserException("L'IPE est requis");
        }
        return new RaldarioPatientParsedResult(laboratory, ipe, null, null, null, null, null, null);
    }
}

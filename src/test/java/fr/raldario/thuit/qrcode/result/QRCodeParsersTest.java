/*
 * Runs the QR code and barcode parsers of this package on hand-written codes, checking the fields
 * read, the dates parsed, and ResultParserException for missing fields, bad dates or wrong
 * prefixes. Dates are formatted back in UTC with utc() and compared as text. Only the last test
 * uses the application context, for the INR helper and the dialog it shows when RES is missing.
 */
package fr.raldario.thuit.qrcode.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class QRCodeParsersTest {

    private static String utc(Date date, String format) {
        // Formatting in UTC keeps the result apart from the JVM's default zone; the date
        // assertions pass only if the parsers build their dates in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    @Test
    public void fieldsEndAtTheirUnescapedSeparator() {
        // The Java literal is NMR:a\;b; so the escaped semicolon stays in the value as ';' and the
        // field ends at the next plain ';'.
        assertEquals("a;b", ResultParserUtils.matchSinglePrefixedField("NMR:", "NMR:a\\;b;", ';', false));
        // With no closing separator, or with an empty value, the field is not found and null is
        // returned.
        assertNull(ResultParserUtils.matchSinglePrefixedField("NMR:", "NMR:42", ';', false));
        assertNull(ResultParserUtils.matchSinglePrefixedField("NMR:", "NMR:;", ';', false));
    }

    @Test
    public void barcodeQRCode() throws Exception {
        BarcodeQRCodeParsedResult r = BarcodeQRCodeResultParser.parseQRCode("NMR:42;LBRTR:lab;");
        assertEquals("42", r.getNmr());
        assertEquals("lab", r.getLbrtr());
        // NMR is required: with only LBRTR the parser throws.
        assertThrows(ResultParserException.class, () -> BarcodeQRCodeResultParser.parseQRCode("LBRTR:lab;"));
    }

    @Test
    public void biosynexQRCode() throws Exception {
        // The prefix is lowercase here and is still accepted.
        BiosynexQRCodeParsedResult r = BiosynexQRCodeResultParser.parseQRCode("bx:V:1/O:X1/D:20301231/L:L1/M:M1/LN:94558-4//");
        assertEquals("X1", r.getO());
        assertEquals("20301231", utc(r.getD(), "yyyyMMdd"));
        assertEquals("94558-4", r.getLn());
        // Refused in turn: month 13, a nine-digit date, no LN field, and the prefix XX.
        assertThrows(ResultParserException.class, () -> BiosynexQRCodeResultParser.parseQRCode("BX:V:1/O:X1/D:20301332/LN:1/"));
        assertThrows(ResultParserException.class, () -> BiosynexQRCodeResultParser.parseQRCode("BX:V:1/O:X1/D:203012310/LN:1/"));
        assertThrows(ResultParserException.class, () -> BiosynexQRCodeResultParser.parseQRCode("BX:V:1/O:X1/D:20301231/"));
        assertThrows(ResultParserException.class, () -> BiosynexQRCodeResultParser.parseQRCode("XX:V:1/O:X1/D:20301231/LN:1/"));
    }

    @Test
    public void collectorQRCode() throws Exception {
        assertNotNull(CollectorQRCodeResultParser.parseQRCode("ID:7;NM:Bob;CD:C1;"));
        // Without NM the code is refused.
        assertThrows(ResultParserException.class, () -> CollectorQRCodeResultParser.parseQRCode("ID:7;CD:C1;"));
    }

    @Test
    public void infPatQRCodes() throws Exception {
        String raw = "SLCINFPAT:VS:1;DRDV:20240101120000;DC:QUJD;";
        InfPatQRCodeParsedResult r = InfPatQRCodeResultParser.parseQRCode(raw);
        // The raw text is kept as given, and DRDV is read as a 14-digit date and time.
        assertEquals(raw, r.getRawValue());
        assertEquals("1", r.getVersion());
        assertEquals("20240101120000", utc(r.getDate(), "yyyyMMddHHmmss"));
        assertEquals("QUJD", r.getData());
        // DRDV that is not a date, or a missing DC, makes the parser throw.
        assertThrows(ResultParserException.class, () -> InfPatQRCodeResultParser.parseQRCode("SLCINFPAT:VS:1;DRDV:hier;DC:QUJD;"));
        assertThrows(ResultParserException.class, () -> InfPatQRCodeResultParser.parseQRCode("SLCINFPAT:VS:1;DRDV:20240101120000;"));

        InfPatDrvQRCodeParsedResult d = InfPatDrvQRCodeResultParser.parseQRCode("SLCINFPATDRV:VS:2;DRDV:20240101120000;DC:QUJD;");
        assertEquals("2", d.getVersion());
        assertEquals("QUJD", d.getData());
        // The DRV parser refuses the plain SLCINFPAT prefix, even when all fields are present.
        assertThrows(ResultParserException.class, () -> InfPatDrvQRCodeResultParser.parseQRCode("SLCINFPAT:VS:2;DRDV:20240101120000;DC:QUJD;"));
    }

    @Test
    public void patientTransferQRCode() throws Exception {
        PatTrsChfQRCodeParsedResult r = PatTrsChfQRCodeResultParser.parseQRCode("SLCPATTRSCHF:VS:1;DC:QUJD;");
        assertEquals("1", r.getVersion());
        assertEquals("QUJD", r.getData());
        // Without VS the code is refused.
        assertThrows(ResultParserException.class, () -> PatTrsChfQRCodeResultParser.parseQRCode("SLCPATTRSCHF:DC:QUJD;"));
    }

    @Test
    public void prePadQRCode() throws Exception {
        // The doubled ';' at the end is accepted.
        PrePadQRCodeParsedResult r = PrePadQRCodeResultParser.parseQRCode("SLCPREPAD:NMR:123;CLT:abc;;");
        assertEquals("123", r.getNmr());
        assertEquals("abc", r.getClt());
        assertThrows(ResultParserException.class, () -> PrePadQRCodeResultParser.parseQRCode("SLCPREPAD:CLT:abc;"));
    }

    @Test
    public void patientQRCode() throws Exception {
        // Two prefixes are accepted, SPATIENT and SLCPAT, and fields may come in any order, as PNM
        // before NM in the second code.
        RaldarioPatientParsedResult r = RaldarioPatientResultParser.parseQRCode("SPATIENT:LBRTR:750000001;IPE:123456;NM:DUPONT;PNM:Jean;SX:M;DN:19800215;");
        assertEquals("750000001", r.getLaboratory());
        assertEquals("123456", r.getIpe());
        assertEquals("DUPONT", r.getName());
        assertEquals("Jean", r.getFirstname());
        assertEquals("19800215", utc(r.getBirthDate(), "yyyyMMdd"));
        r = RaldarioPatientResultParser.parseQRCode("SLCPAT:IPE:100003;PNM:Camille;NM:LEROY;");
        assertEquals("LEROY", r.getName());
        assertEquals("Camille", r.getFirstname());
        // Refused: no IPE, month 13 in DN, and the prefix PAT.
        assertThrows(ResultParserException.class, () -> RaldarioPatientResultParser.parseQRCode("SLCPAT:NM:DUPONT;"));
        assertThrows(ResultParserException.class, () -> RaldarioPatientResultParser.parseQRCode("SLCPAT:IPE:1;DN:19801315;"));
        assertThrows(ResultParserException.class, () -> RaldarioPatientResultParser.parseQRCode("PAT:IPE:1;"));
    }

    @Test
    public void patientBarcode() throws Exception {
        // With no pattern, the whole barcode is taken as the IPE.
        assertEquals("123456", RaldarioPatientResultParser.parseBarcode(null, "123456").getIpe());
        // From 750000001123456 the {finess} part takes the first nine digits as the laboratory and
        // the group takes the remaining six as the IPE.
        RaldarioPatientParsedResult r = RaldarioPatientResultParser.parseBarcode("{finess}(\\d+)", "750000001123456");
        assertEquals("750000001", r.getLaboratory());
        assertEquals("123456", r.getIpe());
        // A pattern that does not match the barcode makes the parser throw.
        assertThrows(ResultParserException.class, () -> RaldarioPatientResultParser.parseBarcode("P(\\d+)", "X123"));
    }

    @Test
    public void coagucheckQRCode() throws Exception {
        // The text is split into CRLF lines of key:value; from RES "2,5 INR" the INR helper
        // returns "2", and D/T is read as day.month.year hours:minutes.
        HashMap<String, String> map = CoagucheckQRCode.getCoagucheckQRCodeValue("RES:2,5 INR\r\nD/T:15.03.2024 10:42\r\n");
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("2", CoagucheckQRCode.getInrFromCoagucheckQRCodeMap(map, app));
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        assertEquals("15.03.2024 10:42", sdf.format(CoagucheckQRCode.getDateFromCoagucheckQRCodeMap(map)));

        map.remove("RES");
        // With RES gone the INR is null and a dialog is shown, which is why this test needs the
        // application context.
        assertNull(CoagucheckQRCode.getInrFromCoagucheckQRCodeMap(map, app));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}

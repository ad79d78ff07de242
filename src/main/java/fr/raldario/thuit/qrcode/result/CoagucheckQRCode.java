/*
 * Turns the CRLF-separated "key:value" lines of a CoaguChek QR code into a map, then reads the INR
 * result and the measurement time from that map.
 */
package fr.raldario.thuit.qrcode.result;

import android.app.AlertDialog;
import android.content.Context;

import fr.raldario.thuit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CoagucheckQRCode {
    public static HashMap getCoagucheckQRCodeValue (String text) {
        HashMap coagucheckQRCodeMap = new HashMap();
        String[] elements = text.split("\r\n");
        for(String e: elements) {
            String[] item = e.split(":");
            if(item.length == 2) coagucheckQRCodeMap.put(item[0], item[1]);
            // A value with one colon of its own, such as an "HH:mm" time, splits into three parts
            // and is rejoined. Lines with no colon or with more than two colons are dropped, and a
            // repeated key keeps its last value.
            if(item.length == 3) coagucheckQRCodeMap.put(item[0], item[1]+":"+item[2]);
        }
        return coagucheckQRCodeMap;
    }


    public static String getInrFromCoagucheckQRCodeMap(HashMap<String,String> coagucheckQRCodeMap, Context context) {
        String inr;

        try {
            // Garde la partie du résultat avant la première virgule
            inr = coagucheckQRCodeMap.get("RES").split(",")[0];
        } catch (Exception e) {
            // If "RES" is missing, get returns null and the split throws, which lands here; the
            // user sees an error dialog and the caller receives null. For a present "RES" value of
            // "2,5", the result is "2".
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string._error);
            dialog.setMessage(R.string.coaguchek_error_patient_not_match);
            dialog.setPositiveButton(R.string.coagucheck_button_ok, null);
            dialog.show();
            return null;
        }
        return inr;
    }

    public static Date getDateFromCoagucheckQRCodeMap (HashMap<String,String> coagucheckQRCodeMap) throws ParseException {
        String dateString = coagucheckQRCodeMap.get("D/T");
        // Needs "D/T" in "dd.MM.yyyy HH:mm" form, read in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Date date = formatter.parse(dateString);
        System.out.println("Date : " + date);
        return date;
    }
}

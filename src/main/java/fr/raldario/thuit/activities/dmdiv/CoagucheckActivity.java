package fr.raldario.thuit.activities.dmdiv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.BarcodeResult;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.ScannerActivity;
import fr.raldario.thuit.qrcode.result.CoagucheckQRCode;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

/**
 * Coagucheck INR result of the record (AppointmentActivity, request 16), read from the QR code the
 * device shows: its INR and its date replace the record's result of that device, and the record
 * goes back under EXTRA_RECORD. A QR code out of the device's format is refused once; the return
 * button leaves the record unchanged.
 */
public class CoagucheckActivity extends ScannerActivity {

    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.dmdiv.CoagucheckActivity.record";

    public static final String EXTRA_DMDIV_ID = "fr.raldario.thuit.activities.dmdiv.CoagucheckActivity.dmdivId";

    /** LOINC code of the INR */
    private static final String INR_LOINC = "34714-6";
    private static final Pattern INR_FORMAT = Pattern.compile("[0-9]{1,2}(\\.[0-9]{1,2})?");

    private String mLastText;

    public static Intent newInstance(Context context, SampleRecord sampleRecord, long dmdivId) {
        final Intent intent = new Intent(context, CoagucheckActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        intent.putExtra(EXTRA_DMDIV_ID, dmdivId);
        intent.putStringArrayListExtra(EXTRA_TYPES, new ArrayList<>(Collections.singletonList("QR_CODE")));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_barcode_scanner);
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.barcode_scan_type)).setText(R.string.coagucheck_label_scan);
        findViewById(R.id.barcode_scan_required_checkbox).setVisibility(View.GONE);
        findViewById(R.id.barcode_scan_return).setOnClickListener(v -> finish());
    }

    @Override
    public void barcodeResult(BarcodeResult barcodeResult) {
        // The camera keeps reading the same code: each one is handled once.
        if (barcodeResult.getText().equals(mLastText)) {
            return;
        }
        mLastText = barcodeResult.getText();
        @SuppressWarnings("unchecked")
        final HashMap<String, String> values = CoagucheckQRCode.getCoagucheckQRCodeValue(mLastText);
        // A code without a result is refused by CoagucheckQRCode, with its own message.
        final String inr = CoagucheckQRCode.getInrFromCoagucheckQRCodeMap(values, this);
        if (inr == null) {
            return;
        }
        Date date = null;
        try {
            if (values.get("D/T") != null) {
                date = CoagucheckQRCode.getDateFromCoagucheckQRCodeMap(values);
            }
        } catch (ParseException e) {
            // refused below
        }
        if (date == null || !INR_FORMAT.matcher(inr).matches()) {
            new AlertDialog.Builder(this).setTitle(R.string._error).setMessage(R.string.coaguchek_error_patient_not_match)
                    .setPositiveButton(R.string.coagucheck_button_ok, null).show();
            return;
        }
        final long dmdivId = getIntent().getLongExtra(EXTRA_DMDIV_ID, 0L);
        final SampleRecord record = (SampleRecord) getIntent().getSerializableExtra(EXTRA_RECORD);
        record.getAppointment().getDmdivResultList().removeIf(result -> Long.valueOf(dmdivId).equals(result.getDmdivId()));
        final DmdivResultBeans result = new DmdivResultBeans();
        result.setDmdivId(dmdivId);
        result.setDmdivAnalysisCode(INR_LOINC);
        result.setResultValue1(inr);
        result.setResultType1(1);
        result.setResultDate(date);
        // the record's INR analysis, which SampleRecordSync reads back when it sends the result
        for (AnalysisBeans analysis : record.getAppointment().getAnalysisList()) {
            final BiologyAnalysisBeans bio = analysis.getAnalysis() != null ? analysis.getAnalysis()
                    : new BiologyAnalysisDaoImpl(this).findByServerPK(mEnvironment, analysis.getAnalysisPK());
            if (bio != null && INR_LOINC.equals(bio.getLoincCode())) {
                result.setAnalysisId(bio.getServerId());
            }
        }
        record.getAppointment().getDmdivResultList().add(result);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD, record));
        finish();
    }
}

package fr.raldario.thuit.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

/**
 * The clinic step: finishes and hands over the sample record (AppointmentActivity, request 6). It
 * shows the sample's date and fasting state, takes one sample barcode per type of the laboratory's
 * parameters through BarcodeScannerActivity, then validates the record: it is saved finished in
 * the waiting section, which SampleRecordWaitingQueue sends, and returned under EXTRA_RECORD. Back
 * returns the record with its barcodes.
 */
public class ClinicActivity extends ThuitActivity {

    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.ClinicActivity.record";

    private static final List<String> FORMATS = Arrays.asList("CODE_128", "CODE_39", "ITF", "EAN_13", "QR_CODE");

    private SampleRecord mSampleRecord;
    private LinearLayout mBarcodes;

    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        final Intent intent = new Intent(context, ClinicActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic);
        final Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mSampleRecord = (SampleRecord) bundle.getSerializable(EXTRA_RECORD);

        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        final CatalogBeans fasting = appointment.getFoodConsumptionId() == null ? null
                : new CatalogDaoImpl(this).findByPK(mEnvironment, appointment.getFoodConsumptionId().toString());
        ((TextView) findViewById(R.id.clinic_sample)).setText(getString(R.string.clinic_label_sample,
                appointment.getDateSample() == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(appointment.getDateSample()),
                fasting == null ? "" : fasting.getLabel()));
        mBarcodes = findViewById(R.id.clinic_barcodes);
        initBarcodes();
        // A finished record is only shown.
        findViewById(R.id.clinic_validate).setEnabled(!appointment.isOver());
        findViewById(R.id.clinic_validate).setOnClickListener(v -> validate());
    }

    /**
     * One row per barcode type: its number, "not required", or still to scan; a tap scans it.
     */
    private void initBarcodes() {
        mBarcodes.removeAllViews();
        for (final BarCodeParamBeans param : mEnvironment.getParams().getBarCodeParamList()) {
            final BarCodeBeans barCode = mSampleRecord.getBarCode(param);
            final TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, mBarcodes, false);
            row.setText(param.getLabel() + " : " + (barCode == null ? getString(R.string.clinic_label_barcode_missing)
                    : barCode.getNumber() != null ? barCode.getNumber() : getString(R.string.clinic_label_barcode_not_required)));
            row.setEnabled(!mSampleRecord.getAppointment().isOver());
            row.setOnClickListener(v -> startActivityForResult(BarcodeScannerActivity.newInstance(this, mSampleRecord, param, true, FORMATS), 1));
            mBarcodes.addView(row);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(BarcodeScannerActivity.EXTRA_RECORD);
            initBarcodes();
        }
    }

    /**
     * Every barcode type needs its barcode, or its "not required" mark, before the record is
     * validated and sent.
     */
    private void validate() {
        for (BarCodeParamBeans param : mEnvironment.getParams().getBarCodeParamList()) {
            if (mSampleRecord.getBarCode(param) == null) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.clinic_error_barcode_missing, param.getLabel()))
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }
        }
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        appointment.setDateValidation(new Date());
        appointment.setSection(AppointmentBeans.Section.WAITING_SAMPLE);
        appointment.setOver(true);
        // The queue finds it there when AppointmentActivity is left, and sends it once the
        // sampler's waiting time has passed since its validation.
        new AppointmentDaoImpl(this).save(mEnvironment, appointment);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD, mSampleRecord));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }
}

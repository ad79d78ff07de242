package fr.raldario.thuit.activities.sample;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.ArrayList;
import java.util.Arrays;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.sql.TubeDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.ScannerActivity;
import fr.raldario.thuit.activities.adapter.TubeAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.dao.sql.BarCodeDaoImpl;

/**
 * Scans the barcodes of the tubes the record's analyses need, in one tube form: each new barcode
 * labels the first tube still without one; a tap on a tube clears its barcode, to scan it again.
 * The record goes back under the subclass's key once every tube is labelled, or on back.
 * Subclasses set their layout, mBarcodeView and mList before onCreate.
 */
public abstract class TubeScanActivity extends ScannerActivity {

    private static final ArrayList<String> FORMATS = new ArrayList<>(Arrays.asList("CODE_128", "CODE_39", "ITF", "EAN_13"));

    protected RecyclerView mList;
    private SampleRecord mSampleRecord;
    private TubeAdapter mAdapter;

    /**
     * @return the form of the tubes scanned: -336 standard, -337 Greiner
     */
    protected abstract long getFormId();

    protected abstract String getRecordKey();

    static Intent newInstance(Context context, Class<? extends TubeScanActivity> type, String key, SampleRecord sampleRecord) {
        final Intent intent = new Intent(context, type);
        intent.putExtra(key, sampleRecord);
        intent.putStringArrayListExtra(EXTRA_TYPES, FORMATS);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mSampleRecord = (SampleRecord) bundle.getSerializable(getRecordKey());

        mAdapter = new TubeAdapter(this, mEnvironment,
                new TubeDaoImpl(this).findSamples(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), getFormId()), mSampleRecord);
        mAdapter.setSelectedListener(new SelectedListener() {
            @Override
            public void onSelectedItem(Context context, Environment environment, View v, int position) {
                mSampleRecord.getAppointment().getBarcodeList().remove(mAdapter.getBarCode(mAdapter.getItem(position)));
                mAdapter.setSampleRecord(mSampleRecord);
            }

            @Override
            public boolean onLongPressItem(Context context, Environment environment, View v, int position) {
                return false;
            }
        });
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.setAdapter(mAdapter);
    }

    @Override
    public void barcodeResult(BarcodeResult barcodeResult) {
        if (reading) {
            return;
        }
        final String number = barcodeResult.getText();
        // The camera reads the tube just labelled again and again: a number already in the record
        // is passed over.
        for (BarCodeBeans barCode : mSampleRecord.getAppointment().getBarcodeList()) {
            if (number.equals(barCode.getNumber())) {
                return;
            }
        }
        final TubeBeans tube = nextTube();
        if (tube == null) {
            return;
        }
        if (new BarCodeDaoImpl(this).count(mEnvironment, number, tube.getServerPK()) >= 1) {
            // Scanning stops while the refusal shows, else the same label would raise it again.
            reading = true;
            mBarcodeView.pause();
            new AlertDialog.Builder(this).setMessage(getString(R.string.barcode_error_code_already_use, number))
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> {
                        reading = false;
                        mBarcodeView.resume();
                    }).show();
            return;
        }
        final BarCodeBeans barCode = new BarCodeBeans();
        barCode.setTypePK(tube.getServerPK());
        barCode.setNumber(number);
        barCode.setBrokenGlassExecuteId(CatalogDao.NO);
        mSampleRecord.getAppointment().getBarcodeList().add(barCode);
        mAdapter.setSampleRecord(mSampleRecord);
        if (nextTube() == null) {
            onBackPressed();
        }
    }

    /**
     * @return the first tube listed without a barcode, or null
     */
    private TubeBeans nextTube() {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (mAdapter.getBarCode(mAdapter.getItem(i)) == null) {
                return mAdapter.getItem(i);
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(getRecordKey(), mSampleRecord));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(getRecordKey(), mSampleRecord);
    }
}

/*
 * Standard form of the tube scan: binds this screen's layout, then lets the base class load the
 * tubes of form -336.
 */
package fr.raldario.thuit.activities.sample;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fr.raldario.thuit.databinding.ActivityTubeScanStandardBinding;
import fr.raldario.thuit.record.SampleRecord;

/**
 * Scans the record's standard tubes (AppointmentActivity, request 18).
 */
public class TubeScanStandardActivity extends TubeScanActivity {

    /**
     * Key for the record both on the way in and on the way back, also given to the base class by
     * getRecordKey.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.sample.TubeScanStandardActivity.record";

    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        return newInstance(context, TubeScanStandardActivity.class, EXTRA_RECORD, sampleRecord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be set before super.onCreate, which calls setLayoutManager and setAdapter
        // on mList, so this order is required.
        final ActivityTubeScanStandardBinding binding = ActivityTubeScanStandardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        mBarcodeView = binding.tubeScanner;
        mList = binding.tubeListScan;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected long getFormId() {
        // Passed by the base class to findSamples to choose which tubes are listed.
        return -336L;
    }

    @Override
    protected String getRecordKey() {
        return EXTRA_RECORD;
    }
}

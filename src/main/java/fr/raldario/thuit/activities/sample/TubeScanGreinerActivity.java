/*
 * Greiner form of the tube scan: binds this screen's layout, then lets the base class load the
 * tubes of form -337.
 */
package fr.raldario.thuit.activities.sample;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fr.raldario.thuit.databinding.ActivityTubeScanGreinerBinding;
import fr.raldario.thuit.record.SampleRecord;

/**
 * Scans the record's Greiner tubes (AppointmentActivity, request 17).
 */
public class TubeScanGreinerActivity extends TubeScanActivity {

    /**
     * Key for the record both on the way in and on the way back, also given to the base class by
     * getRecordKey.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.sample.TubeScanGreinerActivity.record";

    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        return newInstance(context, TubeScanGreinerActivity.class, EXTRA_RECORD, sampleRecord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be set before super.onCreate, which calls setLayoutManager and setAdapter
        // on mList.
        final ActivityTubeScanGreinerBinding binding = ActivityTubeScanGreinerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        mBarcodeView = binding.tubeScanner;
        mList = binding.tubeListScan;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected long getFormId() {
        // Passed by the base class to findSamples to choose which tubes are listed.
        return -337L;
    }

    @Override
    protected String getRecordKey() {
        return EXTRA_RECORD;
    }
}

package fr.raldario.thuit.activities.sample;

import android.content.Context;
import android.content.Intent;

import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;

/**
 * Scans the record's Greiner tubes (AppointmentActivity, request 17).
 * Minimal for now: back returns the record it was given, unchanged, under EXTRA_RECORD.
 */
public class TubeScanGreinerActivity extends ThuitActivity {

    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.sample.TubeScanGreinerActivity.record";

    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        final Intent intent = new Intent(context, TubeScanGreinerActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        return intent;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD, getIntent().getSerializableExtra(EXTRA_RECORD)));
        super.onBackPressed();
    }
}

package fr.raldario.thuit.activities.dmdiv;

import android.content.Context;
import android.content.Intent;

import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;

/**
 * Coagucheck INR result of the record (AppointmentActivity, request 16).
 * Minimal for now: back returns the record it was given, unchanged, under EXTRA_RECORD.
 */
public class CoagucheckActivity extends ThuitActivity {

    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.dmdiv.CoagucheckActivity.record";

    public static final String EXTRA_DMDIV_ID = "fr.raldario.thuit.activities.dmdiv.CoagucheckActivity.dmdivId";

    public static Intent newInstance(Context context, SampleRecord sampleRecord, long dmdivId) {
        final Intent intent = new Intent(context, CoagucheckActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        intent.putExtra(EXTRA_DMDIV_ID, dmdivId);
        return intent;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD, getIntent().getSerializableExtra(EXTRA_RECORD)));
        super.onBackPressed();
    }
}

package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;

import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;

/**
 * The record's attachments (AppointmentActivity, request 11).
 * Minimal for now: back returns the record it was given, unchanged, under EXTRA_RECORD.
 */
public class AttachmentsActivity extends ThuitActivity {

    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.AttachmentsActivity.record";

    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        final Intent intent = new Intent(context, AttachmentsActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        return intent;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD, getIntent().getSerializableExtra(EXTRA_RECORD)));
        super.onBackPressed();
    }
}

package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AppointmentRenewableAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;

/**
 * The record's other prescriptions (AppointmentActivity, request 26): a tap shows one full screen,
 * a long press removes it, the button adds one through PrescriptionActivity. Back returns the
 * record under EXTRA_RECORD.
 */
public class OtherPrescriptionActivity extends ThuitActivity {

    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.OtherPrescriptionActivity.record";

    private SampleRecord mSampleRecord;
    private AppointmentRenewableAdapter mAdapter;

    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        final Intent intent = new Intent(context, OtherPrescriptionActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_prescription);
        mSampleRecord = (SampleRecord) (savedInstanceState != null ? savedInstanceState : getIntent().getExtras()).getSerializable(EXTRA_RECORD);
        mAdapter = new AppointmentRenewableAdapter(this, mEnvironment);
        mAdapter.setPrescriptions(mSampleRecord.getAppointment().getOtherPrescriptions());
        mAdapter.setSelectedListener(new SelectedListener() {
            @Override
            public void onSelectedItem(Context context, Environment environment, View v, int position) {
                final EnclosureBeans enclosure = mSampleRecord.getAppointment().getOtherPrescriptions().get(position).getEnclosure();
                if (enclosure != null && enclosure.getLink() != null) {
                    startActivity(ImageFullScreenActivity.newInstance(context, new File(getFilesDir(), enclosure.getLink()).getAbsolutePath()));
                }
            }

            @Override
            public boolean onLongPressItem(Context context, Environment environment, View v, int position) {
                mSampleRecord.getAppointment().getOtherPrescriptions().remove(position);
                mAdapter.notifyDataSetChanged();
                return true;
            }
        });
        final RecyclerView list = findViewById(R.id.other_prescription_list);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        list.setAdapter(mAdapter);
        findViewById(R.id.other_prescription_add).setOnClickListener(v ->
                startActivityForResult(PrescriptionActivity.newInstance(this, mSampleRecord, null, false), 1));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(PrescriptionActivity.EXTRA_RECORD);
            mAdapter.setPrescriptions(mSampleRecord.getAppointment().getOtherPrescriptions());
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD, mSampleRecord));
        super.onBackPressed();
    }
}

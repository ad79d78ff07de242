/*
 * Edits the SampleRecord in place and hands it back in onBackPressed. onCreate restores the record
 * and the last tapped row either from saved state or from the intent, then loads the document
 * types listed in the environment's parameters. A tap stores the row index and starts
 * CameraActivity with request 1. On its result, addAttachment closes the old attachment of that
 * type, adds the new one and starts its upload, and showAttachments then rebuilds every row.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.List;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.sync.FileSync;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.ThuitCatalogDaoImpl;

/**
 * The record's attachments (AppointmentActivity, request 11): one row per document type the
 * laboratory asks for, with the record's photo of that type, else the patient's last document.
 * A tap photographs a new one with CameraActivity: it becomes the record's attachment of that type,
 * the one before it is closed, and its file is sent with FileSync. A long press shows the file.
 * Back returns the record under EXTRA_RECORD.
 */
public class AttachmentsActivity extends ThuitActivity {

    /**
     * Used as the key for the intent extra, for the saved state and for the result returned to the
     * caller.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.AttachmentsActivity.record";
    /**
     * Only found in the saved state. On a first launch the intent lacks it, so getInt gives 0.
     */
    private static final String EXTRA_TYPE = "fr.raldario.thuit.activities.AttachmentsActivity.type";

    private SampleRecord mSampleRecord;
    private List<CatalogBeans> mDocumentTypes;
    /**
     * Index into mDocumentTypes of the last tapped row. It is saved so that a camera result
     * arriving after recreation still goes to the right type.
     */
    private int mDocumentType;
    private LinearLayout mList;

    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        final Intent intent = new Intent(context, AttachmentsActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both bundles use the same keys, so one read path serves both the first launch and
        // recreation.
        final Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mSampleRecord = (SampleRecord) state.getSerializable(EXTRA_RECORD);
        mDocumentType = state.getInt(EXTRA_TYPE);
        // The document types are not saved; they are read from the catalogue again on each
        // creation.
        mDocumentTypes = new ThuitCatalogDaoImpl(this).findPatientAttachmentDocumentType(mEnvironment,
                mEnvironment.getParams().getAppointmentDocumentTypeIdList());
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(mList);
        setContentView(scroll);
        showAttachments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
        outState.putInt(EXTRA_TYPE, mDocumentType);
    }

    private void showAttachments() {
        mList.removeAllViews();
        // Converts 96 dp to pixels. For example, at density 2 this gives 192 px rows with 192 / 8
        // = 24 px of padding.
        final int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mDocumentTypes.size(); i++) {
            final int position = i;
            final FactBeans fact = attachment(mDocumentTypes.get(i));
            // The file is null when there is no fact, no enclosure or no link. A link is a bare
            // name resolved against getFilesDir(), where CameraActivity writes its photos.
            final File file = fact == null || fact.getEnclosure() == null || fact.getEnclosure().getLink() == null ? null
                    : new File(getFilesDir(), fact.getEnclosure().getLink());
            final TextView row = new TextView(this);
            row.setText(mDocumentTypes.get(i).getLabel());
            row.setMinHeight(size);
            row.setPadding(size / 8, size / 8, size / 8, size / 8);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of the width and height. decodeFile returns
            // null for a missing or unreadable file, and the row is then shown without a
            // thumbnail.
            options.inSampleSize = 4;
            final Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap != null) {
                final Drawable thumbnail = new BitmapDrawable(getResources(), bitmap);
                // Bounds are required because setCompoundDrawables draws using the drawable's own
                // bounds.
                thumbnail.setBounds(0, 0, size, size);
                row.setCompoundDrawables(thumbnail, null, null, null);
                row.setCompoundDrawablePadding(size / 8);
            }
            row.setOnClickListener(v -> {
                // Each row captures its own position, so onActivityResult knows which type was
                // photographed.
                mDocumentType = position;
                // Request code 1 is the one checked in onActivityResult.
                startActivityForResult(CameraActivity.newInstance(this, mEnvironment), 1);
            });
            row.setOnLongClickListener(v -> {
                if (file != null) {
                    startActivity(ImageFullScreenActivity.newInstance(this, file.getAbsolutePath()));
                }
                // When there is no file, returning false leaves the long press unconsumed.
                return file != null;
            });
            mList.addView(row);
        }
    }

    /**
     * @return the record's open attachment of that type, else the patient's last document of it
     */
    private FactBeans attachment(CatalogBeans pDocumentType) {
        // The first open attachment of that type wins. An attachment with dateO set counts as
        // closed.
        for (AppointmentAttachmentBeans attachment : mSampleRecord.getAppointment().getAttachmentList()) {
            if (pDocumentType.getServerPK().equals(attachment.getFact().getDocumentTypePk()) && attachment.getFact().getDateO() == null) {
                return attachment.getFact();
            }
        }
        // Falls back to the patient's stored documents, and the result may be null.
        return new FactDaoImpl(this).findLastDocument(mEnvironment, pDocumentType.getServerPK(), mSampleRecord.getAppointment().getPatient());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores a cancelled camera.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            addAttachment(data.getStringExtra(CameraActivity.EXTRA_FILENAME), mDocumentTypes.get(mDocumentType));
            // Rebuilds every row so that the new thumbnail shows.
            showAttachments();
        }
    }

    private void addAttachment(String pFileName, CatalogBeans pDocumentType) {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        final PatientBeans patient = appointment.getPatient();
        // Closes every open attachment of this type, so afterwards only the new one is open and
        // attachment() returns it.
        for (AppointmentAttachmentBeans attachment : appointment.getAttachmentList()) {
            if (pDocumentType.getServerPK().equals(attachment.getFact().getDocumentTypePk()) && attachment.getFact().getDateO() == null) {
                attachment.getFact().setDateO(new Date());
            }
        }
        // The new fact is tied to the patient by server and local ids and to the appointment as
        // its father. sync false marks it as not yet synchronised.
        final FactBeans fact = new FactBeans();
        fact.setDateFait(new Date());
        fact.setDocumentTypePk(pDocumentType.getServerPK());
        fact.setLibel(pDocumentType.getLabel());
        fact.setAuthorPk(mEnvironment.getUser().getServerPK());
        fact.setEntityPk(patient.getServerPK());
        fact.setEntityInternalPk(patient.getId());
        fact.setEntityType(patient.getEntityType());
        fact.setFatherId(appointment.getServerPK());
        fact.setFatherInternalId(appointment.getId());
        fact.setSync(false);
        final EnclosureBeans enclosure = new EnclosureBeans();
        // Stores the bare file name, which showAttachments resolves against getFilesDir().
        enclosure.setLink(pFileName);
        enclosure.setOriginalFileName(pFileName);
        enclosure.setUploaded(false);
        fact.setEnclosure(enclosure);
        final AppointmentAttachmentBeans attachment = new AppointmentAttachmentBeans();
        attachment.setAppointment(appointment);
        attachment.setFact(fact);
        appointment.getAttachmentList().add(attachment);
        // Hands the enclosure to FileSync to send the file.
        new FileSync(this, mEnvironment).execute(enclosure);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives the record
        // with its new attachments.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD, mSampleRecord));
        super.onBackPressed();
    }
}

/*
 * Lets the user tick and untick biology analyses in a list, and records each choice in the
 * appointment of a SampleRecord. A tap goes through selectedListener to add or remove. Adding may
 * first open a comment dialog, then either a manual result dialog or the QR scanner; the scanner's
 * answer comes back to onActivityResult under request code 4 and the camera's under code 2. The
 * record is changed in place and handed to the hosting AnalysisPagerActivity after changes.
 * Subclasses supply the list adapter through getAdapter, which is first called only after the
 * record has been restored.
 */
package fr.raldario.thuit.activities.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.CameraActivity;
import fr.raldario.thuit.activities.ImageFullScreenActivity;
import fr.raldario.thuit.activities.analysis.adapter.BioAnalysisAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitFragment;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.sync.FileSync;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class AnalysisFragment extends ThuitFragment {
    /**
     * Key under which the record is read from the fragment arguments and written to the saved
     * state.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.analysis.AnalysisFragment.record";

    /**
     * Filled once in onCreateView; the rest of the class calls getAdapter() instead, so that
     * method must keep returning the adapter attached to the list.
     */
    private BioAnalysisAdapter mAdapter;

    protected View mView;
    /**
     * Changed in place by add, remove and the dialogs. AnalysisPagerActivity also overwrites it
     * directly when its tab is selected.
     */
    protected SampleRecord mSampleRecord;
    /**
     * Kept so that a camera result arriving in onActivityResult can reach the open result dialog;
     * each requestDmdivResult call replaces it.
     */
    private AnalysisDmdivResultDialog mResultAnalysisDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved state wins over the arguments, so edits made before a recreation are not lost.
        mView = inflater.inflate(R.layout.fragment_analysis_list, container, false);
        Bundle bundle = getArguments();
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }
        mSampleRecord = (SampleRecord) bundle.get(EXTRA_RECORD);
        // Must follow the record assignment: subclasses build their adapter from mSampleRecord.
        mAdapter = getAdapter();
        RecyclerView recyclerView = mView.findViewById(R.id.analysis_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(mAdapter));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setSelectedListener(selectedListener);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns false when the analysis is refused, so the caller neither refreshes the row nor
     * pushes the record. Otherwise it appends a new AnalysisBeans and starts the input flow that
     * matches the analysis.
     */
    private boolean add(BiologyAnalysisBeans bio, int position) {
        AppointmentBeans appointment = mSampleRecord.getAppointment();

        // Refused when the appointment's pre-request is the deferred-result one and the analysis
        // expects a result through one of the four deferred PAD/Biosynex input modes.
        if (CatalogDao.PRE_REQUEST_DEFERRED_RESULT.equals(appointment.getPreRequestId())
                && !CatalogDao.NO_RESULT.equals(bio.getResultId())
                && (bio.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_PAD)
                || bio.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_PAD_PHOTO)
                || bio.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX)
                || bio.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX_PHOTO))) {
            return false;
        }
        AnalysisBeans analysis = new AnalysisBeans();
        analysis.setAnalysis(bio);
        analysis.setAnalysisPK(bio.getServerPK());
        analysis.setAppointment(appointment);
        // The analysis is added before any dialog answers. Cancelling the result dialog, or
        // returning from the scanner without a result, takes it out again through remove.
        appointment.getAnalysisList().add(analysis);

        // A value choice needing a comment is asked only once per analysis: it is marked answered
        // as soon as the dialog is shown, not when it closes.
        if (bio.getValueChoice() != null && !mSampleRecord.isAnalysisAnswered(bio)) {
            commentAnalysis(bio, position);
            mSampleRecord.addAnalysisAnswered(bio);
        }
        else if (!CatalogDao.NO_RESULT.equals(bio.getResultId())
                && (CatalogDao.INPUT_MODE_DIRECT_MANUAL.equals(bio.getInputModeResultId())
                || CatalogDao.INPUT_MODE_DIRECT_MANUAL_PHOTO.equals(bio.getInputModeResultId()))) {
            requestDmdivResult(bio, position);
        } else {
            scanTrod(bio);
        }

        Logger.log(LogLevel.DEBUG, getContext(), mEnvironment, "Analysis added " + analysis.getAnalysis().getCode(), getClass(), "add");
        return true;
    }

    /**
     * The OK and Cancel buttons both continue to the same result step. OK also saves a non-empty
     * comment on the matching analysis.
     */
    private void commentAnalysis(final BiologyAnalysisBeans bio, final int position) {
        final AnalysisCommentDialog dialog = new AnalysisCommentDialog(getActivity(), bio);
        dialog.setTitle(bio.getLabel());

        dialog.setPositiveButton(android.R.string.ok, (d, which) -> {
            for (AnalysisBeans analysis : mSampleRecord.getAppointment().getAnalysisList()) {
                if (analysis.getAnalysisPK().equals(bio.getServerPK())) {
                    // An empty input leaves any earlier comment unchanged.
                    if (!dialog.getInput().getText().toString().isEmpty()) {
                        analysis.setComment(dialog.getInput().getText().toString());
                    }
                    break;
                }
            }
            ((AnalysisPagerActivity) getActivity()).setSampleRecord(mSampleRecord);
            getAdapter().notifyItemChanged(position);
            if (!CatalogDao.NO_RESULT.equals(bio.getResultId())
                    && (CatalogDao.INPUT_MODE_DIRECT_MANUAL.equals(bio.getInputModeResultId())
                    || CatalogDao.INPUT_MODE_DIRECT_MANUAL_PHOTO.equals(bio.getInputModeResultId()))) {
                requestDmdivResult(bio, position);
            } else {
                scanTrod(bio);
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, (d, which) -> {
            d.cancel();
            if (!CatalogDao.NO_RESULT.equals(bio.getResultId())
                    && (CatalogDao.INPUT_MODE_DIRECT_MANUAL.equals(bio.getInputModeResultId())
                    || CatalogDao.INPUT_MODE_DIRECT_MANUAL_PHOTO.equals(bio.getInputModeResultId()))) {
                requestDmdivResult(bio, position);
            } else {
                scanTrod(bio);
            }
        });
        dialog.show();
    }

    /**
     * A deferred PAD or Biosynex rapid test is identified by its kit's QR code: the scanner
     * (request 4) checks it and writes it into the record's result.
     */
    private void scanTrod(BiologyAnalysisBeans bio) {
        Long mode = bio.getInputModeResultId();
        // Analyses whose result id is NO_RESULT, or whose input mode is not deferred, start
        // nothing here. They stay added without a result.
        if (!CatalogDao.NO_RESULT.equals(bio.getResultId()) && (CatalogDao.INPUT_MODE_DEFFERED_PAD.equals(mode)
                || CatalogDao.INPUT_MODE_DEFFERED_PAD_PHOTO.equals(mode) || CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX.equals(mode)
                || CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX_PHOTO.equals(mode))) {
            startActivityForResult(AnalysisScannerActivity.newInstance(getActivity(), mSampleRecord, bio,
                    Collections.singletonList(BarcodeFormat.QR_CODE.name())), 4);
        }
    }

    /**
     * Collects a manual result. OK writes it into the record's DmdivResultBeans for this analysis,
     * creating it on first entry. Cancel removes the analysis again.
     */
    private void requestDmdivResult(final BiologyAnalysisBeans bio, final int position) {
        mResultAnalysisDialog = new AnalysisDmdivResultDialog(getActivity(), AnalysisFragment.this,
                getContext(), mEnvironment, bio, null);
        mResultAnalysisDialog.setTitle(R.string.analysis_dialog_title_result);

        mResultAnalysisDialog.setPositiveButton(android.R.string.ok, (d, which) -> {
            // An existing result for the analysis is reused and overwritten, so entering a result
            // twice keeps one entry.
            DmdivResultBeans dmdivResultBeans = mSampleRecord.getDmdivResult(bio);
            if (dmdivResultBeans == null) {
                dmdivResultBeans = new DmdivResultBeans();
                mSampleRecord.getAppointment().getDmdivResultList().add(dmdivResultBeans);
                dmdivResultBeans.setDmdivId(CatalogDao.DMDIV_TROD_DIVERS);
                dmdivResultBeans.setDmdivAnalysisCode(bio.getLoincCode());
                dmdivResultBeans.setAppointmentOid(mSampleRecord.getAppointment().getUuid());
                dmdivResultBeans.setAnalysisId(bio.getServerId());
            }
            // The result date is reset on every OK, even when no value type matches below.
            dmdivResultBeans.setResultDate(new Date());
            // Only two result kinds store a value: a COVID result id with type 1 set to 10, or a
            // numeric result with type 1 set to 1. Any other result id leaves the value fields
            // untouched.
            if (CatalogDao.RESULT_COVID.equals(bio.getResultId())) {
                dmdivResultBeans.setResultValue1(mResultAnalysisDialog.getCovidResultId().toString());
                dmdivResultBeans.setResultType1(10);
            } else if (CatalogDao.RESULT_NUM.equals(bio.getResultId())) {
                dmdivResultBeans.setResultValue1(mResultAnalysisDialog.getNumResult());
                dmdivResultBeans.setResultType1(1);
            }

            // A photo taken through the camera (request code 2) is attached, and FileSync is
            // started on it at once.
            if (mResultAnalysisDialog.getNewEnclosure() != null) {
                dmdivResultBeans.setEnclosure(mResultAnalysisDialog.getNewEnclosure());
                FileSync fileSync = new FileSync(getActivity(), mEnvironment);
                fileSync.execute(dmdivResultBeans.getEnclosure());

                Logger.log(LogLevel.DEBUG, getActivity(), mEnvironment, "New enclosure", getClass(), "requestResult");
            }
        });
        mResultAnalysisDialog.setNegativeButton(android.R.string.cancel,
                    (d, which) -> {
                        // Only undone if canBeRemove allows it; otherwise the analysis stays in
                        // the record without a result.
                        remove(bio, mSampleRecord.getAnalysis(bio));
                        getAdapter().notifyItemChanged(position);
                        ((AnalysisPagerActivity) getActivity()).setSampleRecord(mSampleRecord);
                    });
        mResultAnalysisDialog.setListener(mAnalysisDmdivResultDialogListener);
        mResultAnalysisDialog.show();
    }

    /**
     * Returns false and changes nothing when SampleRecord.canBeRemove refuses. Otherwise it drops
     * the answered mark, the analysis and any stored result for it.
     */
    public boolean remove(BiologyAnalysisBeans bio, AnalysisBeans analysis) {
        if (mSampleRecord.canBeRemove(getContext(), analysis, mEnvironment)) {
            mSampleRecord.removeAnalysisAnswered(bio);
            mSampleRecord.getAppointment().getAnalysisList().remove(analysis);
            DmdivResultBeans dmdivResult = mSampleRecord.getDmdivResult(bio);
            if (dmdivResult != null) {
                mSampleRecord.getAppointment().getDmdivResultList().remove(dmdivResult);
            }

            Logger.log(LogLevel.DEBUG, getContext(), mEnvironment, "Analysis deleted " + analysis.getAnalysis().getCode(), getClass(), "remove");
            return true;
        }
        return false;
    }

    /**
     * A tap toggles the analysis: add when the record has none for it, remove otherwise. A long
     * press opens the analysis details.
     */
    private SelectedListener selectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(final Context context, final Environment environment, final View view, final int position) {
            final BiologyAnalysisBeans bio = getAdapter().getItem(position);

            AnalysisBeans analysis = mSampleRecord.getAnalysis(bio);
            boolean changed;
            if (analysis == null) {
                changed = add(bio, position);
            } else {
                changed = remove(bio, analysis);
            }
            // The row and the host's record are only refreshed when add or remove actually changed
            // something.
            if (changed) {
                getAdapter().notifyItemChanged(position);
                ((AnalysisPagerActivity) getActivity()).setSampleRecord(mSampleRecord);
            }
        }

        @Override
        public boolean onLongPressItem(Context context, Environment environment, View view, int position) {
            final BiologyAnalysisBeans bio = getAdapter().getItem(position);

            context.startActivity(AnalysisDetailActivity.newInstance(context, mEnvironment, bio));
            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2: photo returned by the camera activity
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && mResultAnalysisDialog != null) {
            String link = data.getStringExtra(CameraActivity.EXTRA_FILENAME);
            EnclosureBeans enclosureBeans = new EnclosureBeans();
            enclosureBeans.setLink(link);
            enclosureBeans.setOriginalFileName(link);
            enclosureBeans.setUploaded(false);
            enclosureBeans.setDateO(null);
            enclosureBeans.setSync(false);

            // The result dialog that launched the camera is the one held in the field; after a
            // recreation there is none and the photo is dropped.
            mResultAnalysisDialog.setNewEnclosure(enclosureBeans);
        } else if (requestCode == 4 && data != null) {
            // The scanner worked on a copy of the record: only its result for this analysis is
            // taken. Without a kit the analysis is removed, as on the result dialog's Cancel.
            final BiologyAnalysisBeans bio = (BiologyAnalysisBeans) data.getSerializableExtra(AnalysisScannerActivity.EXTRA_ANALYSIS);
            // The result list is edited directly, so the change lands in the appointment that
            // mSampleRecord holds.
            final List<DmdivResultBeans> results = mSampleRecord.getAppointment().getDmdivResultList();
            if (resultCode == Activity.RESULT_OK) {
                // The result matching this analysis is read from the scanner's returned record. An
                // existing result is then swapped for it rather than duplicated.
                final DmdivResultBeans kit = ((SampleRecord) data.getSerializableExtra(AnalysisScannerActivity.EXTRA_RECORD)).getDmdivResult(bio);
                results.remove(mSampleRecord.getDmdivResult(bio));
                results.add(kit);
            } else {
                remove(bio, mSampleRecord.getAnalysis(bio));
            }
            // The whole list is refreshed because the row position is not known here.
            getAdapter().notifyDataSetChanged();
            ((AnalysisPagerActivity) getActivity()).setSampleRecord(mSampleRecord);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView in place of the arguments.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Opens the file passed by the result dialog in a full-screen image view; a null file is
     * ignored.
     */
    private AnalysisDmdivResultDialogListener mAnalysisDmdivResultDialogListener = file -> {
        if (file != null) {
            startActivity(ImageFullScreenActivity.newInstance(getContext(), file.getAbsolutePath()));
        }
    };

    /**
     * Called repeatedly; it must return the same instance each time, the one attached in
     * onCreateView, or row updates go to an adapter that is not shown.
     */
    protected abstract BioAnalysisAdapter getAdapter();
}

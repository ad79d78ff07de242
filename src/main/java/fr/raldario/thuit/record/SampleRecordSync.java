/*
 * Pushes one appointment record to the server from a background task and reports the outcome
 * through an optional SampleRecordCallback and through broadcasts limited to this app. The
 * appointment is broadcast when doIt starts and again when the run ends: on success the broadcast
 * carries the stored result, and on failure it carries the record's own appointment. HTTP status
 * errors are rethrown as DaoException, and onFailExecute then stores the appointment in an error
 * state. A ResourceAccessException handled by onResourceAccessException is only logged and
 * reported, and the stored appointment is left unchanged. Device and app version details are
 * written onto the appointment before the remote save.
 */
package fr.raldario.thuit.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.exception.HttpStatusCodeResponseException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.AppointmentPrescriptionBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.PrescriptionDaoImpl;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Runs one appointment's upload on the background task: local save, remote patient, attachments,
 * remote appointment (whose prescriptions and documents are then kept locally), then a local update
 * of the final status. A non-null result means the remote save went through.
 */
public class SampleRecordSync extends PadAsyncTask<Void, Void, AppointmentBeans> {

    /**
     * Tag for the Android Log calls in doIt and onFailExecute.
     */
    private static final String TAG = "fr.raldario";

    /**
     * Record whose appointment is synced; the success and failure paths read their log ids and
     * fallback broadcast from it.
     */
    private SampleRecord mSampleRecord;
    /**
     * Null when the three-argument constructor is used; every use is guarded by a null check.
     */
    private SampleRecordCallback mCallback;

    public SampleRecordSync(Context pContext, Environment pEnvironment, SampleRecord pSampleRecord) {
        super(pContext, pEnvironment);

        mSampleRecord = pSampleRecord;
    }

    public SampleRecordSync(Context pContext, Environment pEnvironment, SampleRecord pSampleRecord, SampleRecordCallback pCallback) {
        this(pContext, pEnvironment, pSampleRecord);

        mCallback = pCallback;
    }

    /**
     * Returns null without doing any work when no context is left; otherwise it returns whatever
     * the final local update gives back. The local saves come first, so the patient and
     * appointment are already stored on the device if a later remote step throws.
     */
    @Override
    protected AppointmentBeans doIt(Void... pVoids) throws DaoException, LoginException, UpdateException, ResetException {
        // Sent before the context check; when there is no context, sendBroadcast sends nothing, so
        // this broadcast only goes out when a context is still available.
        sendBroadcast(mSampleRecord.getAppointment());

        if (getContext() == null) {
            return null;
        }
        AppointmentBeans lAppointmentBeans = mSampleRecord.getAppointment();

        try {
            // The patient is saved first, and the appointment is then saved with the patient
            // returned by that save; the returned appointment replaces the local variable from
            // here on.
            lAppointmentBeans.setPatient(new PatientDaoImpl(getContext())
                    .save(getEnvironment(), lAppointmentBeans.getPatient()));

            lAppointmentBeans = new AppointmentDaoImpl(getContext())
                    .save(getEnvironment(), lAppointmentBeans);

            Log.i(TAG, "Tentative de synchro pour le dossier du patient " +
                    lAppointmentBeans.getPatient().getExternalPk() + " ("
                    + lAppointmentBeans.getId() + ")");
            Logger.log(LogLevel.INFO, getContext(), getEnvironment(),
                    "Tentative de synchro pour le dossier du patient " +
                            lAppointmentBeans.getPatient().getExternalPk() + " ("
                            + lAppointmentBeans.getId() + ")",
                    getClass(), "doIt");

            // A patient with an external key goes through saveByExternalPK; one without goes
            // through the plain remote save. Either way, the server's copy replaces the patient on
            // the appointment sent below.
            if (lAppointmentBeans.getPatient().getExternalPk() != null) {
                lAppointmentBeans.setPatient(new fr.raldario.slc_med_core.dao.rest.PatientDaoImpl(getContext())
                        .saveByExternalPK(getEnvironment(), lAppointmentBeans.getPatient()));
            } else {
                lAppointmentBeans.setPatient(new fr.raldario.slc_med_core.dao.rest.PatientDaoImpl(getContext())
                        .save(getEnvironment(), lAppointmentBeans.getPatient()));
            }
            // These loops iterate the record's own appointment, which the local save returns.
            // Each enclosure is replaced by the upload result, so a later pass sees it as uploaded
            // and skips it.
            for (AppointmentPrescriptionBeans lAppointmentPrescriptionBeans : mSampleRecord.getAppointment().getPrescriptionList()) {
                // Prescription documents are uploaded only when they have a local link and are not
                // yet flagged as uploaded.
                if (lAppointmentPrescriptionBeans.getPrescription().getEnclosure().getLink() != null &&
                        !lAppointmentPrescriptionBeans.getPrescription().getEnclosure().isUploaded()) {

                    EnclosureBeans lEnclosureBeans = new EnclosureDaoImpl(getContext())
                            .upload(getEnvironment(), lAppointmentPrescriptionBeans.getPrescription().getEnclosure());
                    lAppointmentPrescriptionBeans.getPrescription().setEnclosure(lEnclosureBeans);
                }
            }
            for (PrescriptionBeans lPrescriptionBeans : mSampleRecord.getAppointment().getOtherPrescriptions()) {
                if (lPrescriptionBeans.getEnclosure().getLink() != null && !lPrescriptionBeans.getEnclosure().isUploaded()) {
                    lPrescriptionBeans.setEnclosure(new EnclosureDaoImpl(getContext())
                            .upload(getEnvironment(), lPrescriptionBeans.getEnclosure()));
                }
            }
            for (AppointmentAttachmentBeans lAppointmentAttachmentBeans : mSampleRecord.getAppointment().getAttachmentList()) {
                // Attachments have no link check, and their enclosure is read without a null
                // check, so each attachment's fact must carry an enclosure.
                if (!lAppointmentAttachmentBeans.getFact().getEnclosure().isUploaded()) {
                    lAppointmentAttachmentBeans.getFact().setEnclosure(new EnclosureDaoImpl(getContext())
                            .upload(getEnvironment(), lAppointmentAttachmentBeans.getFact().getEnclosure()));
                }
            }
            for (DmdivResultBeans lDmdivResultBeans : mSampleRecord.getAppointment().getDmdivResultList()) {
                // DMDIV results may have no enclosure at all; those are skipped, as are ones
                // without a link or already uploaded.
                if (lDmdivResultBeans.getEnclosure() != null &&
                        lDmdivResultBeans.getEnclosure().getLink() != null && !lDmdivResultBeans.getEnclosure().isUploaded()) {
                    lDmdivResultBeans.setEnclosure(new EnclosureDaoImpl(getContext())
                            .upload(getEnvironment(), lDmdivResultBeans.getEnclosure()));
                }
            }

            // 1- Numéro de série du téléphone
            lAppointmentBeans.setSerialPhone(getSerialNumber());

            // 2- Récuperation de la version et du type du smartphone
            String lSmartphoneVersion = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
            // Without a server id, the device and app details fill the creation fields; with one,
            // they fill the modification fields. The text reads as "<manufacturer> <model>#Android
            // <release> (<display version>)".
            if (lAppointmentBeans.getServerId() == null) {
                lAppointmentBeans.setSmartphoneVersionCreate(lSmartphoneVersion + "#Android " + android.os.Build.VERSION.RELEASE + " (" + Environment.VERSION_DISPLAY + ")");
                lAppointmentBeans.setWsVersionCreate(Environment.API_VERSION);
            } else {
                lAppointmentBeans.setSmartphoneVersionModify(lSmartphoneVersion + "#Android " + android.os.Build.VERSION.RELEASE + " (" + Environment.VERSION_DISPLAY + ")");
                lAppointmentBeans.setWsVersionModify(Environment.API_VERSION);
            }
            // The remote save's result replaces the appointment, so the status logic and the local
            // update below work on the server's version.
            lAppointmentBeans = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(getContext())
                    .save(getEnvironment(), lAppointmentBeans);
            // The prescriptions and documents sent are kept as the server saved them, so that the
            // patient's next records on this device find them.
            for (AppointmentPrescriptionBeans lAppointmentPrescriptionBeans : lAppointmentBeans.getPrescriptionList()) {
                new PrescriptionDaoImpl(getContext()).save(getEnvironment(), lAppointmentPrescriptionBeans.getPrescription());
            }
            for (AppointmentAttachmentBeans lAppointmentAttachmentBeans : lAppointmentBeans.getAttachmentList()) {
                new FactDaoImpl(getContext()).save(getEnvironment(), lAppointmentAttachmentBeans.getFact());
            }

            // Si le dossier est terminé, on le marque comme synchronisé
            if (lAppointmentBeans.isOver()) {
                // Only a finished appointment is marked SYNCHRONIZED; an unfinished one gets a
                // null status in the else branch.
                lAppointmentBeans.setStatus(AppointmentBeans.Status.SYNCHRONIZED);

                // Si le prélèvement doit être imprimé alors on donne un feu vert à l'impression
                if (lAppointmentBeans.getSection().equals(AppointmentBeans.Section.SAMPLE)) {
                    // For a SAMPLE section, the first DMDIV result whose analysis (looked up
                    // locally by server key) has sendSidepId equal to CatalogDao.YES makes the
                    // record PRINTABLE and ends the loop. When none matches, the print status is
                    // left as it was.
                    for (DmdivResultBeans dmdivResult : lAppointmentBeans.getDmdivResultList()) {
                        BiologyAnalysisBeans lBiologyAnalysisBeans = new BiologyAnalysisDaoImpl(getContext()).findByServerPK(getEnvironment(), dmdivResult.getAnalysisId().toString());
                        if (lBiologyAnalysisBeans != null && lBiologyAnalysisBeans.getSendSidepId().equals(CatalogDao.YES)) {
                            lAppointmentBeans.setPrintStatus(AppointmentBeans.PrintStatus.PRINTABLE);
                            break;
                        }
                    }
                }
            } else {
                lAppointmentBeans.setStatus(null);
            }

            // Any earlier error message is cleared once the remote save has gone through. The
            // local update's return value becomes the task result, and onSuccessExecute only
            // reports it when it is non-null.
            lAppointmentBeans.setErrorMessage(null);
            return new AppointmentDaoImpl(getContext()).update(getEnvironment(), lAppointmentBeans);
        } catch (HttpStatusCodeException e) {
            // Every status fails the record, so onFailExecute flags it and the caller's fail
            // callback runs; a status other than 400 or 500 is logged first.
            if (e.getStatusCode() != HttpStatus.BAD_REQUEST &&
                    e.getStatusCode() != HttpStatus.INTERNAL_SERVER_ERROR) {
                Logger.log(LogLevel.WARNING, getContext(), getEnvironment(),
                        "Synchro échoué pour le dossier du patient " +
                                lAppointmentBeans.getPatient().getExternalPk() + " ("
                                + lAppointmentBeans.getId() + ")"
                                + " / " + e.getMessage(),
                        getClass(), "doIt");
            }
            // The HTTP exception is kept as the cause, which onFailExecute reads to store the
            // server's error message.
            throw new DaoException(e);
        }
    }

    /**
     * Permet de retourner le numéro de série
     *
     * @return le numéro de série du téléphone
     */
    @SuppressLint("HardwareIds")
    public String getSerialNumber() {
        // From API level Q onward, the Android ID from Settings.Secure is used. Earlier levels use
        // the telephony device id and fall back to the Android ID when it is null. A non-null
        // context is needed, which doIt has already checked before calling this.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return Secure.getString(getContext().getContentResolver(), Secure.ANDROID_ID);
        } else {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getDeviceId() != null) {
                return tm.getDeviceId();
            } else {
                return Secure.getString(getContext().getContentResolver(), Secure.ANDROID_ID);
            }
        }
    }

    /**
     * The callback receives the record as it was given to this task, before the broadcast and the
     * log. The broadcast carries pResult, the appointment returned by the final local update.
     */
    @Override
    protected void onSuccessExecute(AppointmentBeans pResult) {
        // A null result means no context was available. Nothing is reported in that case.
        if (pResult != null) {
            if (mCallback != null) {
                mCallback.success(mSampleRecord);
            }

            sendBroadcast(pResult);
            Logger.log(LogLevel.INFO, getContext(), getEnvironment(),
                    "Synchro réussi pour le dossier du patient " +
                            mSampleRecord.getAppointment().getPatient().getExternalPk() + " ("
                            + mSampleRecord.getAppointment().getId() + ")",
                    getClass(), "doIt");
        }
    }

    /**
     * Unlike onFailExecute, nothing is changed or stored here: the callback's fail runs first,
     * then the appointment is broadcast as the record holds it.
     */
    @Override
    protected void onResourceAccessException(ResourceAccessException pResourceAccessException) {
        Logger.log(LogLevel.WARNING, getContext(), getEnvironment(),
                "Synchro échoué pour le dossier du patient " +
                        mSampleRecord.getAppointment().getPatient().getExternalPk() + " ("
                        + mSampleRecord.getAppointment().getId() + ")"
                        + " / " + pResourceAccessException.getMessage(),
                getClass(), "doIt");
        if (mCallback != null) {
            mCallback.fail(pResourceAccessException);
        }
        AppointmentBeans lAppointmentBeans = mSampleRecord.getAppointment();
        sendBroadcast(lAppointmentBeans);
    }

    @Override
    protected void onFailExecute(Exception pException) {
        // The base handling runs first. The appointment is then put in the ERROR state and marked
        // as no longer over. It is reported to Crashlytics with its text form as a custom key and
        // stored locally.
        super.onFailExecute(pException);

        AppointmentBeans lAppointmentBeans = mSampleRecord.getAppointment();
        Logger.log(LogLevel.ERROR, getContext(), getEnvironment(),
                "Synchro échoué pour le dossier du patient " +
                        mSampleRecord.getAppointment().getPatient().getExternalPk() + " ("
                        + mSampleRecord.getAppointment().getId() + ")"
                        + " / " + pException.getMessage(),
                getClass(), "doIt");
        try {
            lAppointmentBeans.setStatus(AppointmentBeans.Status.ERROR);
            // While this flag stays set, SampleRecordsSync skips the record in its batch runs.
            lAppointmentBeans.setError(true);
            // When the cause holds the server's error body, that message is stored. Otherwise (no
            // body, or one that is not JSON) the exception's own message is stored.
            if (pException.getCause() instanceof HttpStatusCodeResponseException
                    && ((HttpStatusCodeResponseException) pException.getCause()).getErrorResponse() != null) {
                lAppointmentBeans.setErrorMessage(((HttpStatusCodeResponseException) pException.getCause()).getErrorResponse().getMessage());
            } else {
                lAppointmentBeans.setErrorMessage(pException.getMessage());
            }
            lAppointmentBeans.setOver(false);

            // On envoi la notification
            FirebaseCrashlytics lFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
            // The custom key is set before recordException so that it is attached to this report.
            lFirebaseCrashlytics.setCustomKey("appointment", lAppointmentBeans.toString());
            lFirebaseCrashlytics.recordException(pException);

            new AppointmentDaoImpl(getContext())
                    .update(getEnvironment(), lAppointmentBeans);

            sendBroadcast(lAppointmentBeans);

        } catch (DaoException pDaoException) {
            // A failed local update ends up here and skips the broadcast, but the caller's
            // callback below is still told of the original failure.
            Log.wtf(TAG, pDaoException);
        }

        if (mCallback != null) {
            mCallback.fail(pException);
        }
    }

    /**
     * Action of every broadcast sent by sendBroadcast; receivers filter on it.
     */
    public static final String ACTION_SYNCHRONIZE = "fr.raldario.thuit.record.RecordSync.Synchronize";

    /**
     * Extra key under which the appointment travels in the broadcast.
     */
    public static final String NOTIFICATION_APPOINTMENT = "fr.raldario.thuit.record.RecordSync.Appointment";
    /**
     * Extra key for the result code, which is always Activity.RESULT_OK, even on failure
     * broadcasts; receivers must read the appointment's own status to tell outcomes apart.
     */
    public static final String NOTIFICATION_RESULT = "result";

    /**
     * Diffuse une notification contenant le dossier
     *
     * @param pAppointmentBeans le dossier à diffuser
     */
    public void sendBroadcast(AppointmentBeans pAppointmentBeans) {
        // setPackage limits delivery to receivers inside this app. With no context, the intent is
        // built but never sent.
        Intent lIntent = new Intent(ACTION_SYNCHRONIZE);
        lIntent.putExtra(NOTIFICATION_RESULT, Activity.RESULT_OK);
        lIntent.putExtra(NOTIFICATION_APPOINTMENT, pAppointmentBeans);
        if (getContext() != null) {
            lIntent.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(lIntent);
        }
    }
}

/*
 * Delays the sync of appointments in the WAITING_SAMPLE section through WorkManager until a
 * per-sampler waiting time after their validation date. updateQueue lists those appointments for
 * the current sampler and office and enqueues one delayed job per appointment, named by its id.
 * When a job runs, the worker reloads the appointment. If the queue flag is on and the appointment
 * is still waiting, the worker moves it to SAMPLE, marks it over, stores it and starts a
 * SampleRecordSync, and a successful sync then starts a batch run over the records not yet synced.
 * The singleton's running flag is read only when a job runs, not when one is enqueued.
 */
package fr.raldario.thuit.record;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.web.client.ResourceAccessException;

/**
 * Classe en charge de la file d'attente de modification des prélèvements
 */
public class SampleRecordWaitingQueue {

    /**
     * Préfixe de l'id du job
     */
    public static final String TAG = "job_waiting_queue_";

    /**
     * Clé de l'id du dossier
     */
    private static final String DATA_APPOINTMENT_ID = "appointmentId";

    /**
     * Instance unique de cette classe
     */
    private static final SampleRecordWaitingQueue instance = new SampleRecordWaitingQueue();

    /**
     * True si la file d'attente tourne, false sinon
     */
    private boolean running = true;

    /**
     * @return singleton SampleRecordWaitingQueue
     */
    public static SampleRecordWaitingQueue getInstance() {
        return instance;
    }

    /**
     * Démarre la file d'attente de synchronisation
     */
    public void startQueue() {
        // Only affects jobs that run from now on; jobs already in WorkManager read the flag when
        // they run.
        this.running = true;
    }

    /**
     * Stop la file d'attente de synchronisation
     */
    public void stopQueue() {
        // Stopping does not cancel queued jobs. Each job that runs while the queue is stopped
        // returns success without touching its appointment, so that job is not run again. The flag
        // lives only in memory and is true again after the process restarts.
        this.running = false;
    }


    /**
     * Mets à jour dossiers en attende de synchronisation
     *
     * @param environment
     */
    public void updateQueue(Context pContext, Environment environment) {
        // With no sampler there is nothing to look up, and add() needs the sampler to read its
        // waiting time.
        SamplerBeans sampler = environment.getSampler();
        if (sampler == null) {
            return;
        }

        // Without an office, null is passed as the office key to the lookup.
        String officePK = null;
        if (environment.getOffice() != null) {
            officePK = environment.getOffice().getServerPK();
        }

        // Recupération de tous les dossiers à attendre mis à jour
        AppointmentDaoImpl.AppointmentFilter lFilter = new AppointmentDaoImpl.AppointmentFilter();
        // Only appointments still in WAITING_SAMPLE are queued; one already moved to SAMPLE is not
        // rescheduled.
        lFilter.sections.add(AppointmentBeans.Section.WAITING_SAMPLE);
        List<AppointmentBeans> lAppointments = new AppointmentDaoImpl(pContext)
                .findBySampler(environment, sampler.getServerPK(), officePK, lFilter);

        // Ajout des worker à la queue
        if (lAppointments.size() > 0) {
            // Every appointment goes through add(), which applies the waiting time under its
            // unique name.
            for (int i = 0; i < lAppointments.size() - 1; i++) {
                add(pContext, environment, lAppointments.get(i));
            }
            add(pContext, environment, lAppointments.get(lAppointments.size() - 1));
        }
    }

    /**
     * Ajoute une modification de prélèvement à la file d'attente
     *
     * @param pContext
     * @param pEnvironment
     * @param pAppointment
     */
    private void add(Context pContext, Environment pEnvironment,
                     AppointmentBeans pAppointment) {

        // The sampler's waiting time is in minutes, since it goes through DateUtils.addMinute;
        // null counts as no wait.
        Integer lDelay = pEnvironment.getSampler().getSendPadWaitingTime();
        if (lDelay == null) {
            lDelay = 0;
        }

        // Calcul du délai
        long waitingTime = Math.max(DateUtils.addMinute(pAppointment.getDateValidation(), lDelay).getTime() - System.currentTimeMillis(), 0);

        // Ajoute le job à la queue
        Data lAppointmentData = new Data.Builder()
                .putInt(DATA_APPOINTMENT_ID, pAppointment.getId())
                .build();
        // Delay example: an appointment validated at 10:00 with a 15-minute wait and enqueued at
        // 10:05 gives 10 minutes, or 600000 ms. A validation already past its wait gives 0 through
        // the Math.max clamp, so the job may run right away. Constraints.NONE puts no network or
        // charging condition on the job.
        OneTimeWorkRequest lWorkRequest = new OneTimeWorkRequest.Builder(SampleRecordWaitingQueueWorker.class)
                .setInitialDelay(waitingTime, TimeUnit.MILLISECONDS)
                .setInputData(lAppointmentData)
                .setConstraints(Constraints.NONE)
                .build();

        // Because of the unique name per appointment and REPLACE, calling updateQueue again swaps
        // any pending job for the same appointment for one with a freshly computed delay, rather
        // than adding a second.
        WorkManager.getInstance(pContext)
                .enqueueUniqueWork(TAG + pAppointment.getId(), ExistingWorkPolicy.REPLACE, lWorkRequest);
    }

    /**
     * @return True si la file d'attente tourne, false sinon
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Worker s'occupant d'exécuter les modifications des dossiers
     */
    public static class SampleRecordWaitingQueueWorker extends Worker {

        public SampleRecordWaitingQueueWorker(@NonNull Context pContext, @NonNull WorkerParameters pParameters) {
            super(pContext, pParameters);
        }

        /**
         * Does work only when the application is a ThuitApplication with an environment; otherwise
         * it returns success. Exceptions are swallowed (a ResourceAccessException silently, any
         * other is sent to Crashlytics), and the job still reports success, so WorkManager does
         * not retry it.
         */
        @NonNull
        @Override
        public Result doWork() {
            if (getApplicationContext() instanceof ThuitApplication) {
                Environment lEnvironment = ((ThuitApplication) getApplicationContext()).getEnvironment();
                if (lEnvironment != null) {
                    Logger.log(LogLevel.DEBUG, getApplicationContext(), lEnvironment,
                            "Purge executée",
                            getClass(), "doWork");
                    try {
                        return handleAction(lEnvironment);
                    } catch (ResourceAccessException pException) {
                        // ignore
                    } catch (Exception pException) {
                        FirebaseCrashlytics.getInstance().recordException(pException);
                    }
                }
            }
            return Result.success();
        }


        /**
         * Passe le dossier en attente en prélèvement puis lance sa synchronisation.
         */
        private Result handleAction(Environment pEnvironment) {
            // 0 is the default for a missing key and fails the job; an appointment stored with id
            // 0 would end here too.
            final int appointmentId = getInputData().getInt(DATA_APPOINTMENT_ID, 0);
            if (appointmentId == 0) {
                return Result.failure();
            }
            Logger.log(LogLevel.DEBUG, getApplicationContext(), pEnvironment,
                    "SampleRecordWaitingQueueWorker executée pour " + appointmentId,
                    getClass(), "doWork");

            final AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(getApplicationContext());
            final AppointmentBeans appointment;

            // The appointment is reloaded from the database rather than taken from the job data,
            // so changes made during the delay are seen.
            appointment = appointmentDao.find(pEnvironment, Integer.toString(appointmentId));
            // Both checks end the job as a success with no change: either the queue is stopped, or
            // the appointment has left WAITING_SAMPLE.
            if (!SampleRecordWaitingQueue.getInstance().isRunning()) {
                return Result.success();
            }
            if (!AppointmentBeans.Section.WAITING_SAMPLE.equals(appointment.getSection())) {
                return Result.success();
            }

            // The appointment is stored as a finished sample before the sync, so the record built
            // from it carries this section and over flag. SampleRecordSync's status and print
            // checks test both of them.
            appointment.setSection(AppointmentBeans.Section.SAMPLE);
            appointment.setOver(true);
            appointmentDao.save(pEnvironment, appointment);

            final SampleRecord sampleRecord = new SampleRecordFactory(getApplicationContext(), pEnvironment)
                    .withAppointment(appointment)
                    .build();
            Logger.log(LogLevel.INFO, getApplicationContext(), pEnvironment,
                    "Tentative de synchro après validation pour le dossier du patient " +
                            appointment.getPatient().getExternalPk(),
                    getClass(), "finishWaitingTime");
            // On success, SampleRecordsSync is started on the same environment to push the other
            // records not yet synced. A failure is only logged here; SampleRecordSync stores the
            // error state itself.
            new SampleRecordSync(getApplicationContext(), pEnvironment, sampleRecord, new SampleRecordCallback() {
                @Override
                public void success(SampleRecord pRecord) {
                    Logger.log(LogLevel.INFO, getApplicationContext(), pEnvironment,
                            "Synchro après validation réussi pour le dossier du patient " +
                                    appointment.getPatient().getExternalPk(),
                            getClass(), "finishWaitingTime");
                    SampleRecordsSync lSampleRecordsSync = new SampleRecordsSync(getApplicationContext());
                    lSampleRecordsSync.synchronizeRecords(pEnvironment);
                }

                @Override
                public void fail(Exception pException) {
                    Logger.log(LogLevel.ERROR, getApplicationContext(), pEnvironment,
                            "Synchro après validation échoué pour le dossier du patient " +
                                    appointment.getPatient().getExternalPk()
                                    + " / " + pException.getMessage(),
                            getClass(), "finishWaitingTime");
                }
            }).execute();
            // The job reports success once the sync has been started, whatever the sync's outcome.
            return Result.success();
        }
    }

}

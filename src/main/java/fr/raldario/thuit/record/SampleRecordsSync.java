/*
 * Sends every appointment that the local database reports as not synced, one at a time.
 * synchronizeRecords reads the list once and starts the first SampleRecordSync. A single callback,
 * shared by all the syncs, takes the next appointment from the same iterator on success or on
 * failure, so each sync starts only after the previous one has reported. Appointments flagged in
 * error are not sent; they count as a failure, which moves straight on to the next one.
 */
package fr.raldario.thuit.record;

import android.content.Context;

import androidx.annotation.Nullable;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SampleRecordsSync {

    /**
     * A weak reference, so that the caller's context is not kept alive by pending syncs; the
     * application context is used once it is gone.
     */
    private WeakReference<Context> mContextWeakReference;
    private Context mApplicationContext;

    public SampleRecordsSync(Context pContext) {
        mContextWeakReference = new WeakReference<>(pContext);
        mApplicationContext = pContext.getApplicationContext();
    }

    private Context getContext() {
        return mContextWeakReference.get() != null ? mContextWeakReference.get() : mApplicationContext;
    }


    public void synchronizeRecords(Environment pEnvironment) {
        // When the lookup fails, the list stays null and the method does nothing.
        List<AppointmentBeans> lAppointments = null;
        try {
            lAppointments = new AppointmentDaoImpl(getContext())
                    .findNotSync(pEnvironment);
        } catch (DaoException pDaoException) {
            // cannot find
        }
        if (lAppointments != null && !lAppointments.isEmpty()) {
            final AtomicInteger success = new AtomicInteger(0);
            // Both callback methods share this iterator, and after the first item only they
            // advance it, which keeps the syncs in sequence.
            final Iterator<AppointmentBeans> it = lAppointments.iterator();
            SampleRecordCallback lCallback = new SampleRecordCallback() {
                @Override
                public void success(SampleRecord pSampleRecord) {
                    Logger.log(LogLevel.INFO, getContext(), pEnvironment,
                            "Synchro réussi pour le dossier du patient " +
                                    pSampleRecord.getAppointment().getPatient().getExternalPk(),
                            getClass(), "save");
                    success.incrementAndGet();
                    if (it.hasNext()) {
                        AppointmentBeans lAppointmentBeans = it.next();
                        // Appointments after the first are reloaded by PK before sending, so state
                        // stored since the list was read is used, such as an error flag; the first
                        // one is sent as listed.
                        lAppointmentBeans = new AppointmentDaoImpl(getContext())
                                .find(pEnvironment, lAppointmentBeans.getPK());
                        SampleRecordFactory lSampleRecordFactory = new SampleRecordFactory(getContext(), pEnvironment);
                        lSampleRecordFactory.withAppointment(lAppointmentBeans);
                        synchronizeRecord(pEnvironment, lSampleRecordFactory.build(), this);
                    }
                }

                @Override
                public void fail(@Nullable Exception pException) {
                    if (pException != null) {
                        Logger.log(LogLevel.INFO, getContext(), pEnvironment,
                                "Synchro échoué " + pException.getMessage(),
                                getClass(), "save");
                    }
                    // A failure also moves on to the next appointment, so one bad record does not
                    // stop the rest of the batch.
                    if (it.hasNext()) {
                        AppointmentBeans lAppointmentBeans = it.next();
                        lAppointmentBeans = new AppointmentDaoImpl(getContext())
                                .find(pEnvironment, lAppointmentBeans.getPK());
                        SampleRecordFactory lSampleRecordFactory = new SampleRecordFactory(getContext(), pEnvironment);
                        lSampleRecordFactory.withAppointment(lAppointmentBeans);
                        synchronizeRecord(pEnvironment, lSampleRecordFactory.build(), this);
                    }
                }
            };
            if (it.hasNext()) {
                AppointmentBeans lAppointmentBeans = it.next();
                final SampleRecordFactory lSampleRecordFactory = new SampleRecordFactory(getContext(), pEnvironment);
                lSampleRecordFactory.withAppointment(lAppointmentBeans);
                synchronizeRecord(pEnvironment, lSampleRecordFactory.build(), lCallback);
            }
        }
    }

    /**
     * Synchronise un record
     *
     * @param pSampleRecord
     */
    private void synchronizeRecord(Environment pEnvironment, SampleRecord pSampleRecord, SampleRecordCallback pCallback) {
        // An appointment already flagged as error is not sent. fail(null) is called directly,
        // which advances the chain without logging because the exception is null.
        if (!pSampleRecord.getAppointment().isError()) {
            SampleRecordSync sync = new SampleRecordSync(getContext(), pEnvironment, pSampleRecord, pCallback);
            sync.execute();
        } else {
            pCallback.fail(null);
        }
    }

}

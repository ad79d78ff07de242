/*
 * Keeps prescriptions in the prescription table, mapping server_pk and patient_pk through
 * putColumns. It also reads back a patient's rows in _id order and filters them in Java to those
 * that are still usable.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractSqlDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

/**
 * The patients' prescriptions, kept locally.
 */
public class PrescriptionDaoImpl extends AbstractSqlDao<PrescriptionBeans> {

    public PrescriptionDaoImpl(Context pContext) {
        super(pContext, "prescription", PrescriptionBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, PrescriptionBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("patient_pk", pBean.getPatientPK());
    }

    /**
     * @return the patient's prescriptions that can still be used: some of their uses are left and
     * their end date, if any, has not passed
     */
    public List<PrescriptionBeans> findRenewableByPatient(Environment pEnvironment, String pPatientServerPK) throws DaoException {
        // Taken once, so every prescription in the loop is judged against the same instant.
        Date now = new Date();
        List<PrescriptionBeans> renewables = new ArrayList<>();
        for (PrescriptionBeans prescription : query("WHERE patient_pk = ? ORDER BY _id", pPatientServerPK)) {
            // A row is kept when uses remain and its end date is null or not before now. For
            // example, count 2 of number 3 with an end date tomorrow is kept, count 3 of 3 is
            // dropped, and an end date equal to now is still kept.
            if (prescription.getMultipleAppointmentCount() < prescription.getMultipleNumber()
                    && (prescription.getEndDate() == null || !prescription.getEndDate().before(now))) {
                renewables.add(prescription);
            }
        }
        return renewables;
    }
}

/*
 * Keeps patients' documents in the fact table and finds a patient's latest document of a given
 * type. The columns written by putColumns are exactly what findLastDocument filters on
 * (document_type_pk, entity_pk) and sorts on (date_fait).
 */
package fr.raldario.core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;

/**
 * The patients' documents, kept locally.
 */
public class FactDaoImpl extends AbstractSqlDao<FactBeans> {

    public FactDaoImpl(Context pContext) {
        super(pContext, "fact", FactBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, FactBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("document_type_pk", pBean.getDocumentTypePk());
        pValues.put("entity_pk", pBean.getEntityPk());
        // Stored as epoch milliseconds so that ORDER BY date_fait sorts by time; a missing date
        // becomes NULL, which SQLite sorts before any number, so such rows come last under DESC.
        pValues.put("date_fait", pBean.getDateFait() != null ? pBean.getDateFait().getTime() : null);
    }

    /**
     * @return the patient's latest document of that type, or null
     */
    public FactBeans findLastDocument(Environment pEnvironment, String pDocumentTypePK, PatientBeans pPatient) throws DaoException {
        // A patient with no server PK gives null at once, so the query never runs with a null
        // entity_pk argument.
        if (pPatient.getServerPK() == null) {
            return null;
        }
        return first(query("WHERE document_type_pk = ? AND entity_pk = ? ORDER BY date_fait DESC LIMIT 1",
                pDocumentTypePK, pPatient.getServerPK()));
    }
}

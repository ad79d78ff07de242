/*
 * Maps patient beans onto the "patient" table through the shared SQL DAO base class, writing the
 * server and external keys as columns and exposing the bean's local id to that base class. The one
 * lookup here works by external key and keeps only the most recently inserted row for it.
 */
package fr.raldario.slc_med_core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractSqlDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;

/**
 * The patients kept locally, for use without the server.
 */
public class PatientDaoImpl extends AbstractSqlDao<PatientBeans> {

    public PatientDaoImpl(Context pContext) {
        // Binds the DAO to the "patient" table and to PatientBeans as the row type.
        super(pContext, "patient", PatientBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, PatientBeans pBean) {
        // Only these two keys are written as columns by this DAO.
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("external_pk", pBean.getExternalPk());
    }

    /**
     * This override and setId give the base class access to the bean's local id.
     */
    @Override
    protected int getId(PatientBeans pBean) {
        return pBean.getId();
    }

    @Override
    protected void setId(PatientBeans pBean, int pId) {
        pBean.setId(pId);
    }

    /**
     * @return the latest stored patient of that IPE, or null
     */
    public PatientBeans findByExternalPK(Environment pEnvironment, String pExternalPK) throws DaoException {
        // Several rows can share an external key; with ORDER BY _id DESC and LIMIT 1, the one with
        // the highest _id wins, which is the last one inserted.
        return first(query("WHERE external_pk = ? ORDER BY _id DESC LIMIT 1", pExternalPK));
    }
}

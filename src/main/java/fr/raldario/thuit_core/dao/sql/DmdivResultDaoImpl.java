package fr.raldario.thuit_core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractSqlDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

/**
 * The device results of the stored appointments; AppointmentDaoImpl writes them with their appointment.
 */
public class DmdivResultDaoImpl extends AbstractSqlDao<DmdivResultBeans> {

    public DmdivResultDaoImpl(Context pContext) {
        super(pContext, "dmdiv_result", DmdivResultBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, DmdivResultBeans pBean) {
        pValues.put("dmdiv_id", pBean.getDmdivId());
        pValues.put("product_external_pk", pBean.getProductExternalPk());
    }

    /**
     * @return the stored result of that device and product (a rapid test kit), or null when the kit is unused
     */
    public DmdivResultBeans find(Environment pEnvironment, Long pDmdivId, String pProductExternalPk) throws DaoException {
        return first(query("WHERE dmdiv_id = ? AND product_external_pk = ? LIMIT 1", String.valueOf(pDmdivId), pProductExternalPk));
    }
}

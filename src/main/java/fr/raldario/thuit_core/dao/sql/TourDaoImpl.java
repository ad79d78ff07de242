/*
 * Keeps tours in the tour table through the base DAO. Its putColumns hook writes the server_pk
 * column.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import fr.raldario.core.dao.sql.AbstractSqlDao;
import fr.raldario.thuit_core.beans.TourBeans;

/**
 * The tours kept locally, as the server last gave them.
 */
public class TourDaoImpl extends AbstractSqlDao<TourBeans> {

    public TourDaoImpl(Context pContext) {
        super(pContext, "tour", TourBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, TourBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
    }
}

/*
 * Keeps countries in the land table with their server PK and default flag as columns, and lists
 * them in _id order or picks the default one.
 */
package fr.raldario.core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import fr.raldario.core.beans.LandBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The countries, kept locally.
 */
public class LandDaoImpl extends AbstractSqlDao<LandBeans> {

    public LandDaoImpl(Context pContext) {
        super(pContext, "land", LandBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, LandBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("is_default", pBean.isByDefault());
    }

    public List<LandBeans> find(Environment pEnvironment) throws DaoException {
        return query("ORDER BY _id");
    }

    /**
     * @return the default country, else the first one
     */
    public LandBeans findDefault(Environment pEnvironment) throws DaoException {
        // The boolean flag is stored as 1 or 0. Rows (_id 1, is_default 0) and (_id 2, is_default
        // 1) give row 2; with no row flagged, row 1 comes first.
        return first(query("ORDER BY is_default DESC, _id LIMIT 1"));
    }
}

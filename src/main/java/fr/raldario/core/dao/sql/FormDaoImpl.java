/*
 * Keeps the server's forms in the form table with only the server PK as a column beside the JSON,
 * and reads one back by that PK.
 */
package fr.raldario.core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The server's forms, with their fields, kept locally.
 */
public class FormDaoImpl extends AbstractSqlDao<FormBeans> {

    public FormDaoImpl(Context pContext) {
        super(pContext, "form", FormBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, FormBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
    }

    public FormBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        // server_pk is UNIQUE in the form table, so at most one row can match.
        return first(query("WHERE server_pk = ?", pServerPK));
    }
}

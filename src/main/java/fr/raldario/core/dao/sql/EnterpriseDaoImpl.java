/*
 * Stores establishments in the enterprise table, writing server PK, entity type and sub type as
 * columns beside the JSON. findByServerPK maps the stored JSON to whichever EnterpriseBeans
 * subclass the caller passes.
 */
package fr.raldario.core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The establishments, of every kind, kept locally; each is read back as the class asked for.
 */
public class EnterpriseDaoImpl extends AbstractSqlDao<EnterpriseBeans> {

    public EnterpriseDaoImpl(Context pContext) {
        super(pContext, "enterprise", EnterpriseBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, EnterpriseBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("entity_type", pBean.getEntityType());
        pValues.put("sub_type", pBean.getSubType());
    }

    public <T extends EnterpriseBeans> T findByServerPK(Environment pEnvironment, String pServerPK, Class<T> pClass) throws DaoException {
        // pClass decides the class the JSON is read into; server_pk is UNIQUE in this table, so at
        // most one row can match.
        return first(select(pClass, "SELECT _id, json FROM enterprise WHERE server_pk = ?", pServerPK));
    }
}

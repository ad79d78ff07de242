package fr.raldario.core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The server's catalog entries, kept locally.
 */
public class CatalogDaoImpl extends AbstractSqlDao<CatalogBeans> {

    public CatalogDaoImpl(Context pContext) {
        super(pContext, "catalog", CatalogBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, CatalogBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("server_id", pBean.getServerId());
        pValues.put("type", pBean.getType());
        pValues.put("is_default", pBean.isByDefault());
    }

    public List<CatalogBeans> findByType(Environment pEnvironment, Long pType) throws DaoException {
        return query("WHERE type = ? ORDER BY _id", String.valueOf(pType));
    }

    public CatalogBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return first(query("WHERE server_pk = ?", pServerPK));
    }

    /**
     * @param pServerId the entry's server id, as text
     */
    public CatalogBeans findByPK(Environment pEnvironment, String pServerId) throws DaoException {
        return first(query("WHERE server_id = ?", pServerId));
    }

    /**
     * @return the default entry of the type, else its first one; null only for a type with no entry
     */
    public CatalogBeans findDefault(Environment pEnvironment, Long pType) throws DaoException {
        return first(query("WHERE type = ? ORDER BY is_default DESC, _id LIMIT 1", String.valueOf(pType)));
    }
}

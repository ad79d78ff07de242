/*
 * Downloads every catalog entry from the server's "catalog" route and stores it in the local
 * database. find sends a GET through AbstractDao.exchange, which reads the body with getClazz's
 * type, then hands the beans to the SQL CatalogDaoImpl for one transaction of saves matched on
 * server PK.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The catalogs' entries on the server.
 */
public class CatalogDaoImpl extends AbstractDao {

    public CatalogDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches them all and stores them locally.
     */
    public List<CatalogBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<CatalogBeans> response = exchange(pEnvironment, HttpMethod.GET, "catalog");
            // Returns the very list read from the server; if a save fails, the transaction rolls
            // back and nothing is kept.
            return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<CatalogBeans>>() {
        };
    }
}

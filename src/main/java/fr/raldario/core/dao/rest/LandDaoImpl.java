/*
 * Downloads every country from the server's "land" route and stores each one locally through the
 * SQL LandDaoImpl. The saves run in one transaction and are matched on server PK, so a repeated
 * fetch replaces the existing rows. The list returned is the one read from the server.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.LandBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The countries on the server.
 */
public class LandDaoImpl extends AbstractDao {

    public LandDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches them all and stores them locally.
     */
    public List<LandBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<LandBeans> response = exchange(pEnvironment, HttpMethod.GET, "land");
            return new fr.raldario.core.dao.sql.LandDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps the ListResponse<LandBeans> type at run time, which the
        // JSON converter needs to build LandBeans.
        return new ParameterizedTypeReference<ListResponse<LandBeans>>() {
        };
    }
}

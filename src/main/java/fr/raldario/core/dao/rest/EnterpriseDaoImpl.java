/*
 * Reads establishments from the server. find downloads the whole "enterprise" list and stores it
 * in the local database through the SQL EnterpriseDaoImpl. findCareDefault asks
 * "enterprise/caredefault" for the user's default care establishment and stores nothing. Both go
 * through tryThis, so an unreadable answer becomes a DaoException, while status and network
 * exceptions pass through unchanged.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The establishments (laboratories, pharmacies, deposits...) on the server.
 */
public class EnterpriseDaoImpl extends AbstractDao {

    public EnterpriseDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches them all and stores them locally.
     */
    public List<EnterpriseBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<EnterpriseBeans> response = exchange(pEnvironment, HttpMethod.GET, "enterprise");
            // The saves run in one transaction and are matched on server PK, so fetching the list
            // again replaces the existing rows instead of duplicating them.
            return new fr.raldario.core.dao.sql.EnterpriseDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    /**
     * @return the user's default care establishment, or null when it has none
     */
    public EnterpriseBeans findCareDefault(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<EnterpriseBeans> response = exchange(pEnvironment, HttpMethod.GET, "enterprise/caredefault");
            // The server answers [] when there is no default, which maps to null here; beyond the
            // first bean, any others are ignored.
            return response.getBeans().isEmpty() ? null : response.getBeans().get(0);
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EnterpriseBeans>>() {
        };
    }
}

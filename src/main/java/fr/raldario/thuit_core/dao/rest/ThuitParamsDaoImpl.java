/*
 * Reads the laboratory's parameters from the server as a single bean through exchange inside
 * tryThis. Unlike the other fetches here, nothing is stored locally.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

/**
 * The laboratory's parameters of the application on the server.
 */
public class ThuitParamsDaoImpl extends AbstractDao {

    public ThuitParamsDaoImpl(Context pContext) {
        super(pContext);
    }

    public ThuitParamsBeans find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<ThuitParamsBeans> response = exchange(pEnvironment, HttpMethod.GET, "params");
            // There is no empty check here: an empty list makes get(0) throw an
            // IndexOutOfBoundsException inside tryThis.
            return response.getBeans().get(0);
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<ThuitParamsBeans>>() {
        };
    }
}

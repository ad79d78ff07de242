/*
 * Downloads every form from the server's "form" route and stores each one locally through the SQL
 * FormDaoImpl. The saves run in one transaction and are matched on server PK, so a repeated fetch
 * replaces the existing rows. The list returned is the one read from the server.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The forms and their fields on the server.
 */
public class FormDaoImpl extends AbstractDao {

    public FormDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches them all and stores them locally.
     */
    public List<FormBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            // getClazz makes exchange read this body as a ListResponse of FormBeans.
            ListResponse<FormBeans> response = exchange(pEnvironment, HttpMethod.GET, "form");
            return new fr.raldario.core.dao.sql.FormDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<FormBeans>>() {
        };
    }
}

/*
 * Fetches every prescription from the server and stores it locally through the SQL
 * PrescriptionDaoImpl. Both the request and the local save run inside the inherited tryThis, and
 * getClazz supplies the response's element type.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

/**
 * The patients' prescriptions on the server.
 */
public class PrescriptionDaoImpl extends AbstractDao {

    public PrescriptionDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches them all and stores them locally.
     */
    public List<PrescriptionBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<PrescriptionBeans> response = exchange(pEnvironment, HttpMethod.GET, "prescription");
            // The result is the list saveByServerPK returns, not the raw response, so callers get
            // what the local save produced.
            return new fr.raldario.thuit_core.dao.sql.PrescriptionDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<PrescriptionBeans>>() {
        };
    }
}

/*
 * Fetches sampling offices from the server. find stores every office locally, through the SQL DAO
 * of the same name, before returning them, and findOffice reads only the user's own office without
 * storing it. Both calls run through exchange inside tryThis, with response types taken from
 * getClazz.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;

/**
 * The sampling offices on the server.
 */
public class EstablishmentSampleDaoImpl extends AbstractDao {

    public EstablishmentSampleDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches them all and stores them locally, with the other establishments.
     */
    public List<EstablishmentSampleBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            // Has no URI variables, so the path is used as it stands.
            ListResponse<EstablishmentSampleBeans> response = exchange(pEnvironment, HttpMethod.GET, "establishmentsample");
            // The copy is needed because a List of a subtype is not a List<EnterpriseBeans> in
            // Java's generics, while the ArrayList constructor accepts any collection of a
            // subtype. The local save runs before the return, inside the same tryThis.
            new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(mContext).saveByServerPK(pEnvironment,
                    new ArrayList<EnterpriseBeans>(response.getBeans()));
            // Returns the server's list as received, not anything the local save produced.
            return response.getBeans();
        });
    }

    /**
     * @return the user's sampling office, or null when it works from none
     */
    public EstablishmentSampleBeans findOffice(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<EstablishmentSampleBeans> response = exchange(pEnvironment, HttpMethod.GET, "establishmentsample/office");
            // An empty response means the user works from no office and gives null; otherwise the
            // first office is returned.
            return response.getBeans().isEmpty() ? null : response.getBeans().get(0);
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EstablishmentSampleBeans>>() {
        };
    }
}

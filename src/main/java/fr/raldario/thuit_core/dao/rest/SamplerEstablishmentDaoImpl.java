/*
 * Fetches every sampler setting of each sampling office from the server and stores it locally
 * through the SQL DAO of the same name. The request and the save run inside tryThis, with the
 * response type taken from getClazz.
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
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;

/**
 * The samplers' settings of each sampling office on the server.
 */
public class SamplerEstablishmentDaoImpl extends AbstractDao {

    public SamplerEstablishmentDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches them all and stores them locally.
     */
    public List<SamplerEstablishmentBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<SamplerEstablishmentBeans> response = exchange(pEnvironment, HttpMethod.GET, "samplerestablishment");
            // Returns what saveByServerPK gives back rather than the response beans. A failure in
            // the local save surfaces from the same tryThis as a failed request.
            return new fr.raldario.thuit_core.dao.sql.SamplerEstablishmentDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<SamplerEstablishmentBeans>>() {
        };
    }
}

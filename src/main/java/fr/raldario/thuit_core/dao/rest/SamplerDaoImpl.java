package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.sql.UserDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerBeans;

/**
 * The sampler's session on the server.
 */
public class SamplerDaoImpl extends AbstractDao {

    public SamplerDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Checks the environment's login and password; wrong ones give a LoginException (401).
     *
     * @return the sampler they belong to, whose keys are stored locally
     */
    public SamplerBeans login(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<SamplerBeans> response = exchange(pEnvironment, HttpMethod.GET, "login");
            SamplerBeans sampler = response.getBeans().get(0);
            new UserDaoImpl(mContext).save(pEnvironment, sampler);
            return sampler;
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<SamplerBeans>>() {
        };
    }
}

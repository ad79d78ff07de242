/*
 * Asks the server whether a rapid test kit, named by its device id and product external PK,
 * already has a result. The request runs through the inherited exchange inside tryThis. getClazz
 * tells the base class to read the body as a list of results.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

/**
 * The device results on the server.
 */
public class DmdivResultDaoImpl extends AbstractDao {

    public DmdivResultDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * @return the result already given for that device and product (a rapid test kit), or null when the kit is unused
     */
    public DmdivResultBeans findByPreRequest(final Environment pEnvironment, final Long pDmdivId, final String pProductExternalPk) throws DaoException {
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("dmdivId", pDmdivId);
            uriVariables.put("productExternalPk", pProductExternalPk);
            // The two ids become path segments, filled into the placeholders by name.
            ListResponse<DmdivResultBeans> response = exchange(pEnvironment, HttpMethod.GET, "dmdivresult/prerequest/{dmdivId}/{productExternalPk}", uriVariables);
            // An empty list means the kit is unused and gives null; otherwise only the first
            // result is returned.
            return response.getBeans().isEmpty() ? null : response.getBeans().get(0);
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps the generic element type, which a class literal cannot
        // express.
        return new ParameterizedTypeReference<ListResponse<DmdivResultBeans>>() {
        };
    }
}

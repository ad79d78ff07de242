/*
 * Fetches the analysis catalogue from the server and saves it in the local database, returning
 * what that local save returns. The GET goes through the base class's exchange, and getClazz
 * supplies the response type the JSON body is read into; the whole call runs inside tryThis.
 */
package fr.raldario.slc_med_core.dao.rest;

import android.content.Context;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;

/**
 * The laboratory's analysis catalogue on the server.
 */
public class BiologyAnalysisDaoImpl extends AbstractDao {

    public BiologyAnalysisDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches the catalogue and stores it locally.
     */
    public List<BiologyAnalysisBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<BiologyAnalysisBeans> response = exchange(pEnvironment, HttpMethod.GET, "biologyanalysis");
            // The local DAO has the same simple name as this class, so it is written in full;
            // saveByServerPK stores the fetched beans keyed on their server PK.
            return new fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps the generic type ListResponse<BiologyAnalysisBeans> at run
        // time, which a plain class literal would lose.
        return new ParameterizedTypeReference<ListResponse<BiologyAnalysisBeans>>() {
        };
    }
}

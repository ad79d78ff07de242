/*
 * Fetches all doctors practising in town from the server and saves them in the local database,
 * returning the result of that save. The GET runs through the base class's exchange inside
 * tryThis, with getClazz giving the response type used to read the JSON.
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
import fr.raldario.slc_med_core.beans.CityDoctorBeans;

/**
 * The doctors practising in town, on the server.
 */
public class CityDoctorDaoImpl extends AbstractDao {

    public CityDoctorDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches them all and stores them locally.
     */
    public List<CityDoctorBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<CityDoctorBeans> response = exchange(pEnvironment, HttpMethod.GET, "citydoctor");
            // Named in full because the local DAO shares this class's simple name; the fetched
            // doctors are saved keyed on their server PK.
            return new fr.raldario.slc_med_core.dao.sql.CityDoctorDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // Anonymous subclass so that the type argument ListResponse<CityDoctorBeans> is still
        // known at run time when the body is read.
        return new ParameterizedTypeReference<ListResponse<CityDoctorBeans>>() {
        };
    }
}

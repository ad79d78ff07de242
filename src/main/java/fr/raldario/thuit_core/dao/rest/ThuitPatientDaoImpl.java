package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.rest.PatientDaoImpl;

/**
 * The patients on the server, with the sampling application's lookups.
 */
public class ThuitPatientDaoImpl extends PatientDaoImpl {

    public ThuitPatientDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * @return the patient the server reads from a transfer QR code's payload; an unknown one gives
     * an HttpClientErrorResponseException (404)
     */
    public PatientBeans findByTrsChf(final Environment pEnvironment, final String pVersion, final String pData) throws DaoException {
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("version", pVersion);
            uriVariables.put("data", pData);
            ListResponse<PatientBeans> response = exchange(pEnvironment, HttpMethod.GET, "patient/trschf?version={version}&data={data}", uriVariables);
            return response.getBeans().get(0);
        });
    }
}

package fr.raldario.slc_med_core.dao.rest;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;

/**
 * The patients on the server. A saved patient keeps its local id.
 */
public class PatientDaoImpl extends AbstractDao {

    public PatientDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * @return the patient of that IPE; an unknown one gives an HttpClientErrorResponseException (404)
     */
    public PatientBeans findByExternalPK(final Environment pEnvironment, final String pExternalPK) throws DaoException {
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("externalPk", pExternalPK);
            ListResponse<PatientBeans> response = exchange(pEnvironment, HttpMethod.GET, "patient/externalpk/{externalPk}", uriVariables);
            return response.getBeans().get(0);
        });
    }

    /**
     * Saves the patient under its IPE, whether the server knows it or not.
     */
    public PatientBeans saveByExternalPK(final Environment pEnvironment, final PatientBeans pPatient) throws DaoException {
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("externalPk", pPatient.getExternalPk());
            return saved(pPatient, exchange(pEnvironment, HttpMethod.PUT, "patient/externalpk/{externalPk}", uriVariables, pPatient));
        });
    }

    /**
     * Saves the patient, created on the server when it has no server PK yet.
     */
    public PatientBeans save(final Environment pEnvironment, final PatientBeans pPatient) throws DaoException {
        return tryThis(() -> saved(pPatient, exchange(pEnvironment, HttpMethod.POST, "patient", new HashMap<>(), pPatient)));
    }

    private static PatientBeans saved(PatientBeans pPatient, ListResponse<PatientBeans> pResponse) {
        PatientBeans patient = pResponse.getBeans().get(0);
        patient.setId(pPatient.getId());
        return patient;
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<PatientBeans>>() {
        };
    }
}

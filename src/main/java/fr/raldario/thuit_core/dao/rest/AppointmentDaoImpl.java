package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentBeans;

/**
 * The appointments on the server. Unknown ones give an HttpClientErrorResponseException (404).
 */
public class AppointmentDaoImpl extends AbstractDao {

    public AppointmentDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * @return the appointment the server makes from a pre-registration QR code's payload
     */
    public AppointmentBeans findByInfPat(final Environment pEnvironment, final String pVersion, final String pData) throws DaoException {
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("version", pVersion);
            uriVariables.put("data", pData);
            ListResponse<AppointmentBeans> response = exchange(pEnvironment, HttpMethod.GET, "appointment/infpat?version={version}&data={data}", uriVariables);
            return response.getBeans().get(0);
        });
    }

    /**
     * @return the pre-request made for that device and product (a rapid test kit)
     */
    public AppointmentBeans findByDmdivResult(final Environment pEnvironment, final Long pDmdivId, final String pProductExternalPk) throws DaoException {
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("dmdivId", pDmdivId);
            uriVariables.put("productExternalPk", pProductExternalPk);
            ListResponse<AppointmentBeans> response = exchange(pEnvironment, HttpMethod.GET, "appointment/dmdivresult/{dmdivId}/{productExternalPk}", uriVariables);
            return response.getBeans().get(0);
        });
    }

    /**
     * @return the appointment as the server saved it, with the local id of the one sent
     */
    public AppointmentBeans save(final Environment pEnvironment, final AppointmentBeans pAppointment) throws DaoException {
        return tryThis(() -> {
            ListResponse<AppointmentBeans> response = exchange(pEnvironment, HttpMethod.POST, "appointment", new HashMap<>(), pAppointment);
            AppointmentBeans appointment = response.getBeans().get(0);
            appointment.setId(pAppointment.getId());
            return appointment;
        });
    }

    /**
     * Fetches the sampler's appointments of a day and stores them locally.
     *
     * @param pDay a time of the day (in the device's time zone)
     */
    public List<AppointmentBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK, final Date pDay) throws DaoException {
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("samplerPK", pSamplerPK);
            uriVariables.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(pDay));
            ListResponse<AppointmentBeans> response = exchange(pEnvironment, HttpMethod.GET, "appointment/sampler/{samplerPK}?date={date}", uriVariables);
            return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<AppointmentBeans>>() {
        };
    }
}

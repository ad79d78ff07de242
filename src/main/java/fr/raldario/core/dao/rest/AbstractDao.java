package fr.raldario.core.dao.rest;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

import fr.raldario.core.beans.ErrorResponse;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.exception.HttpStatusCodeResponseException;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.JsonMapper;

/**
 * Base of the REST DAOs: JSON exchanges with the laboratory's server through Spring's RestTemplate.
 *
 * <pre>
 * Every route is under Environment.getUrl() + Environment.API ("https://&lt;labo&gt;/cxf/6.0/").
 * Requests carry HTTP Basic credentials (the environment's login and password) when there is a
 * login. Bodies are JSON: a bean's fields by name, dates as epoch milliseconds. Each {variable}
 * is percent-encoded whole, so a '/' in a value arrives as %2F.
 * A success answers 200 with a ListResponse {"beans": [...]}, but for the file download.
 * An error answers an ErrorResponse {"message": "..."} with its status: 401 gives LoginException,
 * 403 DisableException, 410 ResetException, 426 UpdateException, any other 4xx
 * HttpClientErrorResponseException, 5xx HttpStatusCodeResponseException.
 *
 * GET  login                                   [SamplerBeans] the user of the credentials sent
 * GET  params                                  [ThuitParamsBeans] the laboratory's parameters
 * GET  catalog                                 [CatalogBeans...] the entries of every catalog
 * GET  land                                    [LandBeans...]
 * GET  form                                    [FormBeans...]
 * GET  enterprise                              [EnterpriseBeans...] laboratories, care establishments...
 * GET  enterprise/caredefault                  [EnterpriseBeans] the user's default care establishment, or []
 * GET  establishmentsample                     [EstablishmentSampleBeans...] the sampling offices
 * GET  establishmentsample/office              [EstablishmentSampleBeans] the user's sampling office, or []
 * GET  samplerestablishment                    [SamplerEstablishmentBeans...]
 * GET  appointment/sampler/{samplerPK}?date={yyyy-MM-dd}  [AppointmentBeans...] the sampler's appointments of that day
 * GET  tour                                    [TourBeans...]
 * GET  tour/traction/{racingId}                [TourBeans...]
 * POST tour                body TourBeans      [TourBeans] created
 * PUT  tour/{stringPK}     body TourBeans      [TourBeans] saved (save and update)
 * GET  biologyanalysis                         [BiologyAnalysisBeans...] the whole catalogue
 * GET  citydoctor                              [CityDoctorBeans...] the doctors practising in town
 * GET  prescription                            [PrescriptionBeans...] the patients' prescriptions
 * GET  fact                                    [FactBeans...] the patients' documents, each with its enclosure
 * GET  patient/externalpk/{externalPk}         [PatientBeans]; 404 when unknown
 * PUT  patient/externalpk/{externalPk}  body PatientBeans   [PatientBeans] saved, matched by IPE
 * POST patient             body PatientBeans   [PatientBeans] saved (created when serverPK is null)
 * GET  patient/trschf?version={version}&amp;data={data}      [PatientBeans] of a transfer QR; 404 when unknown
 * GET  appointment/infpat?version={version}&amp;data={data}  [AppointmentBeans] of a pre-registration QR; 404 when unknown
 * GET  appointment/dmdivresult/{dmdivId}/{productExternalPk}  [AppointmentBeans] pre-request of a kit; 404 when unknown
 * POST appointment         body AppointmentBeans   [AppointmentBeans] saved, with its serverPK and serverId; its
 *                                              prescriptions (with their patientPK) and attachments' facts saved
 *                                              too, with theirs
 * GET  barcode/{typeId}/{number}               [BarCodeBeans] already used, or [] when free
 * GET  dmdivresult/prerequest/{dmdivId}/{productExternalPk}  [DmdivResultBeans] already used, or []
 * POST enclosure?name={originalFileName}  body the file's bytes (application/octet-stream)
 *                                              [EnclosureBeans] with the currentFileName the server gave it
 * GET  enclosure/{currentFileName}             the file's bytes
 * </pre>
 */
public abstract class AbstractDao {

    private static final RestTemplate REST_TEMPLATE = createRestTemplate();

    protected Context mContext;

    public AbstractDao(Context pContext) {
        mContext = pContext;
    }

    /**
     * One server exchange, run by tryThis.
     */
    protected interface RestMethod<T> {
        T execute() throws DaoException;
    }

    /**
     * @return the type of the ListResponse this DAO reads
     */
    protected abstract ParameterizedTypeReference getClazz();

    /**
     * Runs the exchange. HTTP statuses, network failures and the session exceptions pass as they
     * are; an answer that can't be read becomes a DaoException.
     */
    protected <T> T tryThis(RestMethod<T> pMethod) throws DaoException {
        try {
            return pMethod.execute();
        } catch (HttpStatusCodeException | ResourceAccessException e) {
            throw e;
        } catch (RestClientException e) {
            throw new DaoException(e);
        }
    }

    protected ListResponse exchange(Environment pEnvironment, HttpMethod pMethod, String pPath) {
        return exchange(pEnvironment, pMethod, pPath, Collections.<String, Object>emptyMap(), null);
    }

    protected ListResponse exchange(Environment pEnvironment, HttpMethod pMethod, String pPath, Map<String, Object> pUriVariables) {
        return exchange(pEnvironment, pMethod, pPath, pUriVariables, null);
    }

    @SuppressWarnings("unchecked")
    protected ListResponse exchange(Environment pEnvironment, HttpMethod pMethod, String pPath, Map<String, Object> pUriVariables, Object pBody) {
        return (ListResponse) REST_TEMPLATE.exchange(url(pEnvironment, pPath), pMethod, entity(pEnvironment, pBody),
                getClazz(), pUriVariables).getBody();
    }

    /**
     * Exchange whose answer is not a ListResponse (a file).
     */
    protected <T> T exchange(Environment pEnvironment, HttpMethod pMethod, String pPath, Map<String, Object> pUriVariables,
                             Object pBody, Class<T> pAnswer) {
        return REST_TEMPLATE.exchange(url(pEnvironment, pPath), pMethod, entity(pEnvironment, pBody), pAnswer, pUriVariables).getBody();
    }

    private static String url(Environment pEnvironment, String pPath) {
        return pEnvironment.getUrl() + Environment.API + pPath;
    }

    private static HttpEntity<Object> entity(Environment pEnvironment, Object pBody) {
        HttpHeaders headers = new HttpHeaders();
        if (pEnvironment.getLogin() != null) {
            headers.setBasicAuth(pEnvironment.getLogin(), pEnvironment.getPassword() != null ? pEnvironment.getPassword() : "");
        }
        return new HttpEntity<>(pBody, headers);
    }

    private static RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate(Arrays.asList(new ByteArrayHttpMessageConverter(),
                new MappingJackson2HttpMessageConverter(JsonMapper.MAPPER)));
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // A 401 answer to a streamed body would end as an I/O error instead of a status.
        requestFactory.setOutputStreaming(false);
        restTemplate.setRequestFactory(requestFactory);
        DefaultUriBuilderFactory uriFactory = new DefaultUriBuilderFactory();
        uriFactory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.VALUES_ONLY);
        restTemplate.setUriTemplateHandler(uriFactory);
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            protected void handleError(ClientHttpResponse pResponse, HttpStatus pStatus) throws IOException {
                ErrorResponse error;
                try {
                    error = JsonMapper.MAPPER.readValue(getResponseBody(pResponse), ErrorResponse.class);
                } catch (IOException e) {
                    error = null;
                }
                String message = error != null && error.getMessage() != null ? error.getMessage() : pStatus.getReasonPhrase();
                switch (pStatus) {
                    case UNAUTHORIZED:
                        throw new LoginException(message);
                    case FORBIDDEN:
                        throw new DisableException(message);
                    case GONE:
                        throw new ResetException(message);
                    case UPGRADE_REQUIRED:
                        throw new UpdateException(message);
                    default:
                        if (pStatus.is4xxClientError()) {
                            throw new HttpClientErrorResponseException(pStatus, pResponse.getStatusText(), error);
                        }
                        throw new HttpStatusCodeResponseException(pStatus, pResponse.getStatusText(), error);
                }
            }
        });
        return restTemplate;
    }
}

/*
 * Reaches tours through the REST server and mirrors each answer into the local table through the
 * sql package's TourDaoImpl. Each request runs inside tryThis as a RestMethod. Responses are read
 * as ListResponse<TourBeans>, the type given by getClazz. Fetched lists are stored with
 * saveByServerPK, and single beans returned by the server are written back with update, so callers
 * get the stored result. Lookup by one PK and delete throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.TourDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class TourDaoImpl extends AbstractDao implements TourDao {

    public TourDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public TourBeans find(Environment pEnvironment, String pStringPK) {
        // Not supported here; tours are fetched as a whole list.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<TourBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<TourBeans>>() {
            @Override
            public List<TourBeans> execute() throws DaoException {
                // Fetches every tour from "tour". The list is then handed to saveByServerPK, and
                // its result is what the caller gets.
                ListResponse<TourBeans> tourBeans = exchange(pEnvironment, HttpMethod.GET, "tour");
                // mise en base
                fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return tourDao.saveByServerPK(pEnvironment, tourBeans.getBeans());
            }
        });
    }

    /**
     * Like find, but the racing id fills the "{racingId}" path variable; for example, pRacingPK
     * "12" requests "tour/traction/12".
     */
    public List<TourBeans> findForTraction(final Environment pEnvironment, final String pRacingPK) throws DaoException {
        return tryThis(new RestMethod<List<TourBeans>>() {
            @Override
            public List<TourBeans> execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<>();
                uriVariables.put("racingId", pRacingPK);
                ListResponse<TourBeans> tourBeans = exchange(pEnvironment, HttpMethod.GET, "tour/traction/{racingId}", uriVariables);
                fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return tourDao.saveByServerPK(pEnvironment, tourBeans.getBeans());
            }
        });
    }

    public TourBeans save(final Environment pEnvironment, final TourBeans pBean) throws DaoException {
        // A bean already flagged as synced is returned as is, with no request and no local write.
        if (pBean.isSync()) {
            return pBean;
        } else {
            return tryThis(new RestMethod<TourBeans>() {
                @Override
                public TourBeans execute() throws DaoException {
                    Map<String, Object> uriVariables = new HashMap<>();
                    TourBeans tourBeans;
                    try {
                        ListResponse<TourBeans> tourResponse;
                        // A bean with no server PK is sent as new with POST to "tour"; otherwise
                        // it replaces the server copy with PUT to "tour/{stringPK}".
                        if (pBean.getServerPK() == null) {
                            tourResponse = exchange(pEnvironment, HttpMethod.POST, "tour", uriVariables, pBean);
                        } else {
                            uriVariables.put("stringPK", pBean.getServerPK());
                            tourResponse = exchange(pEnvironment, HttpMethod.PUT, "tour/{stringPK}", uriVariables, pBean);
                        }
                        // The first bean of the answer is taken and marked synced. An empty list
                        // throws IndexOutOfBoundsException, which is not caught here.
                        tourBeans = tourResponse.getBeans().get(0);
                        tourBeans.setSync(true);
                    } catch (HttpStatusCodeException pException) {
                        // 400 and 500 answers are wrapped in DaoException; other HTTP status
                        // errors are rethrown unchanged. In both cases the local write below is
                        // skipped.
                        if (pException.getStatusCode() == HttpStatus.BAD_REQUEST || pException.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                            throw new DaoException(pException);
                        } else {
                            throw pException;
                        }
                    }
                    // mise en base
                    fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                    return tourDao.update(pEnvironment, tourBeans);
                }
            });

        }
    }

    @Override
    public TourBeans create(final Environment pEnvironment, final TourBeans pBean) {
        // Always posts to "tour", even when the bean has a server PK. Unlike save, it does not
        // mark the returned bean as synced.
        return tryThis(new RestMethod<TourBeans>() {
            @Override
            public TourBeans execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<>();
                ListResponse<TourBeans> tourResponse = exchange(pEnvironment, HttpMethod.POST, "tour", uriVariables, pBean);
                TourBeans tourBeans = tourResponse.getBeans().get(0);

                // mise en base
                fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return tourDao.update(pEnvironment, tourBeans);
            }
        });
    }

    @Override
    public TourBeans update(final Environment pEnvironment, final TourBeans pBean) {
        return tryThis(new RestMethod<TourBeans>() {
            @Override
            public TourBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<>();
                urlVariables.put("stringPK", pBean.getServerPK());
                // The server PK fills the path, and the bean returned by the server overwrites the
                // local row. A known tour is replaced with PUT, as save does.
                ListResponse<TourBeans> tourResponse = exchange(pEnvironment, HttpMethod.PUT, "tour/{stringPK}", urlVariables, pBean);
                TourBeans tourBeans = tourResponse.getBeans().get(0);

                // mise a jour dans la table
                fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return tourDao.update(pEnvironment, tourBeans);
            }
        });
    }

    @Override
    public int delete(Environment pEnvironment, TourBeans pBean) {
        // Not supported here.
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps the full generic type ListResponse<TourBeans>, which a
        // plain class literal cannot carry.
        return new ParameterizedTypeReference<ListResponse<TourBeans>>() {
        };
    }
}

/*
 * Downloads the patients' documents from "fact", fetches each document's enclosure file into local
 * storage, and only then stores the documents in the local database.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The patients' documents on the server.
 */
public class FactDaoImpl extends AbstractDao {

    public FactDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches them all with their files and stores them locally.
     */
    public List<FactBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(() -> {
            ListResponse<FactBeans> response = exchange(pEnvironment, HttpMethod.GET, "fact");
            for (FactBeans fact : response.getBeans()) {
                // download sets each enclosure's link to its current file name, so the JSON saved
                // below points at the local file. If one download throws, no fact is stored, but
                // the files already written remain.
                new EnclosureDaoImpl(mContext).download(pEnvironment, fact.getEnclosure());
            }
            return new fr.raldario.core.dao.sql.FactDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans());
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<FactBeans>>() {
        };
    }
}

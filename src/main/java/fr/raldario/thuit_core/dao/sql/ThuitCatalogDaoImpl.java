/*
 * Adds to the catalog DAO a lookup of entries by a list of server ids, building an IN clause with
 * one placeholder for each id.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The catalog queries of the sampling application.
 */
public class ThuitCatalogDaoImpl extends CatalogDaoImpl {

    public ThuitCatalogDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * @return the document types of those server ids, the ones a patient's attachments may have
     */
    public List<CatalogBeans> findPatientAttachmentDocumentType(Environment pEnvironment, List<Long> pDocumentTypeIds) throws DaoException {
        // A null or empty list returns a new empty list without touching the database.
        if (pDocumentTypeIds == null || pDocumentTypeIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> ids = new ArrayList<>();
        for (Long id : pDocumentTypeIds) {
            ids.add(String.valueOf(id));
        }
        // Three ids give "IN (?, ?, ?)", and the ids are bound as decimal strings in the same
        // order. Rows come back in local _id order, not in the order of the list.
        return query("WHERE server_id IN (" + String.join(", ", Collections.nCopies(ids.size(), "?")) + ") ORDER BY _id",
                ids.toArray(new String[0]));
    }
}

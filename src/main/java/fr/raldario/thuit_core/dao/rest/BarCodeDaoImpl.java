/*
 * Checks on the server whether a sample barcode is already in use. find puts the type and number
 * into a map, fills the URI template with them through the inherited exchange and runs inside
 * tryThis. getClazz gives the base class the element type it reads the response with.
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
import fr.raldario.thuit_core.beans.BarCodeBeans;

/**
 * The sample barcodes on the server.
 */
public class BarCodeDaoImpl extends AbstractDao {

    public BarCodeDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * @return the barcode of that type and number already used, or null when it is free
     */
    public BarCodeBeans find(final Environment pEnvironment, final Long pTypeId, final String pNumber) throws DaoException {
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            // Values are matched to the {typeId} and {number} placeholders by name.
            uriVariables.put("typeId", pTypeId);
            uriVariables.put("number", pNumber);
            ListResponse<BarCodeBeans> response = exchange(pEnvironment, HttpMethod.GET, "barcode/{typeId}/{number}", uriVariables);
            // An empty list means the number is free and gives null. Otherwise the first bean is
            // returned and any others are ignored.
            return response.getBeans().isEmpty() ? null : response.getBeans().get(0);
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps the full generic type ListResponse<BarCodeBeans>, which a
        // class literal cannot express, so the response can be read with its element type.
        return new ParameterizedTypeReference<ListResponse<BarCodeBeans>>() {
        };
    }
}

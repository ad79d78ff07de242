package fr.raldario.core.dao.rest.exception;

import org.springframework.http.HttpStatus;

import fr.raldario.core.beans.ErrorResponse;

/**
 * A 4xx status from the server (for instance 404 for an unknown patient).
 */
public class HttpClientErrorResponseException extends HttpStatusCodeResponseException {

    public HttpClientErrorResponseException(HttpStatus pStatus, String pStatusText, ErrorResponse pErrorResponse) {
        super(pStatus, pStatusText, pErrorResponse);
    }
}

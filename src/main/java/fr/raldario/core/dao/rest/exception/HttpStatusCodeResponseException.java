package fr.raldario.core.dao.rest.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

import fr.raldario.core.beans.ErrorResponse;

/**
 * An error status from the server, with the ErrorResponse of its body when it sent one.
 */
public class HttpStatusCodeResponseException extends HttpStatusCodeException {

    private final ErrorResponse mErrorResponse;

    public HttpStatusCodeResponseException(HttpStatus pStatus, String pStatusText, ErrorResponse pErrorResponse) {
        super(pStatus, pStatusText);
        mErrorResponse = pErrorResponse;
    }

    /**
     * @return the server's error body, or null when it sent none
     */
    public ErrorResponse getErrorResponse() {
        return mErrorResponse;
    }
}

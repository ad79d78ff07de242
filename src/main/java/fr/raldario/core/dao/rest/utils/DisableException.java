package fr.raldario.core.dao.rest.utils;

/**
 * The server has disabled this account or device (HTTP 403).
 */
public class DisableException extends RuntimeException {

    public DisableException(String pMessage) {
        super(pMessage);
    }
}

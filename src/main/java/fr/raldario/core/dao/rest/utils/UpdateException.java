package fr.raldario.core.dao.rest.utils;

/**
 * The server requires a newer version of the application (HTTP 426).
 */
public class UpdateException extends RuntimeException {

    public UpdateException(String pMessage) {
        super(pMessage);
    }
}

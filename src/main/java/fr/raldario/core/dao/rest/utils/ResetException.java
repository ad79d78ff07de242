package fr.raldario.core.dao.rest.utils;

/**
 * The server asks the device to drop its session and local data (HTTP 410).
 */
public class ResetException extends RuntimeException {

    public ResetException(String pMessage) {
        super(pMessage);
    }
}

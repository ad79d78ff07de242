package fr.raldario.core.dao.rest.utils;

/**
 * The server refused the credentials (HTTP 401): the user must log in again.
 */
public class LoginException extends RuntimeException {

    public LoginException(String pMessage) {
        super(pMessage);
    }
}

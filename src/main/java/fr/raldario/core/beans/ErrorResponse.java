package fr.raldario.core.beans;

import java.io.Serializable;

/**
 * The body of the server's error answers.
 */
public class ErrorResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;

    public String getMessage() {
        return message;
    }
}

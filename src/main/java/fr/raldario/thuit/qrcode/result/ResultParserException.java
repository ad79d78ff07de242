package fr.raldario.thuit.qrcode.result;

/**
 * A scanned code that does not hold what its parser requires.
 */
public class ResultParserException extends Exception {

    public ResultParserException(String message) {
        super(message);
    }

    public ResultParserException(Throwable cause) {
        super(cause);
    }
}

package fr.raldario.thuit.record;

/**
 * A sample record that cannot be opened or used; the message is shown to the user.
 */
public class SampleRecordException extends Exception {

    public SampleRecordException(String pMessage) {
        super(pMessage);
    }
}

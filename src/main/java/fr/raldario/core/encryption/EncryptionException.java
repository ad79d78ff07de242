package fr.raldario.core.encryption;

/**
 * A failed encryption or decryption: bad key or IV, or data that does not decrypt.
 */
public class EncryptionException extends Exception {

    public EncryptionException(Throwable pCause) {
        super(pCause);
    }
}

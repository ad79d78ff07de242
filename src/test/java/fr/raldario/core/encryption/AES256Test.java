/*
 * Checks the AES256 helper's round trip and its refusals. A UTF-8 JSON payload encoded with the
 * 32-character KEY and the 16-character IV must differ from its input and decode back byte for
 * byte. Decoding with a 16-character key, a 5-character IV or a cut ciphertext must throw
 * EncryptionException.
 */
package fr.raldario.core.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AES256Test {

    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    @Test
    public void decodeGivesBackWhatWasEncoded() throws Exception {
        byte[] data = "{\"exm\":[\"94531-1\"]}".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = AES256.encode(data, KEY, IV);
        assertFalse(Arrays.equals(data, encoded));
        assertArrayEquals(data, AES256.decode(encoded, KEY, IV));
    }

    @Test
    public void badKeysAndDataAreRefused() throws Exception {
        byte[] encoded = AES256.encode(new byte[20], KEY, IV);
        assertThrows(EncryptionException.class, () -> AES256.decode(encoded, "0123456789abcdef", IV));
        assertThrows(EncryptionException.class, () -> AES256.decode(encoded, KEY, "short"));
        // Cutting the ciphertext to 20 bytes, the plaintext's own length, leaves an input the
        // decoder must reject.
        assertThrows(EncryptionException.class, () -> AES256.decode(Arrays.copyOf(encoded, 20), KEY, IV));
    }
}

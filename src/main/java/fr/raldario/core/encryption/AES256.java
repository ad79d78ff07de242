package fr.raldario.core.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS#5 padding. The key is the UTF-8 bytes of a 32-character text and
 * the IV those of a 16-character text; any other length is refused with an EncryptionException.
 */
public final class AES256 {

    private AES256() {
    }

    public static byte[] encode(byte[] pData, String pKey, String pIv) throws EncryptionException {
        return run(Cipher.ENCRYPT_MODE, pData, pKey, pIv);
    }

    public static byte[] decode(byte[] pData, String pKey, String pIv) throws EncryptionException {
        return run(Cipher.DECRYPT_MODE, pData, pKey, pIv);
    }

    private static byte[] run(int pMode, byte[] pData, String pKey, String pIv) throws EncryptionException {
        byte[] key = pKey.getBytes(StandardCharsets.UTF_8);
        try {
            if (key.length != 32) {
                throw new GeneralSecurityException("AES-256 needs a 32-byte key, not " + key.length);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(pMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(pIv.getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(pData);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e);
        }
    }
}

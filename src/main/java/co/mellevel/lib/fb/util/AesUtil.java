/*
 * Decrypts Base64 text with AES, using as key not the passphrase bytes but a 128-bit key produced
 * by a KeyGenerator fed from a SHA1PRNG seeded with them. decrypt derives that key, decodes the
 * input, runs aesDecrypt, and rebuilds a String in the platform default charset.
 */
package co.mellevel.lib.fb.util;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    public static String decrypt(String sKey, String encryptedData) throws Exception {
        byte[] raw = deriveKey(sKey.getBytes());
        byte[] input = Base64.decode(encryptedData, Base64.NO_WRAP);

        byte[] result = aesDecrypt(raw, input);
        return new String(result);
    }

    private static byte[] aesDecrypt(byte[] key, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // "AES" with no mode or padding takes the provider's default transformation, which must
        // match the one the data was encrypted with.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    /**
     * The same seed yields the same key only because setSeed runs before the generator draws any
     * bytes; getInstance throws if the named provider is absent.
     */
    private static byte[] deriveKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }
}

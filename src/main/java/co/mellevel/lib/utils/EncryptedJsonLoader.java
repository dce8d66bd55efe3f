/*
 * Loads a JSON object from an app asset whose bytes are AES-encrypted. loadEncryptedJson opens the
 * asset, and parseEncryptedJson reads every byte with readAllBytes. It then decrypts them with
 * decryptAes using a constant key string and parses the resulting UTF-8 text, closing the stream
 * on both success and failure. Any failure along that path is printed and swallowed, so callers
 * always receive a non-null JSONObject, which is empty when loading failed.
 */
package co.mellevel.lib.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class EncryptedJsonLoader {


    /**
     * Decrypts with AES in CBC mode with PKCS5 padding. The key is the UTF-8 bytes of the given
     * string, so it must be 16, 24 or 32 bytes long, and the IV comes from a fixed string literal.
     */
    private static String decryptAes(byte[] cipherBytes, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        @SuppressLint("GetInstance") Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        Key sk = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        AlgorithmParameterSpec iv = new IvParameterSpec("9a7acdc12b0df8f0".getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, sk, iv);
        byte[] buffer = cipher.doFinal(cipherBytes);
        return new String(buffer, "UTF-8");
    }

    static JSONObject loadEncryptedJson(Context context, String assetName) {
        JSONObject jo = null;
        try {
            jo = parseEncryptedJson(context.getResources().getAssets().open(assetName));
        } catch (Throwable e) {
            e.printStackTrace();
            handleLoadError(context, assetName);
        }
        // Reached when any step threw, so the caller gets an empty object instead of null.
        if (null == jo) {
            jo = new JSONObject();
        }
        return jo;
    }

    private static void handleLoadError(Context context, String assetName) {
    }


    private static JSONObject parseEncryptedJson(InputStream inputStream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        try {
            byte[] fileBytes = readAllBytes(inputStream);
            String jsonStr = decryptAes(fileBytes, "AES_KEY_16_CHARS");
            return new JSONObject(jsonStr);
        } finally {
            if (null != inputStream) {
                closeQuietly(inputStream);
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1. It does not close the stream;
     * parseEncryptedJson does that in its finally block.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tmpBuf = new byte[4096];
        int readCount = 0;
        while ((readCount = inputStream.read(tmpBuf)) != -1) {
            bos.write(tmpBuf, 0, readCount);
        }
        return bos.toByteArray();
    }
}

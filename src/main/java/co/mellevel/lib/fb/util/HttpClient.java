/*
 * Process-wide client that posts JSON and returns the response body as a UTF-8 string. post
 * serialises the body and passes it through send to doRequest, which opens the connection via
 * openConnection, writes the bytes, and reads the reply with readFully, unwrapping gzip when the
 * server declares it. On first use openConnection builds an SSLSocketFactory whose trust manager
 * defers to the platform trust store and installs it as the default for every HttpsURLConnection
 * in the process. The singleton holds that factory and the debug and validateCertificates flags,
 * both false as initialised.
 */
package co.mellevel.lib.fb.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

    /**
     * Used only as the Log tag, and only when debug is true.
     */
    private String tag = HttpClient.class.getSimpleName();
    private boolean debug = false;
    /**
     * When true, checkServerTrusted also checks the leaf certificate's dates before consulting the
     * platform trust manager.
     */
    private boolean validateCertificates = false;

    /**
     * Built lazily by the first openConnection and reused after that.
     */
    private SSLSocketFactory socketFactory;
    /**
     * volatile lets a thread that skips the lock in getInstance still see a fully constructed
     * object.
     */
    private static volatile HttpClient instance = null;

    /**
     * The unlocked check avoids synchronising once the instance exists; the second check inside
     * the lock stops two racing threads from each constructing one.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    // Retries once on I/O failure; a non-200 response fails immediately.
    private String doRequest(String url, Map<String, String> headers, byte[] post, String contentType) throws URISyntaxException, IOException {

        // Holds the latest failure so it can be rethrown after the loop. For example, if attempt
        // one times out and attempt two returns 200, the body is returned; if both attempts fail,
        // the second exception is thrown.
        IOException e = null;
        for (int i = 0; i < 2; i++) {
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection conn = null;
            try {
                conn = openConnection(url, headers);

                // With post null nothing is written and the connection keeps HttpURLConnection's
                // default GET method.
                if (post != null) {
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);

                    conn.setRequestMethod("POST");

                    // Form encoding is only the fallback for a null type; post always passes a
                    // JSON content type.
                    contentType = (contentType != null) ? contentType : "application/x-www-form-urlencoded";
                    conn.setRequestProperty("Content-Type", contentType);

                    out = new DataOutputStream(conn.getOutputStream());
                    out.write(post);
                    out.flush();
                }

                // Reading the status sends the request if it has not gone yet, so connect and read
                // timeouts surface here as an IOException and lead to a retry.
                int rc = conn.getResponseCode();
                if (debug) Log.d(tag, "Request response Code: " + rc);
                if (rc == HttpsURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(conn.getInputStream());
                    if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                        in = new GZIPInputStream(in);
                    }
                    return new String(readFully(in), "UTF-8");
                }
                // Any status other than 200, including 204 or an unfollowed redirect, ends the
                // loop without a retry and is thrown below.
                e = new IOException("Request response code:" + rc);
                break;
            } catch (IOException ex) {
                e = ex;
                continue;
            } catch (Throwable ex) {
                if (debug) Log.w(tag, "Request " + url + " exception:\r\n" + ex.getMessage());
                throw new IOException(ex.getMessage());
            } finally {
                // The streams are closed on every attempt, including the one that returns a body.
                if (in != null)
                    closeQuietly(in);
                if (out != null)
                    closeQuietly(out);
            }
        }
        // Reached only after two I/O failures or one non-200 response, so e is set by this point.
        throw e;
    }

    /**
     * A null body is sent as "{}"; the bytes are encoded as UTF-8 to match the charset named in
     * the content type.
     */
    public String post(String url, Map<String, String> headers, JSONObject body) throws URISyntaxException, JSONException, IOException {
        body = (body != null) ? body : new JSONObject();
        if (debug) {
            Log.d(tag, "POSTING to:" + url);
            Log.v(tag, body.toString());
        }

        String contentType = "application/json; charset=utf-8";
        String result = send(url, headers, body.toString().getBytes("UTF-8"), contentType);
        if (debug) Log.d(tag, "RESPONSE:" + result);
        return result;
    }

    private String send(String url, Map<String, String> headers, byte[] post, String contentType) throws URISyntaxException, IOException {
        return doRequest(url, headers, post, contentType);
    }

    /**
     * Installing the factory as the default affects every HttpsURLConnection opened later in the
     * process, not just this client's. Caller headers are set after the fixed User-Agent, so a
     * "User-Agent" entry replaces it. Connect and read each time out after 10000 ms.
     */
    private HttpURLConnection openConnection(String url, Map<String, String> headers) throws KeyManagementException, NoSuchAlgorithmException, IOException {

        if (socketFactory == null) {
            socketFactory = createSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        conn.setRequestProperty("User-Agent", "All-Connected");

        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }

        return conn;
    }


    private SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        final X509TrustManager platformTrustManager = getPlatformTrustManager();
        SSLContext context = SSLContext.getInstance("SSL");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            // Client certificates are never rejected here; with both flags on, the call is only
            // logged.
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (validateCertificates && debug)
                    Log.w(tag, "Client certificate checking:" + authType);
            }

            // The date check covers only chain[0] at the current time, and any failure is reported
            // with one fixed message.
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (validateCertificates) {
                    try {
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Server certificate not valid or trusted.");
                    }
                }
                // Server chains must also be accepted by the platform's trust store
                platformTrustManager.checkServerTrusted(chain, authType);
            }

            // Advertises the platform trust store's issuers, so the issuer list matches the
            // manager that makes the final decision.
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return platformTrustManager.getAcceptedIssuers();
            }

        }}, new SecureRandom());

        return context.getSocketFactory();
    }

    /**
     * Initialising with a null KeyStore makes the factory load the system default trust store; the
     * first X509TrustManager it offers is used. KeyStoreException is rewrapped to fit the declared
     * exceptions.
     */
    private static X509TrustManager getPlatformTrustManager() throws NoSuchAlgorithmException, KeyManagementException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init((KeyStore) null);
        } catch (KeyStoreException ex) {
            throw new KeyManagementException(ex);
        }
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyManagementException("No X509TrustManager available");
    }

    /**
     * When the buffer is full it grows by its own length plus 1024: 0 to 1024, then to 3072, then
     * to 7168. A partial read leaves free space, which the next read fills. At end of stream the
     * array is trimmed to the exact byte count, so an empty body gives a zero-length array.
     */
    private static byte[] readFully(InputStream stream) throws IOException, OutOfMemoryError {
        int maxStringBytes = Integer.MAX_VALUE;
        byte[] b = new byte[0];
        int numberOfBytesRead = 0;

        while (numberOfBytesRead < maxStringBytes) {
            int numberOfBytesToRead;
            if (numberOfBytesRead >= b.length) {
                // grow the array
                numberOfBytesToRead = Math.min(maxStringBytes - numberOfBytesRead, b.length + 1024);
                if (b.length < numberOfBytesRead + numberOfBytesToRead) {
                    b = Arrays.copyOf(b, numberOfBytesRead + numberOfBytesToRead);
                }
            } else {
                numberOfBytesToRead = b.length - numberOfBytesRead;
            }

            int numberOfBytesJustRead = stream.read(b, numberOfBytesRead, numberOfBytesToRead);
            if (numberOfBytesJustRead < 0) {
                if (b.length != numberOfBytesRead) {
                    // shrink the array
                    b = Arrays.copyOf(b, numberOfBytesRead);
                }
                break;
            } else {
                numberOfBytesRead += numberOfBytesJustRead;
            }
        }

        return b;
    }

    /**
     * Close failures are printed and swallowed, so doRequest's finally block cannot replace a
     * returned body or a pending exception with a close error.
     */
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}

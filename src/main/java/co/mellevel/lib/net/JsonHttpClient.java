/*
 * Sends JSON POST and plain GET requests over HttpURLConnection and returns the response body as a
 * UTF-8 string, retrying attempts that fail with an I/O error. A lazily created singleton holds
 * the timeout, retry count and TLS socket factory. postJson and postJsonWithHeaders turn the
 * object into UTF-8 bytes and pass them through post to request, while get calls request with no
 * body. request opens each attempt through openConnection, classifies the status and final URL,
 * reads the body with readFully and closes streams with closeQuietly. It also marks the shared
 * NodeCache.responseIntercepted flag when a response was redirected or an app-host body was not
 * JSON.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeInfo;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.RedirectedException;
import co.mellevel.lib.model.RespNotJsonException;
import co.mellevel.lib.utils.NodeCache;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * HTTP client for JSON requests with retries on I/O errors and redirect detection.
 */
public class JsonHttpClient {
    public static final String TAG = JsonHttpClient.class.getName();

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed client
     * to other threads.
     */
    private static volatile JsonHttpClient instance;

    /**
     * Created on the first openConnection and then installed as the default factory for
     * HttpsURLConnection, so later HTTPS connections that set no factory of their own use it too.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Milliseconds, applied to both the connect and the read timeout of each attempt.
     */
    private int timeout = 12000;
    /**
     * Total attempts for I/O failures, not extra retries: with 2, a request is tried at most
     * twice.
     */
    private int retryCount = 2;
    private boolean debug = false;
    /**
     * When false the trust manager skips the certificate date check, but the platform trust store
     * check still runs.
     */
    private boolean verifyCertificates = false;

    public static JsonHttpClient getInstance() {
        if (instance == null)
            synchronized (JsonHttpClient.class) {
                if (instance == null) {
                    instance = new JsonHttpClient();
                }
            }
        return instance;
    }

    private JsonHttpClient() {
        setRetryCount(retryCount);
        setTimeout(timeout);
    }

    public String postJson(String base, JSONObject jsonParams)
            throws URISyntaxException, JSONException, IOException {
        return postJsonWithHeaders(base, null, jsonParams);
    }

    /**
     * A null body is sent as {}. The JSON text is encoded as UTF-8 and posted with a JSON content
     * type, and the caller's headers are added to each attempt.
     */
    public String postJsonWithHeaders(String base, Map<String, String> headers, JSONObject jsonParams) throws URISyntaxException, JSONException, IOException {
        if (jsonParams == null) {
            jsonParams = new JSONObject();
        }
        if (debug) {
            Log.d(TAG, "POSTING to:" + base);
            Log.v(TAG, jsonParams.toString());
        }
        return post(base, headers, jsonParams.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
    }

    public String post(String baseAddress, Map<String, String> headers, byte[] content,
            String contentType) throws URISyntaxException, IOException {
        return request(baseAddress, headers, content, contentType);
    }

    public String get(String path, Map<String, String> headers)
            throws URISyntaxException, IOException {
        if (debug) Log.d(TAG, "GETTING:" + path);
        String response = request(path, headers, null, null);
        if (debug) Log.d(TAG, "RESPONSE:" + response);

        return response;
    }

    /**
     * Loops until it returns or throws. A 401 throws AuthException and a final URL that differs
     * from baseAddress throws RedirectedException, both without retry. Any other non-200 status is
     * thrown as IOException after the finally block, also without retry. IOExceptions raised
     * during an attempt count toward retryCount, and any other throwable is wrapped in an
     * IOException at once.
     */
    private String request(String baseAddress, Map<String, String> headers, byte[] content,
            String contentType) throws URISyntaxException, IOException {
        HttpURLConnection conn;
        DataOutputStream wr;
        FilterInputStream input;
        String response;

        int tries = 0;
        // Cleared at the start of each request; later, only a redirect or a non-JSON body from an
        // app host sets it.
        NodeCache.responseIntercepted = false;

        while (true) {
            wr = null;
            input = null;
            IOException statusError = null;
            try {
                conn = openConnection(baseAddress, headers);
                // Only requests with a body become POST; without content the connection keeps its
                // default GET method.
                if (content != null) {
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type",
                            contentType != null ? contentType : "application/x-www-form-urlencoded");
                    wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(content);
                    wr.flush();
                }

                int status = conn.getResponseCode();
                if (debug) Log.d(TAG, "Request response Code: " + status);
                // Read after getResponseCode, so it reflects any redirect the connection followed.
                // The check is a plain string comparison with baseAddress, so any textual
                // difference counts as a redirect.
                String finalUrl = conn.getURL().toString();

                if (status == 401) {
                    throw new AuthException("unauthorized");

                } else if (status != 200) {
                    // Unexpected status codes are not retried
                    statusError = new IOException("Request response code:" + status);

                } else if (!finalUrl.equals(baseAddress)) {
                    NodeCache.responseIntercepted = true;
                    throw new RedirectedException(finalUrl);

                } else {
                    input = new BufferedInputStream(conn.getInputStream());
                    // A gzip body is unwrapped before readFully, so callers always get decoded
                    // text.
                    if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                        input = new GZIPInputStream(input);
                    }
                    response = new String(readFully(input), "UTF-8");
                    // Only bodies from the app's API or backup API host must look like JSON; one
                    // not starting with '{' marks the response as intercepted. The JSONException
                    // is caught by the Throwable handler and reaches the caller as an IOException
                    // whose message is the final URL, without retry.
                    if (isAppUrl(baseAddress)) {
                        if (!response.startsWith("{")) {
                            NodeCache.responseIntercepted = true;
                            throw new JSONException(finalUrl);
                        }
                    }

                    return response;
                }

            } catch (AuthException | RedirectedException | RespNotJsonException e) {
                throw e;

            } catch (IOException e) {
                tries++;

                if (tries >= retryCount) {
                    throw e;
                }
                // Goes round again and opens a fresh connection; the finally block has already
                // closed this attempt's streams.
                continue;

            } catch (Throwable e) {
                if (debug) Log.w(TAG, "Request " + baseAddress + " exception:\r\n" + e.getMessage());
                throw new IOException(e.getMessage());

            } finally {
                closeQuietly(input);
                if (wr != null) {
                    closeQuietly(wr);
                }
            }
            // Reached only for a status other than 200 and 401, since every other branch returns
            // or throws.
            throw statusError;
        }
    }

    /**
     * Matches by substring against the configured API and backup API hosts. If the app type info
     * is missing it returns false, which skips the JSON-shape check in request.
     */
    private boolean isAppUrl(String url) {
        boolean result = false;
        try {
            AppTypeInfo info = AppTypeHelper.getInfo();
            result = url.contains(info.getApiHost()) || url.contains(info.getBackupApiHost());
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fluent setters that change the shared singleton for every caller.
     */
    public JsonHttpClient setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public JsonHttpClient setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Each attempt gets a new connection with the client's timeout, a fixed User-Agent and the
     * caller's headers; a caller header with the same name replaces the User-Agent.
     */
    private HttpURLConnection openConnection(String url, Map<String, String> headers) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {
        if (sslSocketFactory == null) {
            sslSocketFactory = createSslSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);
        conn.setRequestProperty("User-Agent", "All-Connected");

        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
        return conn;
    }

    /**
     * Grows the buffer until read reports end of stream, then trims it to the bytes read. Trace:
     * the first pass allocates 1024; if 300 arrive, the next read asks for the remaining 724. Once
     * 1024 bytes are filled, newSize becomes 2048 and the array grows to 3072. An empty stream
     * gives a zero-length array, never null.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        byte[] result = new byte[0];
        int pos = 0;
        while (pos < Integer.MAX_VALUE) {
            int newSize = pos >= result.length ? Math.min(Integer.MAX_VALUE - pos, result.length + 1024) : result.length - pos;
            if (result.length < pos + newSize) {
                result = Arrays.copyOf(result, pos + newSize);
            }
            int read = in.read(result, pos, newSize);
            if (read < 0) {
                if (result.length != pos) {
                    result = Arrays.copyOf(result, pos);
                }
                break;
            } else {
                pos += read;
            }
        }

        return result;
    }

    /**
     * Close failures are printed, never thrown, so cleanup in finally cannot replace the request's
     * own exception.
     */
    public static void closeQuietly(Closeable out) {
        if (out != null) {
            try {
                out.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the platform's default X509 trust manager: server chains must pass its check, and when
     * verifyCertificates is set the leaf certificate's dates are checked first. Client
     * certificates are only logged, never rejected.
     */
    private SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        TrustManagerFactory platformTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        platformTrust.init((KeyStore) null);
        final X509TrustManager platformTrustManager = (X509TrustManager) platformTrust.getTrustManagers()[0];
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (verifyCertificates && debug)
                    Log.w(TAG, "Client certificate checking:" + authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (verifyCertificates) {
                    try {
                        // checkValidity tests only whether the current time lies in the leaf
                        // certificate's validity period; any failure becomes a
                        // CertificateException.
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Server certificate not valid or trusted.");
                    }
                }
                // Server chains must also be accepted by the platform's trust store
                platformTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return platformTrustManager.getAcceptedIssuers();
            }

        }};

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }
}

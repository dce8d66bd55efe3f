/*
 * Performs GET requests with a 3-second timeout, retrying I/O failures, and returns the body as a
 * UTF-8 string. A lazily created singleton holds fixed settings and a TLS socket factory. get
 * delegates to request, which opens each attempt through openConnection, reads the possibly
 * gzip-compressed body with readFully and closes streams with closeQuietly. Unlike JsonHttpClient
 * it makes no redirect or body-shape checks and leaves NodeCache untouched.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.model.AuthException;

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

/**
 * Simple HTTP client with retries on I/O errors.
 */
public class SimpleHttpClient {
    public static final String TAG = SimpleHttpClient.class.getName();

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed client.
     */
    private static volatile SimpleHttpClient instance;

    /**
     * Built on first use and set as the default HttpsURLConnection factory. JsonHttpClient does
     * the same, so whichever of the two installs last stays the default.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Milliseconds, applied to both connect and read on each attempt; a quarter of
     * JsonHttpClient's value.
     */
    private int timeout = 3000;
    /**
     * Total attempts for I/O failures, so a request is tried at most twice.
     */
    private int retryCount = 2;
    private boolean debug = false;
    /**
     * When false only the platform trust store check runs on server certificates.
     */
    private boolean verifyCertificates = false;

    public static SimpleHttpClient getInstance() {
        if (instance == null) {
            synchronized (SimpleHttpClient.class) {
                if (instance == null) {
                    instance = new SimpleHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * The setters are private and only called here, so these defaults stay fixed for the life of
     * the singleton.
     */
    private SimpleHttpClient() {
        setRetryCount(retryCount);
        setTimeout(timeout);
    }

    /**
     * Returns the whole decoded body. A 401 throws AuthException, and any other failure ends as an
     * IOException.
     */
    public String get(String url, Map<String, String> headers)
            throws URISyntaxException, IOException {
        if (debug) Log.d(TAG, "GETTING:" + url);
        String response = request(url, headers, null, null);
        if (debug) Log.d(TAG, "RESPONSE:" + response);

        return response;
    }

    /**
     * The same attempt loop as JsonHttpClient.request but without redirect or body checks. A 401
     * is rethrown unchanged, and other non-200 statuses are thrown after cleanup without retry.
     * I/O errors repeat the attempt until retryCount tries, and other throwables become an
     * IOException at once.
     */
    private String request(String baseAddress, Map<String, String> headers, byte[] content,
            String contentType) throws URISyntaxException, IOException {
        HttpURLConnection conn;
        DataOutputStream wr;
        FilterInputStream input;
        String response;

        int tries = 0;

        while (true) {
            wr = null;
            input = null;
            IOException statusError = null;
            try {
                conn = openConnection(baseAddress, headers);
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
                // Thrown inside the try but caught by the first handler and rethrown as is, so it
                // is never retried.
                if (status == 401) {
                    throw new AuthException("unauthorized");
                }

                if (status != 200) {
                    // Unexpected status codes are not retried
                    statusError = new IOException("Request response code:" + status);
                } else {
                    input = new BufferedInputStream(conn.getInputStream());
                    // Compressed bodies are unwrapped so the string is built from decoded bytes.
                    if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                        input = new GZIPInputStream(input);
                    }
                    response = new String(readFully(input), "UTF-8");
                    return response;
                }

            } catch (AuthException e) {
                throw e;

            } catch (IOException e) {
                tries++;

                if (tries >= retryCount) {
                    throw e;
                }
                // Starts a new attempt with a fresh connection; the streams of this one are closed
                // in finally first.
                continue;

            } catch (Throwable e) {
                if (debug) Log.w(TAG, "Request " + baseAddress + " exception:\r\n" + e.getMessage());
                throw new IOException(e.getMessage());

            } finally {
                // Runs on every exit, including the status-error path, so streams are closed
                // before statusError is thrown.
                closeQuietly(input);
                if (wr != null) {
                    closeQuietly(wr);
                }
            }
            // Reached only for a status other than 200 and 401, since the other branches return or
            // throw.
            throw statusError;
        }
    }

    private SimpleHttpClient setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    private SimpleHttpClient setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Applies the timeout to connect and read, a fixed User-Agent and then the caller's headers,
     * which win on a name clash.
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
     * Same growth scheme as in JsonHttpClient: 1024 bytes first, then pos plus the old length plus
     * 1024, trimmed at end of stream. A 1500-byte body grows the array to 3072, then the next read
     * returns -1 and it is cut to 1500.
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
     * Swallows and prints close errors so cleanup cannot hide the request's own exception.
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
     * Delegates server checks to the platform's default trust manager, adding a date check on the
     * leaf certificate only when verifyCertificates is set. Client certificates are not rejected.
     */
    private SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        TrustManagerFactory platformTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        platformTrust.init((KeyStore) null);
        final X509TrustManager platformTrustManager = (X509TrustManager) platformTrust.getTrustManagers()[0];
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                if (verifyCertificates && debug)
                    Log.w(TAG, "Client certificate checking:" + authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                if (verifyCertificates) {
                    try {
                        // Fails when the current time is outside the leaf certificate's validity
                        // period, and is rethrown as a CertificateException.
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

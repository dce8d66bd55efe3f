/*
 * Checks that both HTTP clients refuse a TLS server whose self-signed certificate names another
 * host. Afterwards, the platform's default host name check must still be in place.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpClientCertificateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serversWithoutATrustedCertificateForTheirNameAreRefused() throws Exception {
        // a server whose certificate no platform trusts, signed by itself, for another name
        File keys = new File(folder.getRoot(), "server.p12");
        // keytool writes a self-signed EC key pair for CN=example.com into a PKCS12 file; an exit
        // code of 0 is checked before the store is loaded.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-dname", "CN=example.com", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and randomness leave those to the platform defaults; only the
        // server's own key is supplied.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 on loopback takes a free port, read back for the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // The length of 2 matches the "{}" body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertThrows(SSLException.class, () -> JsonHttpClient.getInstance().get(url, null));
            assertThrows(SSLException.class, () -> SimpleHttpClient.getInstance().get(url, null));
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server running.
            server.stop(0);
        }
        // every other secure connection of the app keeps the platform's host name check
        assertSame(platformVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}

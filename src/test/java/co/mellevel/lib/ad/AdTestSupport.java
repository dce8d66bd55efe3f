package co.mellevel.lib.ad;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import co.mellevel.lib.stat.json.DebugLog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;

/** Shared steps of the ad tests: a fresh ad state, Remote Config values handed to its stand-in, the stat log. */
public class AdTestSupport {

    /** Clears the ad objects kept between loads and the remote values, and starts the stat log afresh
     * (the application from the manifest has started Remote Config and the ad manager). */
    public static void reset() throws Exception {
        // AdManager.adCache and AdDisplayer's adCaches are static and outlive a single test in the
        // same JVM, so each test clears them before building its own ads.
        AdManager.adCache.clear();
        // adCaches is private, so only reflection can reach it; passing null to set addresses the
        // static field.
        Field placements = AdDisplayer.class.getDeclaredField("adCaches");
        placements.setAccessible(true);
        placements.set(null, null);
        // Drops the values earlier tests put, so a key set by one test never leaks into the next.
        defaults().clear();
        DebugLog.setEnabled(true);
        ShadowLog.clear();
    }

    /** Hands the Remote Config stand-in a value, as a config fetched from the console would be. */
    public static void remoteValue(String key, String json) throws Exception {
        defaults().put(key, json);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> defaults() throws Exception {
        // Reads the private "defaults" map of the Remote Config instance; the cast is unchecked
        // because reflection returns Object.
        Field field = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        field.setAccessible(true);
        return (Map<String, String>) field.get(FirebaseRemoteConfig.getInstance());
    }

    /** The events StatAgent sent, each as "name Bundle[{...}]". */
    public static List<String> statEvents(String prefix) {
        List<String> events = new ArrayList<>();
        // Only the "StatAgent" tag counts. Callers end the prefix with a space so that "x_show "
        // never matches "x_show_more ...".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatAgent")) {
            if (item.msg.startsWith(prefix)) {
                events.add(item.msg);
            }
        }
        return events;
    }

    /** A PNG of the given size. */
    public static byte[] png(int width, int height) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the bytes.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    /** An image host on this machine answering every path but /missing/... with the image; the caller stops it. */
    public static HttpServer serveImage(final byte[] image) throws IOException {
        // Port 0 lets the system choose a free port, which callers read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean missing = exchange.getRequestURI().getPath().startsWith("/missing/");
                // A length of -1 means no body, so the 404 carries none; the 200 declares exactly
                // image.length bytes.
                exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : image.length);
                if (!missing) {
                    exchange.getResponseBody().write(image);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds (work of background threads posts to it). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Caps the wait at 5 seconds so a condition that never holds fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted so far; the sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

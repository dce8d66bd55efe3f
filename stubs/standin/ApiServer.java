// Stand-in for the VPN backend API (the hosts of manifest meta-data vpn_sdk_api, vpn_sdk_api2, vpn_sdk_vip):
// plain HTTP on the address those settings name, answering the JSON POSTs the client sends through JsonHttpClient.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class ApiServer implements Closeable {
    private static final List<String> pingReports = new ArrayList<>();
    private static final List<String> connReports = new ArrayList<>();
    private static final List<String> feedbacks = new ArrayList<>();

    private final JsonObject data;
    private final Map<Integer, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, Integer> userNames = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newCachedThreadPool(StandIns.DAEMON);

    /** Serves on every address that the meta-data vpn_sdk_api, vpn_sdk_api2 and vpn_sdk_vip of the manifest name. */
    public ApiServer(File manifest, File dataFile) throws IOException {
        data = readJson(dataFile).getAsJsonObject();
        synchronized (ApiServer.class) {
            pingReports.clear();
            connReports.clear();
            feedbacks.clear();
        }
        try {
            for (InetSocketAddress address : apiAddresses(manifest)) {
                HttpServer server = StandIns.bind(() -> HttpServer.create(address, 16));
                server.createContext("/", this::handle);
                server.setExecutor(executor);
                server.start();
                servers.add(server);
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /** Bodies of the ping reports (/reports/ping/) received so far, oldest first. */
    public static synchronized List<String> pingReports() {
        return new ArrayList<>(pingReports);
    }

    /** Bodies of the connection records (/reports/conn/) received so far, oldest first. */
    public static synchronized List<String> connReports() {
        return new ArrayList<>(connReports);
    }

    /** Bodies of the feedback forms (/feedback, manifest meta-data ac_fb_url) received so far, oldest first. */
    public static synchronized List<String> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    static Set<InetSocketAddress> apiAddresses(File manifest) throws IOException {
        String xml = new String(readFully(new java.io.FileInputStream(manifest)), "UTF-8");
        Set<InetSocketAddress> result = new LinkedHashSet<>();
        Matcher m = Pattern.compile("<meta-data([^>]*)>").matcher(xml);
        while (m.find()) {
            String name = attribute(m.group(1), "name");
            if ("vpn_sdk_api".equals(name) || "vpn_sdk_api2".equals(name) || "vpn_sdk_vip".equals(name)) {
                URL url = new URL(attribute(m.group(1), "value"));
                result.add(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()));
            }
        }
        return result;
    }

    private static String attribute(String attrs, String name) {
        Matcher m = Pattern.compile("android:" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject request;
            try {
                JsonElement body = new JsonParser().parse(new String(readFully(exchange.getRequestBody()), "UTF-8"));
                request = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                reply(exchange, 400, "{}");
                return;
            }
            switch (path) {
                case "/activate/":
                    reply(exchange, 200, activate(request).toString());
                    break;
                case "/":
                case "/servers_list/":
                    if (findUser(request) == null) {
                        reply(exchange, 401, "{}");
                    } else {
                        reply(exchange, 200, serverList(request).toString());
                    }
                    break;
                case "/reports/ping/":
                    synchronized (ApiServer.class) {
                        pingReports.add(request.toString());
                    }
                    reply(exchange, 200, "{}");
                    break;
                case "/reports/conn/":
                    synchronized (ApiServer.class) {
                        connReports.add(request.toString());
                    }
                    reply(exchange, 200, "{}");
                    break;
                case "/feedback":
                    // a form names at least one problem; each accepted one gets the next number
                    if (!request.has("questions") || request.getAsJsonArray("questions").size() == 0) {
                        reply(exchange, 400, "{}");
                        break;
                    }
                    JsonObject ticket = new JsonObject();
                    synchronized (ApiServer.class) {
                        feedbacks.add(request.toString());
                        ticket.addProperty("id", feedbacks.size());
                    }
                    reply(exchange, 200, answer(0, ticket).toString());
                    break;
                case "/v2/query/data/remains/":
                    JsonObject user = findUser(request);
                    if (user == null) {
                        reply(exchange, 401, "{}");
                    } else {
                        reply(exchange, 200, answer(0, subscription(user)).toString());
                    }
                    break;
                case "/v3/service/buy/":
                case "/purchase/":
                case "/v2/purchase/":
                    // the licence server's purchase check: no order is ever verified here
                    reply(exchange, 200, answer(1, new JsonObject()).toString());
                    break;
                default:
                    reply(exchange, 404, "{}");
                    break;
            }
        } finally {
            exchange.close();
        }
    }

    /** Creates a user for a new account name (or a nameless request), hands an existing account a fresh token. */
    private synchronized JsonObject activate(JsonObject request) {
        String name = request.has("user_name") ? request.get("user_name").getAsString() : null;
        Integer id = name == null ? null : userNames.get(name);
        if (id == null) {
            id = users.size() + 1;
            if (name != null) {
                userNames.put(name, id);
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", id);
        user.addProperty("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
        user.add("request", request);
        users.put(id, user);
        JsonObject result = new JsonObject();
        result.addProperty("user_id", id);
        result.addProperty("token", user.get("token").getAsString());
        return result;
    }

    private JsonObject findUser(JsonObject request) {
        try {
            return request.has("user_id") ? users.get(request.get("user_id").getAsInt()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The country-keyed list: the request's country section when the data file has one, and DEFAULT. */
    private JsonObject serverList(JsonObject request) {
        JsonObject result = new JsonObject();
        String country = request.has("country") ? request.get("country").getAsString().toUpperCase() : "";
        if (!"DEFAULT".equals(country) && data.has(country)) {
            result.add(country, data.get(country));
        }
        result.add("DEFAULT", data.get("DEFAULT"));
        return result;
    }

    private JsonObject subscription(JsonObject user) {
        JsonObject result = new JsonObject();
        result.addProperty("user_id", user.get("user_id").getAsInt());
        result.addProperty("expire_time", 0L);
        result.addProperty("request_time", System.currentTimeMillis());
        result.addProperty("remain_time", 0L);
        result.addProperty("service_type", 0);
        result.addProperty("auto_renewing", false);
        result.addProperty("product_id", "");
        return result;
    }

    private static JsonObject answer(int code, JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.add("data", data);
        return result;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(bytes);
            gzip.close();
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static JsonElement readJson(File file) throws IOException {
        return new JsonParser().parse(new String(readFully(new java.io.FileInputStream(file)), "UTF-8"));
    }

    static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    public void close() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        executor.shutdownNow();
    }
}

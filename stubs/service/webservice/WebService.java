/*
 * Stand-in for the app's own web service. The real service can't be reached from here, so this
 * small HTTP server (JDK com.sun.net.httpserver and org.json only) answers every route the app
 * calls, computing each answer from its own small data set in stubs/data and serving the media
 * files in stubs/media. Settings point the app at it: iloveny.webservice.url = getBaseUrl(),
 * iloveny.googleapis.url and iloveny.media.url = getRootUrl().
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server: routes under /api/ go to ListingRoutes and ContentRoutes, /maps/api/ to GoogleApis,
 * /media/ to the media folder, /web/ to the CMS records' web pages. Every other answer is a JSON
 * object whose "media/..." and "web/..." values are made absolute URLs of this server.
 */
public class WebService {

    /** Thrown by a route to answer with an HTTP error (the app then reads null). */
    static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its route (path after /api/, no trailing slash) and its query values. */
    static class Request {
        final String route;
        final String rawQuery;
        final Map<String, List<String>> params = new LinkedHashMap<>();

        Request(String route, String rawQuery) {
            this.route = route;
            this.rawQuery = rawQuery == null ? "" : rawQuery;
            addParams(this.rawQuery);
        }

        void addParams(String query) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        String get(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(values.size() - 1);
        }

        List<String> getAll(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.emptyList() : values;
        }

        /** The value as an int, or the default when it is missing or not a number. */
        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        /** The value as a double, or the default when missing or not a number (e.g. "null"). */
        double getDouble(String name, double fallback) {
            try {
                return Double.parseDouble(get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        /** True for "1" or "true". */
        boolean flag(String name) {
            String value = get(name);
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }

        /** The int value, or a 400 answer when it is missing or not a number. */
        int requireInt(String name) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (Exception e) {
                throw new Failure(400, "missing or bad parameter " + name);
            }
        }

        String require(String name) {
            String value = get(name);
            if (value == null || value.isEmpty()) {
                throw new Failure(400, "missing parameter " + name);
            }
            return value;
        }

        /** Values of keys like q[3]=x as a map 3 -> x. */
        Map<String, String> indexed(String prefix) {
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(prefix + "[") && key.endsWith("]")) {
                    result.put(key.substring(prefix.length() + 1, key.length() - 1), entry.getValue().get(entry.getValue().size() - 1));
                }
            }
            return result;
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // A raw value with a stray "%" is taken as it is.
                return text;
            }
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final File mediaDir;
    private final ListingRoutes listingRoutes;
    private final ContentRoutes contentRoutes;
    private final GoogleApis googleApis;
    private final Map<String, List<String>> recorded = new HashMap<>();

    private WebService(int port, File stubsDir) throws IOException {
        DataSet data = new DataSet(new File(stubsDir, "data"));
        this.mediaDir = new File(stubsDir, "media");
        this.listingRoutes = new ListingRoutes(data);
        this.contentRoutes = new ContentRoutes(data, this);
        this.googleApis = new GoogleApis(data);

        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "webservice");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0 = any free port) and returns it running. */
    public static WebService start(int port) throws IOException {
        return new WebService(port, new File(System.getProperty("iloveny.stubs.dir", "stubs")));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The app's service base URL (setting iloveny.webservice.url). */
    public String getBaseUrl() {
        return getRootUrl() + "api/";
    }

    /** The root URL, also the stand-in for the Google web APIs and the media host (settings iloveny.googleapis.url, iloveny.media.url). */
    public String getRootUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The raw query strings that the registration routes (add-user-to-..., update-user-to-...,
     * remove-user-from-out-of-state) and listingcms/email/subscribe were sent, oldest first.
     */
    public List<String> getRecorded(String route) {
        synchronized (recorded) {
            List<String> list = recorded.get(route);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    void record(Request request) {
        synchronized (recorded) {
            recorded.computeIfAbsent(request.route, k -> new ArrayList<>()).add(request.rawQuery);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebService service = start(port);
        System.out.println(service.getBaseUrl());
        Thread.currentThread().join();
    }

    // region Dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/media/")) {
                serveMedia(exchange, path.substring("/media/".length()), "HEAD".equals(method));
                return;
            }
            if (!"GET".equals(method) && !"POST".equals(method)) {
                throw new Failure(405, "method not allowed");
            }

            if (path.startsWith("/web/")) {
                send(exchange, 200, "text/html; charset=utf-8", contentRoutes.webPage(ListingRoutes.parseInt(path.substring("/web/".length()))));
                return;
            }

            JSONObject answer;
            if (path.startsWith("/api/")) {
                Request request = new Request(trimSlashes(URLDecoder.decode(path.substring("/api/".length()), StandardCharsets.UTF_8)), exchange.getRequestURI().getRawQuery());
                if ("POST".equals(method)) {
                    request.addParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                }
                answer = answerApp(request);
            } else if (path.startsWith("/maps/api/")) {
                answer = googleApis.answer(new Request(trimSlashes(path.substring(1)), exchange.getRequestURI().getRawQuery()));
            } else {
                throw new Failure(404, "unknown path " + path);
            }
            send(exchange, 200, absolutize(answer));
        } catch (Failure failure) {
            send(exchange, failure.status, error(failure.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private JSONObject answerApp(Request request) throws Exception {
        JSONObject answer = listingRoutes.answer(request);
        if (answer == null) {
            answer = contentRoutes.answer(request);
        }
        if (answer == null) {
            throw new Failure(404, "unknown route " + request.route);
        }
        return answer;
    }

    private static String trimSlashes(String route) {
        while (route.endsWith("/")) {
            route = route.substring(0, route.length() - 1);
        }
        return route;
    }

    // endregion

    // region Responses

    private void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        JSONObject object = new JSONObject();
        try {
            object.put("error", message);
        } catch (JSONException ignored) {
        }
        return object;
    }

    private void serveMedia(HttpExchange exchange, String name, boolean headOnly) throws IOException {
        File file = new File(mediaDir, name);
        if (!name.matches("[A-Za-z0-9._-]+") || !file.isFile()) {
            send(exchange, 404, error("no media " + name));
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        if (headOnly) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    /**
     * A copy of the answer in which every string starting with "media/" or "web/" (and every
     * src/href "media/..." inside HTML) is an absolute URL of this server, except the entries
     * ({"url": ...}) of an adventure's "images", which the app puts after its media URL.
     */
    JSONObject absolutize(JSONObject answer) throws Exception {
        JSONObject copy = new JSONObject(answer.toString());
        absolutizeObject(copy);
        return copy;
    }

    private void absolutizeObject(JSONObject object) throws Exception {
        for (String key : keysOf(object)) {
            if (key.equals("images") && object.get(key) instanceof JSONArray && object.getJSONArray(key).optJSONObject(0) != null) {
                continue;
            }
            object.put(key, absolutizeValue(object.get(key)));
        }
    }

    private Object absolutizeValue(Object value) throws Exception {
        if (value instanceof JSONObject) {
            absolutizeObject((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, absolutizeValue(array.get(i)));
            }
        } else if (value instanceof String) {
            String text = (String) value;
            if (text.startsWith("media/") || text.startsWith("web/")) {
                return getRootUrl() + text;
            }
            return text.replace("src=\"media/", "src=\"" + getRootUrl() + "media/")
                    .replace("href=\"media/", "href=\"" + getRootUrl() + "media/");
        }
        return value;
    }

    private static List<String> keysOf(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // endregion
}

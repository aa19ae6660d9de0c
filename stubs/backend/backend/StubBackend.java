// Stand-in for the app's backend server: the WordPress-style JSON API under /wp-json/ that
// helper/RESTClient talks to. This class is the HTTP server and its request parsing (query string,
// url-encoded form, multipart form with files); the state lives in Store, the endpoints in Endpoints.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubBackend {

    /** An endpoint: answers a request with a JSON body, or throws Failure. */
    public interface Handler {
        JsonElement handle(Request request) throws IOException;
    }

    /** What a request sent: its parameters (query and body, the body winning) and uploaded files. */
    public static final class Request {
        public final String method;
        /** "http://host:port" as the client addressed this server. */
        public final String baseUrl;
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Field name to the path ("/uploads/...") of the kept file. */
        public final Map<String, String> files = new LinkedHashMap<>();

        Request(String method, String baseUrl) {
            this.method = method;
            this.baseUrl = baseUrl;
        }

        public boolean has(String key) {
            return params.containsKey(key);
        }

        /** The trimmed value, or "" when it was not sent. */
        public String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value.trim();
        }

        /** A stored path of this server ("/uploads/...") as an absolute URL; other values as they are. */
        public String url(String path) {
            return path.startsWith("/") ? baseUrl + path : path;
        }
    }

    /** An error answer, in the shape WordPress gives: {code, message, data{status}}. */
    public static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        public Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("code", code);
            json.addProperty("message", getMessage());
            JsonObject data = new JsonObject();
            data.addProperty("status", status);
            json.add("data", data);
            return json;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String PREFIX = "/wp-json/";
    private static final String UPLOADS = "/uploads/";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private HttpServer server;
    private int port;
    private final Store store;
    private final Map<String, Handler> routes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Path uploadDir;
    private final AtomicInteger uploadCount = new AtomicInteger();

    /** Starts on 127.0.0.1:port (0 picks a free port), seeded from the data file. */
    public static StubBackend start(int port) throws IOException {
        return new StubBackend(port, Paths.get(System.getProperty("stub.backend.data", "stubs/backend/data.json")));
    }

    private StubBackend(int port, Path dataFile) throws IOException {
        store = Store.load(dataFile);
        Endpoints.register(routes, store);
        // Uploaded files go only into this temporary directory, and each is marked for deletion
        // when the JVM exits, so they are served under "/uploads/" only while this process runs.
        // WordPress, by contrast, keeps media uploads on disk across restarts.
        uploadDir = Files.createTempDirectory("stub-backend-uploads");
        listen(port);
        log("listening on http://127.0.0.1:" + port() + PREFIX + " (data " + dataFile + ")");
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public int port() {
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    /** Listens again on its port after stop, with the state it had. */
    public void restart() throws IOException {
        listen(port);
    }

    /** The last OTP issued for the number (tests cannot read the SMS it stands for), or null. */
    public String lastOtp(String mobile) {
        return store.lastOtp(mobile);
    }

    /** Port from the first argument, else the system property stub.backend.port, else 18080. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.backend.port", 18080);
        start(port);
        // the server's dispatcher thread keeps the JVM running until it is killed
    }

    static void log(String message) {
        System.out.println("[stub-backend] " + message);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JsonElement body;
        try {
            if (path.startsWith(UPLOADS) && ex.getRequestMethod().equals("GET")) {
                serveUpload(ex, path.substring(UPLOADS.length()));
                return;
            }
            String endpoint = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).replaceAll("/+$", "") : path;
            // Any HTTP method reaches the handler stored for a path, and only an unknown path
            // gives rest_no_route; WordPress also checks the method and answers a route whose
            // method has no handler with that same 404 rest_no_route.
            Handler handler = routes.get(endpoint);
            if (handler == null) {
                throw new Failure(404, "rest_no_route", "No route was found matching the URL and request method");
            }
            Request request = parse(ex);
            synchronized (store) {
                body = handler.handle(request);
            }
        } catch (Failure f) {
            status = f.status;
            body = f.toJson();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = new Failure(500, "internal_error", String.valueOf(e)).toJson();
        }
        send(ex, status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        log(ex.getRequestMethod() + " " + path + " -> " + status);
    }

    private void serveUpload(HttpExchange ex, String name) throws IOException {
        Path file = uploadDir.resolve(name).normalize();
        if (!file.startsWith(uploadDir) || !Files.isRegularFile(file)) {
            throw new Failure(404, "not_found", "No such file");
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
        log("GET " + UPLOADS + name + " -> 200");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Request parse(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        Request request = new Request(ex.getRequestMethod(), "http://" + (host != null ? host : "127.0.0.1:" + port()));
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, request.params);

        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type != null ? type : "");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), request);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Parts are separated by "--boundary" lines; each has headers, a blank line, then its bytes. */
    private void parseMultipart(byte[] body, String boundary, Request request) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blankLine, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + blankLine.length;
            int dataEnd = Math.max(dataStart, next - 2);
            String name = headerAttribute(head, "name");
            String filename = headerAttribute(head, "filename");
            if (name != null && filename == null) {
                request.params.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
            } else if (name != null && dataEnd > dataStart) {
                String stored = uploadCount.incrementAndGet() + "-" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
                Path file = uploadDir.resolve(stored);
                try (OutputStream out = Files.newOutputStream(file)) {
                    out.write(body, dataStart, dataEnd - dataStart);
                }
                file.toFile().deleteOnExit();
                request.files.put(name, UPLOADS + stored);
            }
            pos = next;
        }
    }

    private static String headerAttribute(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

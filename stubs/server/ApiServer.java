// Stand-in for the SDK's backend (https://api.example/, which is not available here): serves the
// forward, config and log-upload endpoints on 127.0.0.1, for tests and the example.
// Run: java stubs/server/ApiServer.java <port> <dataDir>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    static final String FORWARD_SECRET = "YOUR_BUSINESS_EVENT_SECRET";
    static final String BAD_SIGNATURE = "{\"error\": \"Authentication Failed: Signature not matching\"}";
    static final String BAD_SERVICE = "{\"error\": \"Authentication Failed: Service details invalid\"}";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Path.of(args[1]));
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + "/");
    }

    /** Binds 127.0.0.1:port and starts serving; stop it with {@code server.stop(0)}. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> handle(exchange, dataDir, base));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, Path dataDir, String base) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        int status;
        String body;
        try {
            Properties service = new Properties();
            try (var in = Files.newBufferedReader(dataDir.resolve("service.properties"))) {
                service.load(in);
            }
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String date = exchange.getRequestHeaders().getFirst("X_DATE");
            String auth = exchange.getRequestHeaders().getFirst("X_AUTHORIZATION");
            String serviceKey = service.getProperty("serviceKey");
            if (method.equals("GET") && path.matches("api/forwardServer/[^/]+")) {
                if (!verify(auth, FORWARD_SECRET, canonical(method, path, date, params), date)) {
                    status = 401;
                    body = BAD_SIGNATURE;
                } else if (!path.substring("api/forwardServer/".length()).equals(serviceKey)
                        || !service.getProperty("appSecret").equals(params.get("appSecret"))) {
                    status = 401;
                    body = BAD_SERVICE;
                } else {
                    // The forward endpoint is the licence check, and this stand-in always refuses:
                    // its answer carries an expiry date that has passed.
                    status = 200;
                    body = "{\"baseUrl\": \"" + base + "\", \"expiryDate\": 1000}";
                }
            } else if (method.equals("GET") && path.equals("api/config")) {
                String ids = params.get("deploymentIds");
                if (!verify(auth, service.getProperty("appSecret"), canonical(method, path, date, params), date)) {
                    status = 401;
                    body = BAD_SIGNATURE;
                } else if (!serviceKey.equals(params.get("serviceKey"))) {
                    status = 401;
                    body = BAD_SERVICE;
                } else if (ids == null || ids.trim().isEmpty()) {
                    status = 400;
                    body = "{\"error\": \"deploymentIds may not be empty\"}";
                } else {
                    status = 200;
                    body = configs(dataDir, base, ids);
                    if (body == null) {
                        status = 400;
                        body = "{\"error\": \"Deployments not enabled for Service\"}";
                    }
                }
            } else if (method.equals("POST") && path.startsWith("api/logs/")) {
                String upload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!verify(auth, service.getProperty("uploadToken"), canonical(method, path, date, Map.of()), date)) {
                    status = 401;
                    body = BAD_SIGNATURE;
                } else if (!serviceKey.equals(exchange.getRequestHeaders().getFirst("X_SERVICE_KEY"))) {
                    status = 401;
                    body = BAD_SERVICE;
                } else {
                    System.out.println(upload);
                    synchronized (ApiServer.class) {
                        Files.writeString(dataDir.resolve("uploads.log"), "POST /" + path + "\n" + upload + "\n----\n",
                                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    status = 200;
                    body = "true";
                }
            } else {
                status = 404;
                body = "{\"error\": \"Not found\"}";
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"error\": \"" + e.toString().replace("\\", "\\\\").replace("\"", "'") + "\"}";
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The "configs" answer for the comma-separated ids, or null if one has no deployment file. */
    static String configs(Path dataDir, String base, String ids) throws IOException {
        Set<String> wanted = new LinkedHashSet<>();
        for (String id : ids.split(",", -1)) {
            wanted.add(id.trim());
        }
        StringBuilder sb = new StringBuilder("{\"configs\": {");
        for (String id : wanted) {
            Path file = dataDir.resolve("deployments").resolve(id + ".json");
            if (!id.matches("[A-Za-z0-9_-]+") || !Files.isRegularFile(file)) {
                return null;
            }
            if (sb.charAt(sb.length() - 1) != '{') {
                sb.append(", ");
            }
            String config = Files.readString(file, StandardCharsets.UTF_8).trim().replace("{base}", base);
            sb.append('"').append(id).append("\": ").append(config);
        }
        return sb.append("}}").toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new TreeMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** The text the SDK signs: method, path, date, then the non-empty params in key order. */
    static String canonical(String method, String path, String date, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(method + "\n" + path + "\n" + date + "\n");
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                sb.append(e.getKey().replaceAll("\\[(.+?)\\]", "[]")).append('=').append(e.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    static boolean verify(String auth, String secret, String canonical, String date) throws Exception {
        if (auth == null || date == null || secret == null) {
            return false;
        }
        String expected = "VENDOR:" + sign(canonical, sign(secret, date));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), auth.getBytes(StandardCharsets.UTF_8));
    }

    static String sign(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes()));
    }
}

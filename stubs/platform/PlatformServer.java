/*
 * Stand-in for the platform's server, which is not part of this project. It runs on loopback (an
 * ephemeral port) for the tests and the example, and answers the SDK's requests to /api/v2 from
 * what it was given:
 * - Catalog {"command":"bootstrap","androidPackage":P}: {"appId","localytics"} registered for P, or {}.
 * - GetUpdates {"versions":...}: the updates that the reported versions lack, each zip served at its url.
 * - Upload (one argument line, then the file's bytes): keeps the bytes and answers the url serving them.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer {
    private final HttpServer server;
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    private final List<JSONObject> updates = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to store as the SDK's "app"/"server" state. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server was asked, one line a request: the action, or the path of a GET. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void registerApp(String androidPackage, String appId, String localytics) throws Exception {
        apps.put(androidPackage, new JSONObject().put("appId", appId).put("localytics", localytics));
    }

    /**
     * Holds an update of the hub files: a zip of name/... (each path of contents under name/, with
     * name/version.txt holding version) that GetUpdates offers to clients whose versions[layer][name]
     * differ from version.
     */
    public String addUpdate(String action, String layer, String name, String version, Map<String, String> contents) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name + "/version.txt"));
            out.write(version.getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> file : contents.entrySet()) {
                out.putNextEntry(new ZipEntry(name + "/" + file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        String path = "/files/" + layer + "-" + name + "-" + version + ".zip";
        files.put(path, zip.toByteArray());
        updates.add(new JSONObject().put("url", url() + path).put("action", action)
                .put("layer", layer).put("name", name).put("version", version));
        return url() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET")) {
                requests.add("GET " + path);
                byte[] file = files.get(path);
                respond(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            int newline = 0;
            while (newline < body.length && body[newline] != '\n') {
                newline++;
            }
            JSONObject request = new JSONObject(new String(body, 0, newline, StandardCharsets.UTF_8));
            String action = request.optString("action");
            requests.add(action);
            JSONObject data = request.optJSONObject("data");
            String answer;
            if (action.equals("Catalog")) {
                JSONObject app = apps.get(data.optString("androidPackage"));
                answer = app == null ? "{}" : app.toString();
            } else if (action.equals("GetUpdates")) {
                answer = getUpdates(data.optJSONObject("versions")).toString();
            } else if (action.equals("Upload")) {
                String filePath = "/files/upload-" + files.size() + "." + data.optString("fileSuffix");
                files.put(filePath, Arrays.copyOfRange(body, Math.min(newline + 1, body.length), body.length));
                answer = url() + filePath;
            } else {
                respond(exchange, 400, new byte[0]);
                return;
            }
            respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            respond(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject getUpdates(JSONObject versions) throws Exception {
        JSONArray needed = new JSONArray();
        synchronized (updates) {
            for (JSONObject update : updates) {
                JSONObject layer = versions == null ? null : versions.optJSONObject(update.getString("layer"));
                String have = layer == null ? "" : layer.optString(update.getString("name"));
                if (!have.equals(update.getString("version"))) {
                    needed.put(new JSONObject().put("url", update.get("url")).put("action", update.get("action"))
                            .put("layer", update.get("layer")).put("name", update.get("name")));
                }
            }
        }
        JSONObject answer = new JSONObject().put("bNeedUpdate", needed.length() > 0);
        if (needed.length() > 0) {
            answer.put("updates", needed);
        }
        return answer;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

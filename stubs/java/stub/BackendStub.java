/*
 * Stub: a small working replacement for the SDK's backend at http://bootstrap-host.example/
 * (com.android.mto.bootstrap.helper.Constants), which can't be had here. stubs/hosts points that
 * name at 127.0.0.1, where this listens on port 80.
 *   check_ip.php                answers the address that the request came from;
 *   do=Notify.show              {"show":…,"notify":…} from the notice held for the posted package;
 *   do=Bannedv2.Bann            {"banned":…,"url":…,"notify":…} from the packages held as banned;
 *   do=Tracking.submitTracking  and do=Log.sendLog are recorded with their fields (recorded()).
 * What it holds is read from settings (stubs/backend.properties):
 *   notify.<package>=<notice>   banned.<package>=<download url>   banned.<package>.notify=<text>
 * Run alone, as root: java stubs/java/stub/BackendStub.java stubs/backend.properties
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BackendStub {
    private final Properties settings;
    private final HttpServer server;
    private final List<Map<String, String>> recorded = Collections.synchronizedList(new ArrayList<>());

    /** Listens on 127.0.0.1:80 with the given settings. */
    public BackendStub(Properties settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BackendStub(settings(args[0]));
        System.out.println("backend stub on http://127.0.0.1:80/");
    }

    /** Reads a settings file such as stubs/backend.properties, in UTF-8. */
    public static Properties settings(String path) throws IOException {
        Properties settings = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        return settings;
    }

    /** The tracking posts and logs received so far, each as its fields. */
    public List<Map<String, String>> recorded() {
        return new ArrayList<>(recorded);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/check_ip.php")) {
            reply(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress());
            return;
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String pkg = form.get("package");
        String action = String.valueOf(form.get("do"));
        switch (action) {
            case "Notify.show": {
                String notice = settings.getProperty("notify." + pkg);
                reply(exchange, 200, "{\"show\":\"" + (notice != null) + "\",\"notify\":" + quote(notice) + "}");
                break;
            }
            case "Bannedv2.Bann": {
                String url = settings.getProperty("banned." + pkg);
                reply(exchange, 200, "{\"banned\":\"" + (url != null) + "\",\"url\":" + quote(url)
                        + ",\"notify\":" + quote(settings.getProperty("banned." + pkg + ".notify")) + "}");
                break;
            }
            case "Tracking.submitTracking":
            case "Log.sendLog":
                recorded.add(form);
                System.out.println("backend stub recorded " + form);
                reply(exchange, 200, "{\"result\":\"ok\"}");
                break;
            default:
                reply(exchange, 404, "{\"error\":\"unknown action " + action + "\"}");
        }
    }

    /** Parses a form-encoded body or query into its fields, in order. */
    static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body == null || body.isEmpty() ? new String[0] : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static String quote(String text) {
        if (text == null) {
            return "\"\"";
        }
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in: a plain stand-in for the OAuth sign-in server behind ZME_Base.DIALOG_BASE_URL, a
 * sign-in service that is not rebuilt. It listens on a free port of 127.0.0.1; a run sets
 * ZME_Base.DIALOG_BASE_URL to baseUrl() after constructing ZME_Base.
 *   GET  oauth/authorize    redirects to zmConnect://success?code=…&state=… with a new one-time
 *                           code for the client_id (an error_code there when client_id is missing);
 *   POST oauth/accesstoken  trades a code that it issued to that client_id for
 *                           {"access_token":…,"expires":…}, and answers an error for any other.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthStub {
    private static final int EXPIRES_SECONDS = 3600;

    private final HttpServer server;
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    public OAuthStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/accesstoken", this::accessToken);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = BackendStub.form(exchange.getRequestURI().getRawQuery());
        String clientId = query.get("client_id");
        String location;
        if (clientId == null) {
            location = "zmConnect://success?error_code=-1&error_type=invalid_request&error_message=client_id%20missing";
        } else {
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, clientId);
            location = "zmConnect://success?code=" + code + "&state="
                    + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = BackendStub.form(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = form.get("code");
        String clientId = code == null ? null : codes.remove(code);
        if (clientId != null && clientId.equals(form.get("client_id"))) {
            BackendStub.reply(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID()
                    + "\",\"expires\":" + EXPIRES_SECONDS + "}");
        } else {
            BackendStub.reply(exchange, 400,
                    "{\"error_code\":-6,\"error_type\":\"invalid_code\",\"error_message\":\"code was not issued\"}");
        }
    }
}

// Stand-in for Instagram's sign-in server, on 127.0.0.1: signIn() hands out a code as the sign-in
// page would, and POST /oauth/access_token exchanges it, once, for an access token and the user.
package instagram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InstagramServer {
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    private final Map<String, String> usersByCode = new ConcurrentHashMap<>();

    public InstagramServer() throws IOException {
        server.createContext("/oauth/access_token", this::accessToken);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String signIn(String username) {
        String code = UUID.randomUUID().toString();
        usersByCode.put(code, username);
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String code = null;
        for (String pair : form.split("&"))
            if (pair.startsWith("code="))
                code = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        // Only grant_type and code are checked here; client_id, client_secret and redirect_uri are
        // ignored, unlike an OAuth 2.0 token endpoint such as Instagram's, which authenticates the
        // client.
        String username = form.contains("grant_type=authorization_code") && code != null ? usersByCode.remove(code) : null;
        byte[] body = (username == null ? "{\"error_message\": \"No matching code found.\"}"
                : "{\"access_token\": \"" + UUID.randomUUID() + "\", \"user\": {\"username\": \"" + username + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(username == null ? 400 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

/*
 * Stand-in for the billing side of the app's own server (the /v1/pro/ paths ProAccess and
 * ProActivity call through ApiClient), used by the start and tests when running under Robolectric
 * here; not part of the app. Nothing can be bought here, so it always answers unpaid:
 *   POST .../v1/pro/refresh   -> 200 {"certificate": ""}   (no licence: ProAccess stays off)
 *   POST .../v1/pro/checkout  -> 200 {"url": ""}           (no payment page: ProActivity says so)
 * Anything else under it is 404. Requests may arrive with a leading host segment; only the end of
 * the path is matched.
 */
package app.ixtarex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class BillingStandIn implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = !"POST".equals(exchange.getRequestMethod()) ? null
                    : path.endsWith("/v1/pro/refresh") ? "{\"certificate\":\"\"}"
                    : path.endsWith("/v1/pro/checkout") ? "{\"url\":\"\"}" : null;
            exchange.getRequestBody().readAllBytes();
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}

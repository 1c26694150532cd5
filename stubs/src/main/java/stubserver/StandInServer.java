/*
 * Stand-in for the game's servers (configuration, exchange, receipts, push, remote config, S3, help
 * desk, telemetry collector, age assurance...): one small HTTP server on 127.0.0.1 that the example
 * and the tests point the address settings at. Each part registers the paths it needs with route();
 * every request that reaches it is printed and kept in `requests`.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** One request as it reached the server: caller's address, method, path with query, headers, body. */
    public static final class Request {
        public final String address, method, path, body;
        public final Map<String, List<String>> headers;

        Request(String address, String method, String path, Map<String, List<String>> headers, String body) {
            this.address = address;
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** Answers one request; return null for 404. */
    public interface Route {
        Response answer(Request request) throws IOException;
    }

    public static final class Response {
        public final int status;
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static HttpServer server;
    public static final List<Request> requests = new CopyOnWriteArrayList<>();

    /** Starts the server once; returns its base address, "http://127.0.0.1:PORT". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return baseUrl();
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves every path under prefix with route. */
    public static synchronized void route(String prefix, Route route) throws IOException {
        start();
        try {
            server.removeContext(prefix);
        } catch (IllegalArgumentException none) {
            // first registration of this prefix
        }
        server.createContext(prefix, new Handler(route));
    }

    private static final class Handler implements HttpHandler {
        private final Route route;

        Handler(Route route) {
            this.route = route;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Request request = new Request(exchange.getRemoteAddress().getAddress().getHostAddress(),
                    exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), read(exchange.getRequestBody()));
            requests.add(request);
            String line = request.toString();
            System.out.println("stand-in server: " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
            Response response = route.answer(request);
            if (response == null) response = new Response(404, "");
            byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private StandInServer() {
    }
}

/*
 * Tests HttpRequest and HttpResponse against a loopback HttpServer. /old redirects to /new with an
 * absolute Location. /new gzips back the X-Token header and the request URI it received. /broken
 * answers 503 with a JSON error body. The tests check that redirects are followed, gzip bodies are
 * decoded and error bodies still parse. They also check that a refused connection gives status 0
 * and a Client failure message instead of an exception.
 */
package com.eldatec.libs.secnet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/old", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/new?from=old");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/new", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                // Echoes the header and URI so the test sees what the client sent after following
                // the redirect.
                gzip.write(("token=" + exchange.getRequestHeaders().getFirst("X-Token") + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // The declared length is the compressed size, and Content-Encoding gzip leaves the
            // unzipping to the client.
            exchange.sendResponseHeaders(200, zipped.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zipped.toByteArray());
            }
        });
        server.createContext("/broken", exchange -> {
            byte[] body = "{\"error\":\"broken\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpRequest request(String path) {
        // The server sees this header as a+b, so the client form-encodes the value "a b" before
        // sending it.
        return HttpRequest.create(RuntimeEnvironment.getApplication()).withUrl(base + path)
                .withHeaders(Map.of("X-Token", "a b"), true).withConnectTimeout(2000).withReadTimeout(2000)
                .withSecureNetworking(false);
    }

    @Test
    public void followsRedirectToAbsoluteLocationAndUnzipsBody() {
        HttpResponse response = request("/old").get();
        assertEquals(200, response.getStatusCode());
        // The body is token=a+b followed by the redirected URI /new?from=old, readable only
        // because the gzip body was decoded.
        assertEquals("token=a+b /new?from=old", response.getBody());
    }

    @Test
    public void errorBodyAndClientFailure() {
        HttpResponse response = request("/broken").get();
        assertEquals(503, response.getStatusCode());
        assertEquals("broken", response.getBodyAsJson().optString("error"));

        // With the server stopped the connection fails, and the client reports that as a response
        // rather than throwing.
        server.stop(0);
        HttpResponse failure = request("/broken").get();
        assertEquals(0, failure.getStatusCode());
        assertTrue(failure.getStatusMessage().startsWith("Client failure"));
    }
}

/*
 * Stand-in for the remote config server and the speed-test servers, which cannot be reached here:
 * a small HTTP server on 127.0.0.1. GET /config/back/ answers, only with the X-CLIENT-ID and
 * X-CLIENT-SECRET headers (401 otherwise), a config whose latency, download and upload servers
 * name this server's /speed, which answers HEAD pings, streams bytes on GET and takes uploads on POST.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class StandInServer {
    private static final int DOWNLOAD_BYTES = 16 * 1024 * 1024;
    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config/back/", this::config);
        server.createContext("/speed", this::speed);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A client that sends every request to 127.0.0.1 on the given port, whatever scheme and host
     * its URL names: the setting that points the SDK's fixed config URL at a local server.
     */
    public static OkHttpClient clientTo(int port) {
        return new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                .build())).build();
    }

    private void config(HttpExchange exchange) throws IOException {
        final Headers headers = exchange.getRequestHeaders();
        if (!headers.containsKey("X-CLIENT-ID") || !headers.containsKey("X-CLIENT-SECRET")) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        final String servers = "[{\"name\": \"stand-in\", \"endpoint\": \"http://127.0.0.1:" + getPort() + "/speed\"}]";
        final byte[] body = ("{\"content\": {\"config\": {"
                + "\"speedtest\": {\"download_duration_bg\": 1000, \"upload_duration_bg\": 1000, \"test_config\": {"
                + "\"server_selection_method\": \"max_latency_threshold\", \"latency_servers\": " + servers
                + ", \"download_servers\": " + servers + ", \"upload_servers\": " + servers + "}},"
                + "\"background\": {\"core_enabled\": true}}}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void speed(HttpExchange exchange) throws IOException {
        try {
            switch (exchange.getRequestMethod()) {
                case "GET":
                    exchange.sendResponseHeaders(200, DOWNLOAD_BYTES);
                    final OutputStream out = exchange.getResponseBody();
                    final byte[] chunk = new byte[8192];
                    for (int sent = 0; sent < DOWNLOAD_BYTES; sent += chunk.length) {
                        out.write(chunk);
                    }
                    break;
                case "POST":
                    final InputStream in = exchange.getRequestBody();
                    final byte[] buffer = new byte[8192];
                    while (in.read(buffer) != -1) {
                        // the upload is only taken
                    }
                    exchange.sendResponseHeaders(200, -1);
                    break;
                default:
                    exchange.sendResponseHeaders(200, -1);
            }
        } catch (IOException e) {
            // the client stopped reading once its download time was up
        } finally {
            exchange.close();
        }
    }
}

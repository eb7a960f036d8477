/*
 * Stands in for the speed test host that SpeedTestDialog downloads its test file from (HOST, over
 * plain HTTP through the proxy setting). GET /test_<N>m.zip answers a body of N MiB with its
 * Content-Length, made as it is sent; any other path is 404.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpeedTestService implements StubServer.Service {

    public static final String HOST = "tpdb.speed2.hinet.net";

    private static final Pattern FILE = Pattern.compile("/test_(\\d{1,4})m\\.zip");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = FILE.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            StubServer.reply(ex, 404, "text/plain", "not found");
            return;
        }
        long length = Long.parseLong(m.group(1)) << 20;
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, length);
        byte[] chunk = new byte[65536];
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0; sent < length; sent += chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, length - sent));
            }
        }
    }
}

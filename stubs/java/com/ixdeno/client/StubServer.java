/*
 * Stand-in for the game's web servers (update manifest and apk, account API, report intake): one
 * small server on 127.0.0.1 on the JDK's com.sun.net.httpserver, with the port and folder given
 * when it starts. GET serves the file at the path from its folder (query ignored): whole with 200,
 * from "Range: bytes=N-" with 206, 416 when N is at or past the end, 404 when missing. POST to
 * /app/report stores the body as a new file <type>-N.txt in the folder's reports/, or answers 503
 * with Retry-After while a file "hold" in the folder holds seconds.
 */
package com.ixdeno.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final Pattern TYPE = Pattern.compile("(?:^|&)type=([a-z]+)");
    final HttpServer http;
    final File dir;

    public StubServer(int port, File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** the port that the app's bundled asset-source.txt names. */
    public static int appPort() throws IOException {
        String line = Files.readAllLines(new File("src/main/assets/asset-source.txt").toPath()).get(0);
        return Integer.parseInt(line.trim().replaceAll(".*:", ""));
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if ("POST".equals(x.getRequestMethod()) && "/app/report".equals(path)) {
                File hold = new File(dir, "hold");
                if (hold.isFile()) {
                    x.getResponseHeaders().set("Retry-After", Files.readString(hold.toPath()).trim());
                    x.sendResponseHeaders(503, -1);
                    return;
                }
                String q = x.getRequestURI().getQuery();
                Matcher t = TYPE.matcher(q == null ? "" : q);
                File reports = new File(dir, "reports");
                reports.mkdirs();
                // written whole under a passing name, then given its own in one step
                File part = File.createTempFile("incoming", ".part", reports);
                try (InputStream in = x.getRequestBody()) {
                    Files.write(part.toPath(), in.readAllBytes());
                }
                Files.move(part.toPath(), new File(reports, (t.find() ? t.group(1) : "report") + "-"
                    + part.getName().replaceAll("\\D", "") + ".txt").toPath(), StandardCopyOption.ATOMIC_MOVE);
                x.sendResponseHeaders(200, -1);
                return;
            }
            File f = new File(dir, path);
            if (path.contains("..") || !f.isFile()) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            long len = f.length();
            String range = x.getRequestHeaders().getFirst("Range");
            Matcher m = RANGE.matcher(range == null ? "" : range);
            long from = m.matches() ? Long.parseLong(m.group(1)) : 0;
            if (m.matches() && from >= len) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + len);
                x.sendResponseHeaders(416, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Type",
                path.endsWith(".json") || path.startsWith("/api/") ? "application/json" : "application/octet-stream");
            if (m.matches()) {
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
            }
            x.sendResponseHeaders(m.matches() ? 206 : 200, len - from);
            try (RandomAccessFile r = new RandomAccessFile(f, "r"); OutputStream o = x.getResponseBody()) {
                r.seek(from);
                byte[] buf = new byte[65536];
                for (int n; (n = r.read(buf)) > 0; ) o.write(buf, 0, n);
            }
        } finally {
            x.close();
        }
    }
}

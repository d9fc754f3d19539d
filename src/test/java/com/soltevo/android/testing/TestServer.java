/*
 * Listens on a free loopback port and serves each connection on its own daemon thread. Each
 * request line and its headers are parsed and the path's request count goes up. POST bodies are
 * stored, while GET and HEAD are answered from the Entry registered for the path. The maps are
 * concurrent because tests write them while connection threads read them. Every answer closes the
 * connection, and close() shuts the listener and any sockets still open.
 */
package com.soltevo.android.testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP/1.1 server on loopback for the tests: serves files with Range, Content-Length and
 * Content-Disposition, answers with a chosen error, and keeps the last POST body of each path.
 */
public class TestServer implements AutoCloseable {
    /**
     * An entry either serves body or, when code is non-zero, answers only with that status.
     */
    private static class Entry {
        byte[] body;
        String disposition;
        /**
         * When false, Content-Length and Accept-Ranges are left out and Range headers are ignored.
         */
        boolean sendLength = true;
        int code;
        String message;
        /**
         * Zero means the whole body is sent at once.
         */
        int bytesPerSecond;
    }

    private final ServerSocket socket;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> posts = new ConcurrentHashMap<>();
    private final Map<String, String> postTypes = new ConcurrentHashMap<>();
    /**
     * Tracks live connections so close() can cut downloads still in progress.
     */
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    public TestServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "TestServer");
        // A daemon thread never keeps the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }

    public void put(String path, byte[] body) {
        put(path, body, null, true);
    }

    public void put(String path, byte[] body, String contentDisposition, boolean sendLength) {
        Entry e = new Entry();
        e.body = body;
        e.disposition = contentDisposition;
        e.sendLength = sendLength;
        // Replaces any earlier entry for the path, including a failure or throttle set on it.
        entries.put(path, e);
    }

    /** Answers every request for the path with this status. */
    public void fail(String path, int code, String message) {
        Entry e = new Entry();
        e.code = code;
        e.message = message;
        entries.put(path, e);
    }

    /** Sends the path's body at most this fast, so that a download can be caught while it runs. */
    public void throttle(String path, int bytesPerSecond) {
        // The path must already have an entry, or get returns null and this call throws.
        entries.get(path).bytesPerSecond = bytesPerSecond;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    public int requests(String path) {
        AtomicInteger n = counts.get(path);
        // A path never requested counts as 0.
        return n == null ? 0 : n.get();
    }

    public byte[] lastPost(String path) {
        return posts.get(path);
    }

    public String lastPostType(String path) {
        return postTypes.get(path);
    }

    @Override
    public void close() throws IOException {
        // Closing the listener makes accept throw, which ends the accept loop.
        socket.close();
        for (Socket s : open) s.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                open.add(s);
                Thread t = new Thread(() -> serve(s), "TestServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = c.getInputStream();
            String request = readLine(in);
            // A connection that sends nothing, or only an empty line, is dropped unanswered.
            if (request == null || request.isEmpty()) return;
            String[] parts = request.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int i = line.indexOf(':');
                if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
            }
            // The path is the raw request target, so a query string becomes part of the key.
            String path = parts[1];
            // Counted before any answer, so POSTs, 404s and failures all add to requests().
            counts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            OutputStream out = c.getOutputStream();
            if (parts[0].equals("POST")) {
                posts.put(path, readBody(in, headers));
                // A missing Content-Type is stored as the string "null".
                postTypes.put(path, String.valueOf(headers.get("content-type")));
                // POST is answered with OK whatever entry the path has.
                respond(out, "200 OK", new byte[]{'O', 'K'}, null, true, null, 0);
                return;
            }
            Entry e = entries.get(path);
            if (e == null) {
                respond(out, "404 Not Found", new byte[0], null, true, null, 0);
            } else if (e.code != 0) {
                respond(out, e.code + " " + e.message, new byte[0], null, true, null, 0);
            } else {
                byte[] body = e.body;
                String status = "200 OK";
                String contentRange = null;
                String range = headers.get("range");
                // Range is honoured only when the entry sends a length and the header has the
                // bytes= form.
                if (range != null && e.sendLength && range.startsWith("bytes=")) {
                    // The -1 limit keeps an empty end, so bytes=100- on 300 bytes gives start 100
                    // and end 299, while bytes=0-999 is clamped to end 299.
                    String[] r = range.substring(6).split("-", -1);
                    int start = Integer.parseInt(r[0].trim());
                    int end = r[1].trim().isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1].trim()), body.length - 1);
                    // A start at or beyond the body's length cannot be served, so it gets 416 with
                    // an empty body.
                    if (start >= body.length) {
                        respond(out, "416 Range Not Satisfiable", new byte[0], null, true, null, 0);
                        return;
                    }
                    // For the 100- example this reads "bytes 100-299/300", and the part is 200
                    // bytes.
                    contentRange = "bytes " + start + "-" + end + "/" + body.length;
                    byte[] part = new byte[end - start + 1];
                    System.arraycopy(body, start, part, 0, part.length);
                    body = part;
                    status = "206 Partial Content";
                }
                // HEAD gets the same headers, length included, but no body.
                respond(out, status, parts[0].equals("HEAD") ? null : body, e.disposition, e.sendLength, contentRange, e.bytesPerSecond, body.length);
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            open.remove(s);
        }
    }

    private static void respond(OutputStream out, String status, byte[] body, String disposition, boolean sendLength,
                                String contentRange, int bytesPerSecond) throws IOException, InterruptedException {
        // The length is taken from the body, so this form needs a non-null body.
        respond(out, status, body, disposition, sendLength, contentRange, bytesPerSecond, body.length);
    }

    private static void respond(OutputStream out, String status, byte[] body, String disposition, boolean sendLength,
                                String contentRange, int bytesPerSecond, int length) throws IOException, InterruptedException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        h.append("Content-Type: application/octet-stream\r\nConnection: close\r\n");
        // Accept-Ranges is sent only with a length, matching the Range rule in serve.
        if (sendLength) h.append("Content-Length: ").append(length).append("\r\nAccept-Ranges: bytes\r\n");
        if (contentRange != null) h.append("Content-Range: ").append(contentRange).append("\r\n");
        if (disposition != null) h.append("Content-Disposition: ").append(disposition).append("\r\n");
        // Header text goes out as ISO-8859-1 bytes.
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            // Throttled bodies go out in tenths of the rate every 100 ms, so 1000 bytes/s sends
            // 100 bytes per step; otherwise one write carries everything.
            int step = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : body.length;
            for (int off = 0; off < body.length; off += step) {
                out.write(body, off, Math.min(step, body.length - off));
                out.flush();
                if (bytesPerSecond > 0) Thread.sleep(100);
            }
        }
        out.flush();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            // Chunk sizes are hexadecimal, and a zero-size chunk ends the body.
            for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0; size = Integer.parseInt(readLine(in).trim(), 16)) {
                copy(in, body, size);
                // Consumes the line break that follows each chunk's data.
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            int b = in.read();
            // Stops early if the stream ends, so a short body is returned as received.
            if (b < 0) break;
            out.write(b);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Splits on '\n' and drops '\r', so both CRLF and bare LF lines are accepted.
        for (int b = in.read(); b >= 0; b = in.read()) {
            if (b == '\n') return sb.toString();
            if (b != '\r') sb.append((char) b);
        }
        // Null only when the stream ends before any byte, and an unterminated last line is still
        // returned.
        return sb.length() == 0 ? null : sb.toString();
    }
}

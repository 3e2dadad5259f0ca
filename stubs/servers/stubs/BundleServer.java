/*
 * Stand-in for the bundle server, which can't be reached here. It is not the real service: it
 * serves the files of one folder on 127.0.0.1, ordered by name as versions 1 upward, and builds
 * the patches it offers itself.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleServer {
    private final File folder;
    private final HttpServer server;
    private final Map<String, byte[]> downloads = new ConcurrentHashMap<>();

    public BundleServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v0/bundle/fetch", this::info);
        server.createContext("/v0/bundle/update", this::info);
        server.createContext("/files/", this::download);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void info(HttpExchange exchange) throws IOException {
        // The context matches the decoded path; a server that keeps %2F as it is would not.
        if (!exchange.getRequestURI().getRawPath().equals(exchange.getHttpContext().getPath())) {
            AttributionServer.reply(exchange, 404, "{}");
            return;
        }
        if (exchange.getRequestHeaders().getFirst("X-API-Key") == null) {
            AttributionServer.reply(exchange, 401, "{\"error\": \"missing X-API-Key\"}");
            return;
        }
        try {
            AttributionServer.reply(exchange, 200, describeNewest(exchange));
        } catch (JSONException e) {
            AttributionServer.reply(exchange, 500, "{}");
        }
    }

    private JSONObject describeNewest(HttpExchange exchange) throws IOException, JSONException {
        File[] bundles = folder.listFiles(File::isFile);
        JSONObject json = new JSONObject();
        if (bundles == null || bundles.length == 0) {
            return json;
        }
        Arrays.sort(bundles);
        File newest = bundles[bundles.length - 1];
        byte[] data = Files.readAllBytes(newest.toPath());
        String hash = offer(data);
        json.put("url", url() + "/files/" + hash).put("hash", hash).put("fileName", hash)
                .put("version", bundles.length).put("bundleHash", newest.getName());

        String baseHash = query(exchange, "baseHash");
        String formats = exchange.getRequestHeaders().getFirst("X-Supported-Formats");
        String format = null;
        for (String offered : formats == null ? new String[0] : formats.split(",")) {
            if (offered.trim().equals("BSDIFF40") || offered.trim().equals("IDDIFF01")) {
                format = offered.trim();
                break;
            }
        }
        // Only the older bundles can be a patch's base, and only when a format and a base are asked for.
        for (int i = 0; format != null && baseHash != null && i < bundles.length - 1; i++) {
            byte[] old = Files.readAllBytes(bundles[i].toPath());
            if (sha256(old).equalsIgnoreCase(baseHash)) {
                String patchHash = offer(patch(old, data, format.equals("BSDIFF40")));
                json.put("deltaUrl", url() + "/files/" + patchHash).put("deltaFormat", format)
                        .put("deltaHash", patchHash);
            }
        }
        return json;
    }

    private void download(HttpExchange exchange) throws IOException {
        byte[] data = downloads.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private String offer(byte[] data) {
        String hash = sha256(data);
        downloads.put(hash, data);
        return hash;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /**
     * One control triple: add the diff to the common length of the old bytes, then append the
     * rest of the new ones as extra. Each block is bzip2-compressed for BSDIFF40, plain otherwise.
     */
    public static byte[] patch(byte[] old, byte[] data, boolean bzip2) throws IOException {
        // Unlike the bsdiff tool, which searches the old file for matching runs, this pairs bytes
        // only at equal offsets, so moved data is never found.
        int common = Math.min(old.length, data.length);
        byte[] diff = new byte[common];
        for (int i = 0; i < common; i++) {
            diff[i] = (byte) (data[i] - old[i]);
        }
        // bsdiff stores control values as sign and magnitude; this le writes two's complement,
        // which gives the same bytes here because all three values are non-negative.
        byte[] control = block(le(common, data.length - common, 0), bzip2);
        byte[] diffBlock = block(diff, bzip2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((bzip2 ? "BSDIFF40" : "IDDIFF01").getBytes("US-ASCII"));
        out.write(le(control.length, diffBlock.length, data.length));
        out.write(control);
        out.write(diffBlock);
        out.write(block(Arrays.copyOfRange(data, common, data.length), bzip2));
        return out.toByteArray();
    }

    private static byte[] le(long... values) {
        ByteBuffer buffer = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) {
            buffer.putLong(value);
        }
        return buffer.array();
    }

    private static byte[] block(byte[] data, boolean bzip2) throws IOException {
        if (!bzip2) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out)) {
            bz.write(data);
        }
        return out.toByteArray();
    }

    public static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

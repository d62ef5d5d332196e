package stubserver;

/*
 * Replacement for Qiniu's upload server (upload.qiniu.com / up.qiniu.com, port 80), which can't be
 * had here: the hosts file stubs/hosts points those names at 127.0.0.1. It takes the form upload
 * of Qiniu's SDK 7.0.1.1 (multipart POST "/" with token, key, file) and its block upload
 * (mkblk, bput, mkfile with "Authorization: UpToken <token>"), checks that ReplacementServer
 * issued the token, stores the file there (served under /media/<key>) and answers
 * {"key","hash"} with an X-Reqid header (api.md §Q; ../shared/BUILD.md).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

final class QiniuServer {
    private final ReplacementServer store;
    private final Map<String, ByteArrayOutputStream> blocks = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private HttpServer http;

    QiniuServer(ReplacementServer store) {
        this.store = store;
    }

    void start(int port) throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        Web.startDaemon(http);
    }

    private void handle(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", "stub" + Long.toHexString(System.nanoTime()) + ids.incrementAndGet());
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                error(ex, 405, "only POST");
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/")) {
                Map<String, byte[]> form = Web.multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
                String token = text(form.get("token"));
                if (!store.tokenValid(token)) {
                    error(ex, 401, "bad token");
                    return;
                }
                byte[] file = form.get("file");
                if (file == null) {
                    error(ex, 400, "file is missing");
                    return;
                }
                if (form.containsKey("crc32") && !text(form.get("crc32")).equals(Long.toString(crc(file)))) {
                    error(ex, 406, "crc32 not match");
                    return;
                }
                Web.sendJson(ex, 200, store.storeUpload(token, text(form.get("key")), file));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("UpToken ") ? auth.substring(8).trim() : null;
            if (!store.tokenValid(token)) {
                error(ex, 401, "bad token");
                return;
            }
            String[] p = path.substring(1).split("/");
            if (p[0].equals("mkblk") && p.length == 2) {            // /mkblk/<blockSize>, body = first chunk
                String ctx = "ctx" + ids.incrementAndGet();
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                block.write(body);
                blocks.put(ctx, block);
                Web.sendJson(ex, 200, chunkReply(ctx, body, block.size()));
            } else if (p[0].equals("bput") && p.length == 3) {      // /bput/<ctx>/<offset>
                ByteArrayOutputStream block = blocks.get(p[1]);
                if (block == null || block.size() != Long.parseLong(p[2])) {
                    error(ex, 701, "bad ctx or offset");
                    return;
                }
                block.write(body);
                Web.sendJson(ex, 200, chunkReply(p[1], body, block.size()));
            } else if (p[0].equals("mkfile") && p.length >= 2) {    // /mkfile/<fsize>[/key/<b64>][/mimetype/..][/x:..]
                String key = null;
                for (int i = 2; i + 1 < p.length; i += 2)
                    if (p[i].equals("key")) key = new String(Base64.getUrlDecoder().decode(p[i + 1]), StandardCharsets.UTF_8);
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                String ctxs = new String(body, StandardCharsets.UTF_8).trim();
                for (String ctx : ctxs.isEmpty() ? new String[0] : ctxs.split(",")) {
                    ByteArrayOutputStream block = blocks.remove(ctx.trim());
                    if (block == null) {
                        error(ex, 701, "unknown ctx " + ctx);
                        return;
                    }
                    block.writeTo(file);
                }
                if (file.size() != Long.parseLong(p[1])) {
                    error(ex, 400, "size " + file.size() + " is not fsize " + p[1]);
                    return;
                }
                Web.sendJson(ex, 200, store.storeUpload(token, key, file.toByteArray()));
            } else {
                error(ex, 404, "no such upload call: " + path);
            }
        } catch (Exception e) {
            error(ex, 400, String.valueOf(e));
        }
    }

    private static JSONObject chunkReply(String ctx, byte[] chunk, int offset) throws Exception {
        return new JSONObject().put("ctx", ctx).put("checksum", Web.etag(chunk)).put("crc32", crc(chunk))
                .put("offset", offset).put("host", "http://upload.qiniu.com");
    }

    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        try {
            Web.sendJson(ex, status, new JSONObject().put("error", message));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}

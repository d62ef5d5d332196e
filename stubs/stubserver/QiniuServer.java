/*
 * start binds a loopback socket and gives each accepted connection its own daemon thread. serve
 * parses one request, handle picks the call from the path and sets status[0], and serve then
 * builds the status line from that code. A block upload's bytes build up in the blocks map under
 * the ctx that mkblk creates. bput appends to a block only when its offset equals the block's
 * current size. mkfile removes and joins the blocks in the order its body lists them, and each
 * joined block can be used only once.
 */
package stubserver;

/*
 * Replacement for Qiniu's upload server (upload.qiniu.com / up.qiniu.com, port 80), which can't be
 * had here: the hosts file stubs/hosts points those names at 127.0.0.1. It takes the form upload
 * of Qiniu's SDK 7.0.1.1 (multipart POST "/" with token, key, file) and its block upload
 * (mkblk, bput, mkfile with "Authorization: UpToken <token>"), checks that ReplacementServer
 * issued the token, stores the file there (served under /media/<key>) and answers
 * {"key","hash"} with an X-Reqid header (api.md §Q; ../shared/BUILD.md). The SDK looks that
 * header up by its exact spelling, which the JDK's HttpServer doesn't keep, so this answers from a
 * small HTTP/1.1 responder of its own: one request per connection, then the connection closes.
 */

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

final class QiniuServer {
    private final ReplacementServer store;
    private final Map<String, ByteArrayOutputStream> blocks = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    QiniuServer(ReplacementServer store) {
        this.store = store;
    }

    void start(int port) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.bind(new InetSocketAddress("127.0.0.1", port));
        daemon(() -> {
            while (true) {
                try {
                    Socket connection = listener.accept();
                    daemon(() -> serve(connection));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread t = new Thread(work, "stubserver-qiniu");
        t.setDaemon(true);
        t.start();
    }

    /** Reads one request (Content-Length or chunked body), answers it with the X-Reqid header as spelled, closes. */
    private void serve(Socket connection) {
        try (Socket c = connection; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in))
                headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
            if ("100-continue".equalsIgnoreCase(headers.get("expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? chunked(in)
                    : in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            int[] status = {200};
            byte[] reply = handle(request[0], request[1], headers, body, status).toString().getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status[0] + (status[0] == 200 ? " OK" : " Error") + "\r\nX-Reqid: stub"
                    + Long.toHexString(System.nanoTime()) + ids.incrementAndGet()
                    + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply);
        } catch (Exception e) {
            System.err.println("stubserver: Qiniu request failed: " + e);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
            body.write(in.readNBytes(size));
            line(in);
        }
        while (!line(in).isEmpty()) { } // trailers
        return body.toByteArray();
    }

    /** The upload call's JSON reply; its status goes into status[0]. */
    private JSONObject handle(String method, String path, Map<String, String> headers, byte[] body, int[] status) {
        try {
            if (!"POST".equals(method)) {
                return error(status, 405, "only POST");
            }
            if (path.equals("/")) {
                Map<String, byte[]> form = Web.multipart(body, headers.get("content-type"));
                String token = text(form.get("token"));
                if (!store.tokenValid(token)) {
                    return error(status, 401, "bad token");
                }
                byte[] file = form.get("file");
                if (file == null) {
                    return error(status, 400, "file is missing");
                }
                if (form.containsKey("crc32") && !text(form.get("crc32")).equals(Long.toString(crc(file)))) {
                    return error(status, 406, "crc32 not match");
                }
                return store.storeUpload(token, text(form.get("key")), file);
            }
            String auth = headers.get("authorization");
            String token = auth != null && auth.startsWith("UpToken ") ? auth.substring(8).trim() : null;
            if (!store.tokenValid(token)) {
                return error(status, 401, "bad token");
            }
            String[] p = path.substring(1).split("/");
            if (p[0].equals("mkblk") && p.length == 2) {            // /mkblk/<blockSize>, body = first chunk
                String ctx = "ctx" + ids.incrementAndGet();
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                block.write(body);
                blocks.put(ctx, block);
                return chunkReply(ctx, body, block.size());
            } else if (p[0].equals("bput") && p.length == 3) {      // /bput/<ctx>/<offset>
                ByteArrayOutputStream block = blocks.get(p[1]);
                if (block == null || block.size() != Long.parseLong(p[2])) {
                    return error(status, 701, "bad ctx or offset");
                }
                block.write(body);
                return chunkReply(p[1], body, block.size());
            } else if (p[0].equals("mkfile") && p.length >= 2) {    // /mkfile/<fsize>[/key/<b64>][/mimetype/..][/x:..]
                // Only the key pair is read from the mkfile path, and mimetype pairs are skipped,
                // whereas Qiniu stores the MIME type given there with the file.
                String key = null;
                for (int i = 2; i + 1 < p.length; i += 2)
                    if (p[i].equals("key")) key = new String(Base64.getUrlDecoder().decode(p[i + 1]), StandardCharsets.UTF_8);
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                String ctxs = new String(body, StandardCharsets.UTF_8).trim();
                for (String ctx : ctxs.isEmpty() ? new String[0] : ctxs.split(",")) {
                    ByteArrayOutputStream block = blocks.remove(ctx.trim());
                    if (block == null) {
                        return error(status, 701, "unknown ctx " + ctx);
                    }
                    block.writeTo(file);
                }
                if (file.size() != Long.parseLong(p[1])) {
                    return error(status, 400, "size " + file.size() + " is not fsize " + p[1]);
                }
                return store.storeUpload(token, key, file.toByteArray());
            } else {
                return error(status, 404, "no such upload call: " + path);
            }
        } catch (Exception e) {
            return error(status, 400, String.valueOf(e));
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

    private static JSONObject error(int[] status, int code, String message) {
        status[0] = code;
        try {
            return new JSONObject().put("error", message);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

package stubserver;

/*
 * Replacement for the app's server, which can't be had here: the small HTTP helpers shared by
 * ReplacementServer (the app's /api102 server) and QiniuServer (Qiniu's upload server). Plain
 * Java 17 on com.sun.net.httpserver; see ../shared/spec/api.md.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Web {
    private Web() {}

    /** Starts the server on daemon threads, so a test JVM can still end when its tests are done. */
    static void startDaemon(HttpServer server) throws InterruptedException {
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(server::start); // the dispatcher thread inherits daemon status
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Sends a whole body with Content-Length (never chunked, never gzipped). */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }

    static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendHtml(HttpExchange ex, int status, String title, String bodyHtml) throws IOException {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body><h1>" + esc(title) + "</h1>\n"
                + bodyHtml + "\n</body></html>\n";
        send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Media: 200 with the whole file, or 206 for a satisfiable "Range: bytes=N-[M]" (api.md §M). */
    static void sendMedia(HttpExchange ex, byte[] data, String type) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // A suffix range such as "bytes=-500", or a list of several ranges, does not match this
        // pattern and gets the whole file with 200, where an HTTP server that supports ranges
        // would answer 206 with just those bytes.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches() && Long.parseLong(m.group(1)) < data.length) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1
                    : (int) Math.min(Long.parseLong(m.group(2)), data.length - 1);
            if (to >= from) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
                return;
            }
        }
        // No Range, or one past the end: the whole file, no Content-Range (a 416 would lose the download).
        send(ex, 200, type, data);
    }

    static String contentType(String name) {
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Query parameters, percent-decoded. */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery != null) for (String kv : rawQuery.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(java.net.URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** multipart/form-data fields by name (file parts give their bytes). */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) throw new IllegalArgumentException("not multipart: " + contentType);
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = indexOf(body, delim, 0);
        while (start >= 0) {
            int partStart = start + delim.length + 2; // skip CRLF after the delimiter
            int next = indexOf(body, delim, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) parts.put(nm.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Qiniu's etag: urlsafeB64(0x16 + sha1(data)) up to 4 MB, else 0x96 + sha1(sha1 of each 4 MB block). */
    static String etag(byte[] data) {
        try {
            int block = 4 << 20;
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest;
            byte prefix;
            if (data.length <= block) {
                prefix = 0x16;
                digest = sha1.digest(data);
            } else {
                prefix = (byte) 0x96;
                MessageDigest all = MessageDigest.getInstance("SHA-1");
                for (int off = 0; off < data.length; off += block)
                    all.update(sha1.digest(Arrays.copyOfRange(data, off, Math.min(off + block, data.length))));
                digest = all.digest();
            }
            byte[] out = new byte[digest.length + 1];
            out[0] = prefix;
            System.arraycopy(digest, 0, out, 1, digest.length);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Width and height of the first video track of an MP4 (tkhd box), or null if none is found. */
    static int[] mp4Size(byte[] b, int from, int to) {
        for (int p = from; p + 8 <= to; ) {
            long size = u32(b, p);
            String type = new String(b, p + 4, 4, StandardCharsets.ISO_8859_1);
            if (size == 0) size = to - p;
            if (size < 8 || p + size > to) return null;
            int end = (int) (p + size);
            if (type.equals("moov") || type.equals("trak")) {
                int[] r = mp4Size(b, p + 8, end);
                if (r != null) return r;
            } else if (type.equals("tkhd") && size >= 92) {
                int w = (int) (u32(b, end - 8) >>> 16), h = (int) (u32(b, end - 4) >>> 16);
                if (w > 0 && h > 0) return new int[] {w, h};
            }
            p = end;
        }
        return null;
    }

    private static long u32(byte[] b, int p) {
        return ((b[p] & 0xffL) << 24) | ((b[p + 1] & 0xffL) << 16) | ((b[p + 2] & 0xffL) << 8) | (b[p + 3] & 0xffL);
    }
}

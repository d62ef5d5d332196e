/*
 * Holds users, comments, followed labels, statistics, upload tokens, uploads and dynamics only in
 * this JVM's memory, so they start empty on each start and tests read them back through the
 * synchronized accessors. Catalogue data is read once from catalogue.json, and only setVersion
 * changes it afterwards.
 */
package stubserver;

/*
 * Replacement for the app's server, which can't be had here: it speaks the protocol the app builds
 * in DensityUtil.REQUEST_API_* (../shared/spec/api.md: GET only, "-"-joined fields in the last
 * path segment, Base64 with ^ and _ for / and +, the ".json" suffix, style D {"data":{...}} and
 * style T envelopes). It serves the catalogue of stubs/server-data/catalogue.json and its media,
 * and keeps users, comments, followed labels, statistics, upload tokens and dynamics in memory.
 * Qiniu's upload server is replaced by QiniuServer on 127.0.0.1:80.
 *
 * In a test: ReplacementServer.start() before the app's classes load (it sets the system property
 * phoneshow.server that DensityUtil reads). Alone, from the project root:
 *   java -cp target/classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar stubserver.ReplacementServer [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ReplacementServer {
    private static final String OK = "N000000", ERR = "E000000", API = "/api102/";
    private static final String ACCESS_KEY = "phoneshowAK", SECRET_KEY = "phoneshowSK", BUCKET = "phoneshow";
    private static ReplacementServer running;

    private final File dataDir;
    private final JSONObject catalogue;
    private final Map<Integer, JSONObject> labels = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, List<JSONObject>> comments = new HashMap<>();  // newest first
    private final Map<Integer, Integer> appReports = new HashMap<>();         // app statistics per video
    private final List<String> statistics = new ArrayList<>();
    private final Map<String, JSONObject> pending = new LinkedHashMap<>();         // by upload key
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final List<JSONObject> dynamics = new ArrayList<>();              // newest first
    private int nextDynamicId = 1_000_001;
    private long lastKeyMillis;
    private String base;
    private boolean qiniu;

    private record Upload(String key, String hash, byte[] data, int width, int height) {}

    private ReplacementServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        catalogue = new JSONObject(Files.readString(new File(dataDir, "catalogue.json").toPath()));
        for (JSONObject l : objects(catalogue.getJSONArray("labels"))) labels.put(l.getInt("labelId"), l);
        for (JSONObject v : objects(catalogue.getJSONArray("videos"))) videos.put(v.getInt("videoId"), v);
    }

    /** Starts the server once per JVM (app server on a free port, Qiniu on port 80) and returns it. */
    public static synchronized ReplacementServer start() {
        return start(0);
    }

    private static synchronized ReplacementServer start(int port) {
        if (running != null) return running;
        try {
            ReplacementServer s = new ReplacementServer(dataDir());
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", s::handle);
            Web.startDaemon(http);
            s.base = "http://127.0.0.1:" + http.getAddress().getPort();
            try {
                new QiniuServer(s).start(80);
                s.qiniu = true;
            } catch (IOException e) {
                System.err.println("stubserver: no Qiniu upload server, port 80 can't be bound: " + e);
            }
            System.setProperty("phoneshow.server", "127.0.0.1:" + http.getAddress().getPort());
            return running = s;
        } catch (Exception e) {
            throw new IllegalStateException("stubserver: can't start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("app server: " + s.base() + (s.qiniu ? "   Qiniu upload server: http://127.0.0.1:80" : ""));
        Thread.currentThread().join();
    }

    /** The data folder: -Dphoneshow.stubdata if set, else stubs/server-data under the working directory. */
    private static File dataDir() {
        String prop = System.getProperty("phoneshow.stubdata");
        File dir = new File(prop != null ? prop : "stubs/server-data");
        if (dir.isFile()) dir = dir.getAbsoluteFile().getParentFile();
        if (!new File(dir, "catalogue.json").isFile())
            throw new IllegalStateException("no catalogue.json in " + dir.getAbsolutePath()
                    + " (run from the project root or set -Dphoneshow.stubdata=DIR)");
        return dir;
    }

    // ---- what tests can read back ----

    public String base() { return base; }

    public synchronized List<String> statistics() { return new ArrayList<>(statistics); }

    public synchronized JSONObject user(String id) { return users.containsKey(id) ? copy(users.get(id)) : null; }

    public synchronized List<JSONObject> comments(int videoId) {
        return comments.getOrDefault(videoId, List.of()).stream().map(ReplacementServer::copy).collect(Collectors.toList());
    }

    public synchronized List<JSONObject> dynamics() {
        return dynamics.stream().map(ReplacementServer::copy).collect(Collectors.toList());
    }

    public synchronized byte[] uploaded(String key) {
        return uploads.containsKey(key) ? uploads.get(key).data().clone() : null;
    }

    /** Sets every channel's version entry (versionNumber above the app's versionCode offers an update). */
    public synchronized void setVersion(int versionNumber, int constraintUpdate) throws JSONException {
        JSONObject versions = catalogue.getJSONObject("versions");
        for (java.util.Iterator<String> it = versions.keys(); it.hasNext(); )
            versions.getJSONObject(it.next()).put("versionNumber", versionNumber).put("constraintUpdate", constraintUpdate);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        try {
            if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
                Web.sendJson(ex, 405, error("GET only"));
            } else if (raw.startsWith("/media/") || raw.startsWith("/apk/")) {
                String name = raw.substring(raw.indexOf('/', 1) + 1);
                byte[] data = raw.startsWith("/apk/") ? apk(name) : media(name);
                if (data == null) Web.sendHtml(ex, 404, "没有这个文件", Web.esc(name));
                else Web.sendMedia(ex, data, Web.contentType(name));
            } else if (raw.startsWith(API) && !raw.endsWith(".html")) {
                String path = URLDecoder.decode(raw.substring(API.length()), StandardCharsets.UTF_8);
                Object[] reply;
                synchronized (this) { reply = api(path); }
                Web.sendJson(ex, (Integer) reply[0], reply[1]);
            } else {
                page(ex, raw, Web.query(ex.getRequestURI().getRawQuery()));
            }
        } catch (Exception e) {
            Web.sendJson(ex, 400, error(String.valueOf(e)));
        }
    }

    /** One API call: the path after /api102/, percent-decoded. Returns {status, json}. */
    private Object[] api(String path) throws Exception {
        String[] names = {"label/getCategory", "label/labelList", "labelVideo/labelVideoList", "labelVideo/searchList",
                "comment/save", "comment/getList", "video/videoList", "video/carouselList", "video/rbUpdate",
                "version/versionByChannel", "userMessage/save", "userMessage/update", "userConcern/userConcernUpdate",
                "app/callSave", "app/appSave", "dynamic/getToken", "dynamic/saveDynamic", "dynamic/getDynamicList",
                "dynamic/appAt", "dynamic/checkPhoneNumber", "toVideo/getVideoList", "toVideo/list", "adVideo/list"};
        String name = null, f = "";
        for (String n : names) {
            if (path.equals(n + ".json")) name = n;
            else if (path.startsWith(n + "/") && path.endsWith(".json")) {
                name = n;
                f = path.substring(n.length() + 1, path.length() - 5);
            }
            if (name != null) break;
        }
        if (name == null) return new Object[] {404, error("no such API: " + path)};
        switch (name) {
            case "label/getCategory":
                return ok(new JSONArray(labels.values().stream().filter(l -> l.optBoolean("category"))
                        .map(this::label).collect(Collectors.toList())));
            case "label/labelList":
                return ok(new JSONArray(labels.values().stream().map(this::label).collect(Collectors.toList())));
            case "labelVideo/labelVideoList": {                    // b64(labelId)-pageSize-pageIndex, style T
                String[] a = fields(f, 3);
                int labelId = Integer.parseInt(b64(a[0]).trim());
                List<JSONObject> page = page(videos(v -> hasLabel(v, labelId), newest()), a[1], a[2]);
                JSONObject content = obj("rec_count", page.size(), "videoList", videoArray(page));
                return styleT(OK, "ok", obj("pageContent", new JSONArray().put(content)));
            }
            case "labelVideo/searchList": {                        // U-b64*(keyword)-pageSize-pageIndex, style T
                String[] a = fields(f, 4);
                String keyword = b64(a[1]).trim().toLowerCase();
                List<JSONObject> found = videos(v -> !keyword.isEmpty() && matches(v, keyword), hottest());
                if (found.isEmpty() && Integer.parseInt(a[3]) <= 1) // nothing found: the hot list instead (§7)
                    return styleT(OK, "没找到", obj("recCount", 0, "pageNo", -1,
                            "pageContent", videoArray(page(videos(v -> true, hottest()), a[2], "1"))));
                List<JSONObject> page = page(found, a[2], a[3]);
                return styleT(OK, "ok", obj("recCount", page.size(), "pageNo", Integer.parseInt(a[3]),
                        "pageContent", videoArray(page)));
            }
            case "comment/save": {                                 // U-videoId-b64*(text)
                String[] a = fields(f, 3);
                int videoId = Integer.parseInt(a[1]);
                String text = b64(a[2]);
                if (!videos.containsKey(videoId) || text.isBlank()) return new Object[] {200, error("no such video or empty comment")};
                comments.computeIfAbsent(videoId, k -> new ArrayList<>()).add(0, obj("videoId", videoId,
                        "userId", b64(a[0]), "content", text, "commentTime", System.currentTimeMillis()));
                return ok("");
            }
            case "comment/getList": {                              // U-videoId-pageSize-pageIndex
                String[] a = fields(f, 4);
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject c : page(comments.getOrDefault(Integer.parseInt(a[1]), List.of()), a[2], a[3])) {
                    JSONObject u = users.get(c.getString("userId"));
                    String nick = u == null || u.optString("userName").isEmpty() ? "游客" : u.getString("userName");
                    rows.add(obj("content", c.getString("content"), "nickname", nick, "commentTime", c.getLong("commentTime")));
                }
                return ok(obj("recCount", rows.size(), "pageContent", new JSONArray(rows)));
            }
            case "video/videoList": {                              // the ten hottest, the tenth first: the top list counts its icons down from 10 to 1
                List<JSONObject> top = videos(v -> true, hottest()).stream().limit(10).collect(Collectors.toList());
                Collections.reverse(top);
                return ok(videoArray(top));
            }
            case "video/carouselList":
                return ok(banners());
            case "video/rbUpdate":
                statistics.add("hot:" + f);
                return ok("");
            case "version/versionByChannel": {                     // b64(channel)
                JSONObject versions = catalogue.getJSONObject("versions");
                String channel = b64(f);
                JSONObject v = versions.optJSONObject(channel) != null ? versions.getJSONObject(channel) : versions.optJSONObject("default");
                if (v == null) return new Object[] {200, obj("data", obj("code", OK, "message", "no version for " + channel))};
                String pkg = v.getString("packageName");
                return ok(obj("versionNumber", String.valueOf(v.get("versionNumber")), "constraintUpdate", v.getInt("constraintUpdate"),
                        "packageName", pkg, "filePath", v.optString("apk").isEmpty() ? "" : base + "/apk/" + pkg + ".apk",
                        "updateExplain", v.optString("updateExplain")));
            }
            case "userMessage/save": {                             // U-ver-imei-model-os-W*H-phone-token
                String[] a = fields(f, 8);
                JSONObject u = userRecord(b64(a[0]));
                String[] keys = {"versionCode", "imei", "model", "os", "resolution", "phone", "deviceToken"};
                for (int i = 0; i < keys.length; i++) {
                    String value = b64(a[i + 1]);
                    if (!keys[i].equals("phone") || !value.isEmpty()) u.put(keys[i], value); // a launch before login sends ""
                }
                return ok("");
            }
            case "userMessage/update": {                           // U-b64*(name)-sex-b64*(describe)
                String[] a = fields(f, 4);
                userRecord(b64(a[0])).put("userName", b64(a[1])).put("userSex", Integer.parseInt(a[2])).put("userDescribe", b64(a[3]));
                return ok("");
            }
            case "userConcern/userConcernUpdate": {                // U-b64("3,7,")
                String[] a = fields(f, 2);
                JSONArray ids = new JSONArray();
                for (String id : b64(a[1]).split(",")) if (!id.isBlank()) ids.put(Integer.parseInt(id.trim()));
                userRecord(b64(a[0])).put("labels", ids);
                return ok("");
            }
            case "app/callSave": {                                 // U-videoId-b64(start)-b64(end)-converType-isJumpTo
                String[] a = fields(f, 6);
                statistics.add("call:" + String.join(",", b64(a[0]), a[1], b64(a[2]), b64(a[3]), a[4], a[5]));
                return ok("");
            }
            case "app/appSave": {                                  // U-type-1-videoId[-b64(ts)[-b64(ts)]]
                String[] a = f.split("-", -1);
                if (a.length < 4) throw new IllegalArgumentException("appSave needs 4 fields or more: " + f);
                List<String> row = new ArrayList<>(List.of(b64(a[0]), a[1], a[2], a[3]));
                for (int i = 4; i < a.length; i++) row.add(b64(a[i]));
                statistics.add("app:" + String.join(",", row));
                appReports.merge(Integer.parseInt(a[3]), 1, Integer::sum);
                return ok("");
            }
            case "dynamic/getToken": {                             // b64(phoneA)-b64(phoneB)-
                String[] a = fields(f, 3);
                String phoneA = b64(a[0]), phoneB = b64(a[1]);
                if (phoneA.isBlank() || phoneB.isBlank()) return new Object[] {200, error("both phones are needed")};
                lastKeyMillis = Math.max(System.currentTimeMillis(), lastKeyMillis + 1);
                String key = "u" + lastKeyMillis;
                long deadline = lastKeyMillis / 1000 + 3600;
                String token = token(obj("scope", BUCKET, "deadline", deadline));
                pending.put(key, obj("key", key, "token", token, "phoneA", phoneA, "phoneB", phoneB, "deadline", deadline));
                return ok(key, token);
            }
            case "dynamic/saveDynamic": {                          // b64(qiniuJson)-b64(A)-b64(B)-b64*(nameB)-b64*(msg)
                String[] a = fields(f, 5);
                Upload up = uploads.get(new JSONObject(b64(a[0])).getString("key"));
                if (up == null) return new Object[] {200, error("nothing was uploaded under that key")};
                JSONObject d = dynamic(b64(a[1]), b64(a[2]), b64(a[3]), b64(a[4]), base + "/media/" + up.key(),
                        base + "/media/" + up.key() + ".jpg", up.width(), up.height(), "upload:" + up.key());
                boolean member = registered(d.getString("phoneNumberB"));
                return ok(member ? "" : d.getString("picturePath"), member ? 0 : d.getInt("id"));
            }
            case "dynamic/appAt": {                                // videoId-b64(A)-b64(B)-b64*(nameB)-b64*(msg)-flag
                String[] a = fields(f, 6);
                int id = Integer.parseInt(a[0]);
                JSONObject src = a[5].equals("2") ? video(videos.get(id)) : a[5].equals("1") ? findDynamic(id) : null;
                if (src == null) return new Object[] {404, error("no source video " + id + " for flag " + a[5])};
                dynamic(b64(a[1]), b64(a[2]), b64(a[3]), b64(a[4]), src.getString("videoPath"), src.getString("picturePath"),
                        src.getInt("width"), src.getInt("height"), (a[5].equals("2") ? "video:" : "dynamic:") + id);
                return ok("");
            }
            case "dynamic/getDynamicList": {                       // b64(phone)-pageSize-pageIndex
                String[] a = fields(f, 3);
                String phone = phone(b64(a[0]));
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject d : page(dynamics.stream().filter(d -> !phone.isEmpty() && (phone.equals(phone(d.optString("phoneNumberA")))
                        || phone.equals(phone(d.optString("phoneNumberB"))))).collect(Collectors.toList()), a[1], a[2])) {
                    JSONObject row = new JSONObject();
                    for (String k : new String[] {"id", "message", "videoPath", "picturePath", "phoneNumberA", "phoneNumberB",
                            "width", "height", "createTime"}) row.put(k, d.get(k));
                    rows.add(row);
                }
                return ok(obj("recCount", rows.size(), "pageContent", new JSONArray(rows)));
            }
            case "dynamic/checkPhoneNumber":
                return ok(registered(b64(f)) ? 1 : 0);
            default: {                                             // toVideo/getVideoList and the unused lists like it
                JSONArray list = new JSONArray();
                JSONArray ids = catalogue.getJSONArray("callVideos");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject v = video(videos.get(ids.getInt(i)));
                    if (v != null) { v.remove("listLabel"); list.put(v); }
                }
                return ok(list);
            }
        }
    }

    // ---- catalogue ----

    private JSONObject label(JSONObject l) {
        return obj("labelId", l.optInt("labelId"), "labelName", l.optString("labelName"));
    }

    private static boolean hasLabel(JSONObject v, int labelId) {
        JSONArray ls = v.optJSONArray("labels");
        for (int i = 0; ls != null && i < ls.length(); i++) if (ls.optInt(i) == labelId) return true;
        return false;
    }

    private boolean matches(JSONObject v, String keyword) {
        if (v.optString("videoTitle").toLowerCase().contains(keyword)) return true;
        for (JSONObject l : labels.values())
            if (hasLabel(v, l.optInt("labelId")) && l.optString("labelName").toLowerCase().contains(keyword)) return true;
        return false;
    }

    private List<JSONObject> videos(Predicate<JSONObject> filter, Comparator<JSONObject> order) {
        return videos.values().stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    private static Comparator<JSONObject> newest() {
        return Comparator.comparingLong((JSONObject v) -> v.optLong("operateTime")).reversed();
    }

    /** Hotness: the catalogue's score plus what the app reported about the video (plays, downloads, shares). */
    private Comparator<JSONObject> hottest() {
        return Comparator.comparingInt((JSONObject v) -> v.optInt("hot") + appReports.getOrDefault(v.optInt("videoId"), 0)).reversed();
    }

    /** The common video object "V" of api.md §0, with distinct, stable media URLs per video. */
    private JSONObject video(JSONObject v) {
        if (v == null) return null;
        JSONArray ls = new JSONArray();
        JSONArray ids = v.optJSONArray("labels");
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (labels.containsKey(ids.optInt(i))) ls.put(label(labels.get(ids.optInt(i))));
        int id = v.optInt("videoId");
        return obj("videoId", id, "videoTitle", v.optString("videoTitle"), "videoPath", base + "/media/" + id + ".mp4",
                "picturePath", base + "/media/" + id + ".jpg", "gotoUrl", "", "gotoPicturePath", "",
                "width", v.optInt("width", 720), "height", v.optInt("height", 1280), "operateTime", v.optLong("operateTime"),
                "listLabel", ls);
    }

    private JSONArray videoArray(List<JSONObject> vs) {
        return new JSONArray(vs.stream().map(this::video).collect(Collectors.toList()));
    }

    /** The banners of the catalogue; never none (the app divides by their number). */
    private JSONArray banners() {
        JSONArray out = new JSONArray();
        for (JSONObject b : objects(catalogue.optJSONArray("banners")))
            out.put(obj("id", b.optInt("id"), "name", b.optString("name"), "picturePath", base + "/media/" + b.optString("picture"),
                    "gotoUrl", absolute(b.optString("gotoUrl"))));
        if (out.length() == 0) {
            JSONObject top = video(videos(v -> true, hottest()).get(0));
            out.put(obj("id", 1, "name", top.optString("videoTitle"), "picturePath", top.optString("picturePath"),
                    "gotoUrl", base + "/api102/video/share.html?videoId=" + top.optInt("videoId") + "&flag=0"));
        }
        return out;
    }

    private String absolute(String url) {
        return url.startsWith("/") ? base + url : url;
    }

    // ---- files and pages ----

    /** /media/<name>: an upload, an upload's cover (<key>.jpg), a video's file (<videoId>.mp4|jpg), or a data file. */
    private synchronized byte[] media(String name) throws IOException {
        if (uploads.containsKey(name)) return uploads.get(name).data();
        if (name.endsWith(".jpg") && uploads.containsKey(name.substring(0, name.length() - 4)))
            return file(catalogue.optString("uploadCover"));
        String[] idExt = name.split("\\.");
        if (idExt.length == 2 && idExt[0].matches("\\d{1,9}") && videos.containsKey(Integer.parseInt(idExt[0]))
                && (idExt[1].equals("mp4") || idExt[1].equals("jpg")))
            return file(videos.get(Integer.parseInt(idExt[0])).optString("media") + "." + idExt[1]);
        return file(name);
    }

    private byte[] apk(String name) throws IOException, JSONException {
        JSONObject versions = catalogue.getJSONObject("versions");
        for (java.util.Iterator<String> it = versions.keys(); it.hasNext(); ) {
            JSONObject v = versions.optJSONObject(it.next());
            if (v != null && (v.optString("packageName") + ".apk").equals(name) && !v.optString("apk").isEmpty())
                return file(v.optString("apk"));
        }
        return null;
    }

    private byte[] file(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_][A-Za-z0-9._-]*")) return null; // plain names only
        File f = new File(new File(dataDir, "media"), name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The simple pages of api.md §26 and the share page of §14. */
    private void page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        JSONObject pages = catalogue.optJSONObject("pages");
        JSONObject p = pages == null ? null : pages.optJSONObject(path);
        if (p != null) {
            String extra = q.containsKey("phoneModel") ? "<p>机型：" + Web.esc(q.get("phoneModel")) + "</p>" : "";
            Web.sendHtml(ex, 200, p.optString("title"), "<p>" + Web.esc(p.optString("body")) + "</p>" + extra);
            return;
        }
        if (path.equals("/api/banner.html")) {
            for (JSONObject b : objects(catalogue.optJSONArray("banners")))
                if (String.valueOf(b.optInt("id")).equals(q.get("id"))) {
                    Web.sendHtml(ex, 200, b.optString("name"), "<img src=\"" + Web.esc(base + "/media/" + b.optString("picture"))
                            + "\" style=\"width:100%\"><p>" + Web.esc(b.optString("text")) + "</p>");
                    return;
                }
        }
        if (path.equals("/api102/video/share.html")) {
            JSONObject v;
            synchronized (this) {
                int id = Integer.parseInt(q.getOrDefault("videoId", "0").trim());
                v = "1".equals(q.get("flag")) ? findDynamic(id) : video(videos.get(id));
            }
            if (v != null) {
                String title = v.has("videoTitle") ? v.optString("videoTitle") : v.optString("message");
                Web.sendHtml(ex, 200, title.isEmpty() ? "来电秀" : title, "<video src=\"" + Web.esc(v.optString("videoPath"))
                        + "\" poster=\"" + Web.esc(v.optString("picturePath")) + "\" controls style=\"width:100%\"></video>");
                return;
            }
        }
        Web.sendHtml(ex, 404, "没有这个页面", Web.esc(path));
    }

    // ---- users, uploads, dynamics ----

    private JSONObject userRecord(String id) {
        if (id.isEmpty()) throw new IllegalArgumentException("no user id");
        return users.computeIfAbsent(id, k -> obj("userId", k, "versionCode", "", "imei", "", "model", "", "os", "",
                "resolution", "", "phone", "", "deviceToken", "", "userName", "", "userSex", -1, "userDescribe", "",
                "labels", new JSONArray()));
    }

    /** Digits only, without a leading 86 country code. */
    private static String phone(String p) {
        String d = p.replaceAll("\\D", "");
        return d.length() > 11 && d.startsWith("86") ? d.substring(2) : d;
    }

    private boolean registered(String p) {
        String n = phone(p);
        return !n.isEmpty() && users.values().stream().anyMatch(u -> n.equals(phone(u.optString("phone"))));
    }

    private JSONObject findDynamic(int id) {
        return dynamics.stream().filter(d -> d.optInt("id") == id).findFirst().orElse(null);
    }

    private JSONObject dynamic(String phoneA, String phoneB, String nameB, String message, String videoPath,
                               String picturePath, int width, int height, String source) {
        JSONObject d = obj("id", nextDynamicId++, "message", message, "videoPath", videoPath, "picturePath", picturePath,
                "phoneNumberA", phoneA, "phoneNumberB", phoneB, "width", width > 0 ? width : 720,
                "height", height > 0 ? height : 1280, "createTime", System.currentTimeMillis(), "nameB", nameB, "source", source);
        dynamics.add(0, d);
        return d;
    }

    /** A Qiniu upload token: AK:urlsafeB64(hmacSha1(encodedPolicy)):urlsafeB64(putPolicy). */
    private static String token(JSONObject policy) throws Exception {
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return ACCESS_KEY + ":" + Base64.getUrlEncoder().encodeToString(mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8))) + ":" + encoded;
    }

    /** For QiniuServer: the token was issued here and its deadline has not passed. */
    synchronized boolean tokenValid(String token) {
        JSONObject p = pendingFor(token);
        return p != null && p.optLong("deadline") > System.currentTimeMillis() / 1000;
    }

    /** For QiniuServer: keeps an uploaded file; with no key it is named by its hash, as Qiniu does. */
    synchronized JSONObject storeUpload(String token, String key, byte[] data) {
        String hash = Web.etag(data);
        String k = key == null || key.isEmpty() ? hash : key;
        int[] size = Web.mp4Size(data, 0, data.length);
        uploads.put(k, new Upload(k, hash, data, size == null ? 0 : size[0], size == null ? 0 : size[1]));
        statistics.add("upload:" + k);                             // one per stored upload, so a repeated post shows
        try {
            pendingFor(token).put("uploaded", k);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return obj("key", k, "hash", hash);
    }

    private JSONObject pendingFor(String token) {
        return pending.values().stream().filter(p -> p.optString("token").equals(token)).findFirst().orElse(null);
    }

    // ---- fields and envelopes ----

    /** Standard Base64 after the app's ^/_ remapping and loopj's + to space; UTF-8. */
    private static String b64(String field) {
        return new String(Base64.getDecoder().decode(field.replace('^', '/').replace('_', '+').replace(' ', '+')), StandardCharsets.UTF_8);
    }

    /** Splits on "-", joining an empty field and the digits after it into a negative number when there are too many. */
    private static String[] fields(String f, int n) {
        List<String> a = new ArrayList<>(Arrays.asList(f.split("-", -1)));
        for (int i = 0; a.size() > n && i + 1 < a.size(); i++)
            if (a.get(i).isEmpty() && a.get(i + 1).matches("\\d+")) a.set(i, "-" + a.remove(i + 1));
        if (a.size() != n) throw new IllegalArgumentException("expected " + n + " fields in " + f);
        return a.toArray(new String[0]);
    }

    private static <T> List<T> page(List<T> all, String size, String index) {
        int s = Math.max(1, Integer.parseInt(size)), from = (Math.max(1, Integer.parseInt(index)) - 1) * s;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + s));
    }

    private static Object[] ok(Object result) {
        return ok("ok", result);
    }

    private static Object[] ok(String message, Object result) {
        return new Object[] {200, obj("data", obj("code", OK, "message", message, "result", result))};
    }

    private static Object[] styleT(String code, String message, JSONObject result) {
        return new Object[] {200, obj("code", code, "message", message, "result", result)};
    }

    /** An error in both envelopes at once. */
    private static JSONObject error(String message) {
        return obj("code", ERR, "message", message, "data", obj("code", ERR, "message", message));
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }
}

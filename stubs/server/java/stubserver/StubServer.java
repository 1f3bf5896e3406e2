package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the servers the app talks to (the book server and its settings, update and patch
 * hosts, the XuLi ad server, the TTS plugin, font and image hosts), which can't be reached here.
 * It binds 127.0.0.1 only and answers by PATH (and query/form), whatever host the app's URL named:
 * the app's net layer sends every host to the URL in the system property {@code ebook.server}.
 * Every answer is computed from the data files in stubs/server/data (see Books) and from what was
 * posted; parameters are read from the query and from a form body alike, for any method.
 *
 * Use: {@code StubServer s = StubServer.start(0); s.baseUrl(); ... s.stop();}, or
 * {@code java stubserver.StubServer [port]} (default 8765), which prints the base URL.
 * The data folder is the system property {@code stub.data}, else stubs/server/data found from the
 * working folder upwards.
 *
 * Overrides for the start command and tests (all unset by default; the data files decide):
 * - system properties read at start: stub.adswitch (0/1), stub.publishflag ("no" = publish mode on),
 *   stub.version (the "new" version code that version.html names), stub.isforce (yes/no),
 *   stub.patchpublishtype ("1" = patch listed but not pushed, as in the data; "0" = pushed);
 * - {@code POST /admin/set} with the same keys without "stub." as form fields, plus versioninfo;
 *   it answers the keys it took;
 * - {@code GET /admin/state}: everything kept from what was posted (shelves, collects, votes,
 *   recommends, lists, error reports, patch reports, ad reports). GET /apply/report lists the patch reports.
 */
public class StubServer {

    private static final String[] OVERRIDES = {"adswitch", "publishflag", "version", "isforce", "patchpublishtype"};
    private static final String COOKIE = "EBOOKSID";

    private final Books books;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** The path of every request, in order (see paths()). */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /** The Last-Modified of every page, in whole seconds; it moves on with every change. */
    private long stamp = System.currentTimeMillis() / 1000 * 1000;

    private static final class Session {
        String id;
        String user = "";
        String lastBook = "";
    }

    private static final class Reply {
        int code = 200;
        String type;
        byte[] body;
        boolean json;
        String cookie;
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port, dataDir());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port, File dataDir) throws IOException {
        books = new Books(dataDir);
        Map<String, String> set = new LinkedHashMap<>();
        for (String k : OVERRIDES) {
            if (System.getProperty("stub." + k) != null) set.put(k, System.getProperty("stub." + k));
        }
        books.set(set);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    private static File dataDir() {
        String given = System.getProperty("stub.data");
        if (given != null) return new File(given);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/data");
            if (new File(f, "books.json").isFile()) return f;
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dstub.data");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The paths asked for so far, oldest first: which requests reached this server. */
    public List<String> paths() {
        return new ArrayList<>(paths);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(s.baseUrl());
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            paths.add(path);
            Map<String, String> p = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > 0 && (type == null || type.contains("form"))) form(new String(body, StandardCharsets.UTF_8), p);
            Session s = session(ex.getRequestHeaders());
            synchronized (books) {
                r = route(method, path, p, s);
                if (!method.equals("GET") && !method.equals("HEAD") || path.equals("/Logout.aspx")) {
                    stamp = Math.max(System.currentTimeMillis() / 1000 * 1000, stamp + 1000);
                }
            }
            if (s.id == null && !s.lastBook.isEmpty()) {
                keep(s);
                r.cookie = COOKIE + "=" + s.id + "; Path=/; HttpOnly";
            }
            if (r.json && r.code == 200 && method.equals("GET")) {
                long since = httpDate(ex.getRequestHeaders().getFirst("If-Modified-Since"));
                if (since >= stamp) {
                    r.code = 304;
                    r.body = new byte[0];
                }
                ex.getResponseHeaders().set("Last-Modified", httpDate(stamp));
            }
        } catch (Exception e) {
            r = json(500, Books.fail("服务器错误: " + e));
        }
        if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.code == 304 || r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (r.code != 304) out.write(r.body);
        }
    }

    private Session session(Headers h) {
        for (String line : h.getOrDefault("Cookie", java.util.Collections.<String>emptyList())) {
            for (String c : line.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        return new Session();
    }

    private void keep(Session s) {
        if (s.id == null) {
            s.id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(s.id, s);
        }
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            try {
                into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (Exception e) {
                into.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static SimpleDateFormat httpFormat() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private static String httpDate(long ms) {
        return httpFormat().format(new Date(ms));
    }

    private static long httpDate(String s) {
        try {
            return s == null ? -1 : httpFormat().parse(s).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Fills ${base}, ${md5:/path} and ${size:/path} in data text with this server's URL and the served files. */
    private String fill(String text) {
        text = text.replace("${base}", baseUrl());
        Matcher m = Pattern.compile("\\$\\{(md5|size):([^}]+)}").matcher(text);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            byte[] f = books.files.get(m.group(2));
            String v = f == null ? "" : m.group(1).equals("md5") ? Books.md5(f) : Books.sizeText(f.length);
            m.appendReplacement(b, v);
        }
        return m.appendTail(b).toString();
    }

    private Reply json(int code, Object answer) {
        Reply r = bytes(code, "application/json; charset=utf-8", fill(Json.write(answer)).getBytes(StandardCharsets.UTF_8));
        r.json = true;
        return r;
    }

    private Reply json(Object answer) {
        return answer == null ? json(404, Books.fail("不存在")) : json(200, answer);
    }

    private static Reply bytes(int code, String type, byte[] body) {
        Reply r = new Reply();
        r.code = code;
        r.type = type;
        r.body = body;
        return r;
    }

    private Reply text(String type, String text) {
        return text == null ? json(404, Books.fail("不存在")) : bytes(200, type + "; charset=utf-8", fill(text).getBytes(StandardCharsets.UTF_8));
    }

    private static String[] match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
        return g;
    }

    /** A solid cover or icon in the colour the data gives for that image name. */
    private static byte[] png(String color) throws IOException {
        BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(color, 16)));
        g.fillRect(0, 0, 90, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- routes

    private Reply route(String method, String path, Map<String, String> p, Session s) throws IOException {
        String[] m;
        String g = "(man|lady)";
        if ((m = match(path, "/v4/shuapibendi/sdk/android_setting_" + g + "\\.html")) != null) return json(books.settingsPage());
        if (path.equals("/v4/shuapibendi/webinfo.html")) return json(books.webInfo());
        if (path.equals("/v4/shuapibendi/reviewconf.html")) return json(books.reviewConf());
        if (path.equals("/StaticFiles/HotBook1000.html")) return json(books.hotBooks());
        if (path.equals("/v4/shuapibendi/version.html")) return json(books.version());
        if ((m = match(path, "/extra/[^/]+/([^/]+)/ktbding\\.html")) != null) return json(books.patches(m[1]));
        if (path.equals("/apply/report")) {
            if (method.equals("GET")) return json(Books.ok("", books.patchReports));
            Map<String, Object> report = new LinkedHashMap<String, Object>(p);
            report.put("time", Books.now());
            books.patchReports.add(report);
            return json(Books.ok("", Books.obj("result", 1)));
        }
        if ((m = match(path, "/info/([^/]+)\\.html")) != null) {
            Object a = books.bookInfo(m[1]);
            if (a != null) s.lastBook = m[1];
            return json(a);
        }
        if ((m = match(path, "/book/([^/]+)/?")) != null) return json(books.chapterList(m[1]));
        // the book's own site, and the second source (换源) that serves the same chapters
        if ((m = match(path, "(?:/mirror)?/book/([^/]+)/([^/]+)\\.html")) != null) return json(books.chapterPage(m[1], m[2]));
        if ((m = match(path, "/v4/shuapibendi/" + g + "\\.html")) != null) return json(books.portal(m[1]));
        if ((m = match(path, "/v4/shuapibendi/banner_" + g + "\\.html")) != null) return json(books.banners(m[1]));
        if ((m = match(path, "/v4/shuapibendi/" + g + "tuijian\\.html")) != null) return json(books.recommendPage(m[1]));
        if ((m = match(path, "/top/" + g + "/index\\.html")) != null) return json(books.topPage(m[1]));
        if ((m = match(path, "/top/" + g + "/top/([^/]+)/([^/]+)/([^/]+)\\.html")) != null) return json(books.topList(m[1], m[2], m[4]));
        if ((m = match(path, "/top/" + g + "/more/index\\.html")) != null) return json(books.moreRanks(m[1]));
        if ((m = match(path, "/top/" + g + "/more/([^/]+)/([^/]+)\\.html")) != null) return json(books.moreRankList(m[1], m[2], m[3]));
        if ((m = match(path, "/shudan/" + g + "/all/([^/]+)/([^/]+)\\.html")) != null) return json(books.shudanList(m[1], m[2], m[3]));
        if ((m = match(path, "/shudan/detail/([^/]+)\\.html")) != null) return json(books.shudanDetail(m[1]));
        if (path.matches("/shudan/personallist/?")) return json(books.personalLists(s.user));
        if (path.equals("/BookCategory.html")) return json(books.bookCategories());
        if ((m = match(path, "/Categories/([^/]+)/([^/]+)/([^/]+)\\.html")) != null) return json(books.categoryPage(m[1], m[2], m[3]));
        if (path.equals("/Search.aspx")) return json(books.search(p.getOrDefault("key", ""), p.getOrDefault("page", "1")));
        if (path.equals("/v4/shuapibendi/SearchEngine.html")) return json(books.searchEngines());
        if ((m = match(path, "/UrlSource/([^/]+)/([^/]+)/([^/]+)/index\\.html")) != null) return json(books.urlSources(m[1]));
        if (path.equals("/v4/shuapibendi/fontlist.html")) return json(books.fontList());
        if ((m = match(path, "/BookFiles/BookImages/(.+)")) != null) {
            String color = books.images.get(m[1]);
            return color == null ? json(404, Books.fail("图片不存在")) : bytes(200, "image/png", png(color));
        }
        if (books.files.containsKey(path)) {
            String type = path.endsWith(".ttf") ? "font/ttf" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip";
            return bytes(200, type, books.files.get(path));
        }
        if (path.equals("/discover/index.html")) return text("text/html", books.discoverPage());
        if (path.equals("/Login.aspx")) {
            Map<String, Object> a = books.login(p);
            if (Books.num(Books.map(a.get("data")), "Status") == 1) {
                s.user = p.get("username");
                keep(s);
                int minutes = Books.toInt(p.getOrDefault("usecookie", ""), 0);
                Reply r = json(a);
                r.cookie = COOKIE + "=" + s.id + "; Path=/; HttpOnly" + (minutes > 0 ? "; Max-Age=" + minutes * 60L : "");
                return r;
            }
            return json(a);
        }
        if (path.equals("/Logout.aspx")) {
            boolean was = !s.user.isEmpty();
            if (s.id != null) sessions.remove(s.id);
            s.user = "";
            Reply r = json(Books.ok(was ? "已退出登录" : "尚未登录", Books.obj("result", was ? 1 : 0)));
            r.cookie = COOKIE + "=; Path=/; Max-Age=0";
            return r;
        }
        if (path.equals("/register.aspx")) return json(books.register(p));
        if (path.equals("/BookAction.aspx")) return json(books.bookAction(s.user, s.lastBook, p));
        if (path.equals("/Bookshelf.aspx")) return json(books.bookshelf(s.user));
        if (path.equals("/UserListAction.aspx")) return json(books.userListAction(s.user, p));
        if (path.equals("/") && p.containsKey("opt")) return json(books.xuli(p));
        if (path.equals("/admin/set") && method.equals("POST")) return json(Books.ok("", books.set(p)));
        if (path.equals("/admin/state")) return json(books.state());
        return json(404, Books.fail("不存在: " + path));
    }
}

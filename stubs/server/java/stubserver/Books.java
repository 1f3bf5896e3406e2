package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in book server: the data files (books with chapters, categories, ranks, book
 * lists, users, settings, ads) and the state kept from what was posted (users, shelves, bookmarks,
 * votes, recommends, book lists, reports), and every answer computed from them. The server
 * (StubServer) routes requests here; answers are plain Maps and Lists written out as JSON.
 */
final class Books {

    static final int PAGE_SIZE = 10;

    final File dir;
    final Map<String, Object> settings;
    final Map<String, Object> site;
    final Map<String, Object> catalog;
    final List<Map<String, Object>> books;
    final List<Map<String, Object>> categories;
    final List<Map<String, Object>> lists;
    final List<Map<String, Object>> users;
    final List<Map<String, Object>> ads;
    final Map<String, Object> adApps;
    final Map<String, Object> newUser;

    /** Files served as they are built at start: URL path to bytes (zips from data/zip/..., fonts). */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Image file name to colour, for the covers and icons (StubServer draws them). */
    final Map<String, String> images = new HashMap<>();

    // state from what was posted
    final Map<String, Map<String, Integer>> votes = new HashMap<>();
    final Map<String, Integer> commends = new HashMap<>();
    final Map<String, Integer> tickets = new HashMap<>();
    final List<Map<String, Object>> errorReports = new ArrayList<>();
    final List<Map<String, Object>> patchReports = new ArrayList<>();
    final List<Map<String, Object>> adReports = new ArrayList<>();

    Books(File dir) throws IOException {
        this.dir = dir;
        settings = map(read("settings.json").get("data"));
        site = read("site.json");
        catalog = read("catalog.json");
        books = maps(read("books.json").get("books"));
        categories = maps(catalog.get("categories"));
        lists = maps(catalog.get("lists"));
        Map<String, Object> u = read("users.json");
        users = maps(u.get("users"));
        newUser = map(u.get("newUser"));
        Map<String, Object> a = read("ads.json");
        ads = maps(a.get("ads"));
        adApps = map(a.get("apps"));
        for (Map<String, Object> b : books) images.put(str(b, "id") + ".png", str(b, "color"));
        for (Map<String, Object> c : categories) images.put("Category/" + str(c, "id") + ".png", str(c, "color"));
        for (Map<String, Object> l : lists) images.put("sd" + str(l, "listId") + ".png", str(l, "color"));
        for (Map<String, Object> ad : ads) images.put("ad" + str(ad, "adid") + ".png", str(ad, "color"));
        for (Map<String, Object> f : maps(catalog.get("fonts"))) {
            images.put("font" + str(f, "fid") + ".png", str(f, "color"));
            files.put("/fonts/" + str(f, "file"), Files.readAllBytes(new File(dir, "fonts/" + str(f, "file")).toPath()));
        }
        for (Map.Entry<String, Object> e : map(site.get("images")).entrySet()) images.put(e.getKey(), e.getValue().toString());
        for (Map.Entry<String, Object> e : map(site.get("files")).entrySet()) {
            files.put(e.getKey(), zip(new File(dir, e.getValue().toString())));
        }
        for (Map<String, Object> user : users) tickets.put(str(user, "name"), (int) num(user, "tickets"));
    }

    private Map<String, Object> read(String name) throws IOException {
        return map(Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)));
    }

    /** Zips a data folder; entries keep the folder's own name as their first path part. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            addToZip(zip, folder, folder.getName());
        }
        return out.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File f, String name) throws IOException {
        if (f.isDirectory()) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            File[] children = f.listFiles();
            Arrays.sort(children);
            for (File c : children) addToZip(zip, c, name + "/" + c.getName());
        } else {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(f.toPath()));
            zip.closeEntry();
        }
    }

    // ---- small helpers on the plain JSON types

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<Map<String, Object>>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : v.toString();
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String info, Object data) {
        return obj("status", 1, "info", info, "data", data);
    }

    static Map<String, Object> fail(String info) {
        return obj("status", 0, "info", info, "data", obj());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    static <T> List<T> page(List<T> all, String page) {
        int p = Math.max(1, toInt(page, 1));
        int from = Math.min(all.size(), (p - 1) * PAGE_SIZE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    // ---- lookups

    Map<String, Object> book(String id) {
        for (Map<String, Object> b : books) if (str(b, "id").equals(id)) return b;
        return null;
    }

    Map<String, Object> category(String id) {
        for (Map<String, Object> c : categories) if (str(c, "id").equals(id)) return c;
        return null;
    }

    Map<String, Object> bookList(String id) {
        for (Map<String, Object> l : lists) if (str(l, "listId").equals(id)) return l;
        return null;
    }

    Map<String, Object> user(String name) {
        for (Map<String, Object> u : users) if (str(u, "name").equals(name)) return u;
        return null;
    }

    static List<Map<String, Object>> chapters(Map<String, Object> book) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> v : maps(book.get("volumes"))) all.addAll(maps(v.get("chapters")));
        return all;
    }

    double score(Map<String, Object> b) {
        List<Object> given = list(b.get("votes"));
        double sum = 0;
        int n = 0;
        for (Object v : given) {
            sum += ((Number) v).doubleValue();
            n++;
        }
        Map<String, Integer> posted = votes.get(str(b, "id"));
        if (posted != null) {
            for (int v : posted.values()) {
                sum += v;
                n++;
            }
        }
        return n == 0 ? 0 : Math.round(sum * 10 / n) / 10.0;
    }

    int onShelves(String bookId) {
        int n = 0;
        for (Map<String, Object> u : users) {
            for (Map<String, Object> s : maps(u.get("shelf"))) if (str(s, "bookId").equals(bookId)) n++;
        }
        return n;
    }

    /** The rank value of a book for a rank tag (hot, over, collect, commend, new, vote). */
    double metric(Map<String, Object> b, String tag) {
        switch (tag) {
            case "collect": return num(b, "collect") + onShelves(str(b, "id"));
            case "commend": return num(b, "commend") + commends.getOrDefault(str(b, "id"), 0);
            case "vote": return score(b);
            default: return num(b, "hot");
        }
    }

    /** Books of a gender (null = all) and category (null = all), ordered by a rank tag. */
    List<Map<String, Object>> ranked(String gender, String categoryId, final String tag) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : books) {
            if (gender != null && !gender.equals(str(b, "gender"))) continue;
            if (categoryId != null && !categoryId.equals(str(b, "categoryId"))) continue;
            if ("over".equals(tag) && !"完结".equals(str(b, "status"))) continue;
            out.add(b);
        }
        if ("new".equals(tag)) {
            out.sort(Comparator.comparing((Map<String, Object> b) -> str(b, "updateTime")).reversed());
        } else {
            out.sort(Comparator.comparingDouble((Map<String, Object> b) -> metric(b, tag)).reversed());
        }
        return out;
    }

    // ---- JSON shapes the app reads

    /** A Book as the app's bean reads it (GsonDataHelper / Book). */
    Map<String, Object> bookJson(Map<String, Object> b) {
        List<Map<String, Object>> chs = chapters(b);
        Map<String, Object> first = chs.isEmpty() ? null : chs.get(0);
        Map<String, Object> last = chs.isEmpty() ? null : chs.get(chs.size() - 1);
        double score = score(b);
        return obj("id", str(b, "id"), "name", str(b, "name"), "author", str(b, "author"),
                "img", str(b, "id") + ".png", "cName", str(category(str(b, "categoryId")), "name"),
                "categoryId", str(b, "categoryId"), "desc", str(b, "desc"), "bookStatus", str(b, "status"),
                "firstChapterId", str(first, "id"), "lastChapterId", str(last, "id"), "lastChapter", str(last, "name"),
                "lastTime", str(b, "updateTime"), "updateTime", str(b, "updateTime"),
                "score", score, "bookVote", obj("score", score));
    }

    List<Object> bookJsons(List<Map<String, Object>> bs) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : bs) out.add(bookJson(b));
        return out;
    }

    /** A row for the portal/top pages: a Book carrying categoryType (1 title, 2 grid, 3 list, 4 category, 5 book list, 6 banner ad). */
    static Map<String, Object> row(int type, String id, String name, Map<String, Object> more) {
        Map<String, Object> r = more == null ? obj() : more;
        r.put("categoryType", type);
        if (id != null) r.put("id", id);
        if (name != null) r.put("name", name);
        return r;
    }

    /** A list's cover: the one chosen when it was created, else its own drawn image. */
    static String cover(Map<String, Object> l) {
        return str(l, "cover").isEmpty() ? "sd" + str(l, "listId") + ".png" : str(l, "cover");
    }

    /** A user book list as BookElement reads it. */
    Map<String, Object> elementJson(Map<String, Object> l) {
        List<Object> ids = list(l.get("books"));
        Map<String, Object> firstBook = ids.isEmpty() ? null : book(ids.get(0).toString());
        return obj("listId", str(l, "listId"), "title", str(l, "title"), "description", str(l, "description"),
                "cover", cover(l), "bookCount", ids.size(),
                "commendImage", firstBook == null ? "" : str(firstBook, "id") + ".png",
                "userName", str(l, "userName"), "forMan", Boolean.TRUE.equals(l.get("forMan")),
                "addTime", str(l, "addTime"), "updateTime", str(l, "updateTime"),
                "collect", num(l, "collect"), "commend", num(l, "commend"));
    }

    // ---- pages

    Object settingsPage() {
        return obj("data", settings);
    }

    Object webInfo() {
        return ok("", site.get("webinfo"));
    }

    Object reviewConf() {
        Map<String, Object> r = new LinkedHashMap<>(map(site.get("reviewconf")));
        r.put("status", 1);
        return r;
    }

    Object hotBooks() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : ranked(null, null, "hot")) {
            out.add(obj("Id", str(b, "id"), "Name", str(b, "name"), "Author", str(b, "author")));
        }
        return ok("", out);
    }

    Object version() {
        return ok("", obj("newAndroid", Arrays.asList(site.get("version"))));
    }

    Object patches(String versionCode) {
        Map<String, Object> k = map(site.get("ktbding"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : maps(k.get("patches"))) {
            String base = str(p, "pbasever");
            if (base.equals("*") || base.equals(versionCode)) {
                Map<String, Object> q = new LinkedHashMap<>(p);
                q.put("pbasever", versionCode);
                out.add(q);
            }
        }
        return obj("status", 1, "info", "", "disable", k.get("disable"), "data", out);
    }

    Object bookInfo(String id) {
        Map<String, Object> b = book(id);
        if (b == null) return null;
        Map<String, Object> j = bookJson(b);
        List<Object> sameCat = new ArrayList<>();
        List<Object> sameUser = new ArrayList<>();
        for (Map<String, Object> o : books) {
            if (o == b) continue;
            Map<String, Object> oj = bookJson(o);
            if (str(o, "categoryId").equals(str(b, "categoryId"))) {
                sameCat.add(obj("id", oj.get("id"), "name", oj.get("name"), "img", oj.get("img")));
            }
            if (str(o, "author").equals(str(b, "author"))) {
                sameUser.add(obj("id", oj.get("id"), "name", oj.get("name"), "img", oj.get("img"),
                        "author", oj.get("author"), "lastChapter", oj.get("lastChapter")));
            }
        }
        j.put("sameCategoryBooks", sameCat);
        j.put("sameUserBooks", sameUser);
        return ok("", j);
    }

    Object chapterList(String id) {
        Map<String, Object> b = book(id);
        if (b == null) return null;
        List<Object> vols = new ArrayList<>();
        for (Map<String, Object> v : maps(b.get("volumes"))) {
            List<Object> chs = new ArrayList<>();
            for (Map<String, Object> c : maps(v.get("chapters"))) {
                chs.add(obj("id", str(c, "id"), "name", str(c, "name"), "hasContent", list(c.get("text")).isEmpty() ? 0 : 1));
            }
            vols.add(obj("name", str(v, "name"), "list", chs));
        }
        return ok("", obj("id", id, "name", str(b, "name"), "list", vols));
    }

    Map<String, Object> chapter(String bookId, String chapterId) {
        Map<String, Object> b = book(bookId);
        if (b != null) {
            for (Map<String, Object> c : chapters(b)) if (str(c, "id").equals(chapterId)) return c;
        }
        return null;
    }

    /** A chapter page: its text in data.content, one paragraph a line, with the previous (pid) and next (nid) chapter ids. */
    Object chapterPage(String bookId, String chapterId) {
        Map<String, Object> c = chapter(bookId, chapterId);
        if (c == null) return null;
        List<Map<String, Object>> all = chapters(book(bookId));
        int i = all.indexOf(c);
        StringBuilder t = new StringBuilder();
        for (Object p : list(c.get("text"))) t.append("\u3000\u3000").append(p).append('\n');
        return ok("", obj("id", chapterId, "name", str(c, "name"), "novelId", bookId,
                "pid", i > 0 ? str(all.get(i - 1), "id") : "", "nid", i + 1 < all.size() ? str(all.get(i + 1), "id") : "",
                "content", t.toString()));
    }

    Object portal(String gender) {
        List<Object> rows = new ArrayList<>();
        rows.add(row(1, null, "主编推荐", null));
        for (Map<String, Object> b : ranked(gender, null, "commend")) rows.add(row(2, null, null, bookJson(b)));
        for (Map<String, Object> c : categories) {
            if (gender.equals(str(c, "gender"))) rows.add(row(4, str(c, "id"), str(c, "name"), null));
        }
        for (Map<String, Object> l : sortedLists(gender, "hot")) {
            rows.add(row(5, str(l, "listId"), str(l, "title"), obj("desc", str(l, "description"), "img", cover(l))));
            break;
        }
        rows.add(row(6, null, null, null));
        rows.add(row(1, null, "新书速递", null));
        for (Map<String, Object> b : ranked(gender, null, "new")) rows.add(row(3, null, null, bookJson(b)));
        return ok("", rows);
    }

    Object banners(String gender) {
        List<Map<String, Object>> top = ranked(gender, null, "commend");
        return ok("", bookJsons(top.subList(0, Math.min(3, top.size()))));
    }

    Object recommendPage(String gender) {
        List<Object> data = new ArrayList<>();
        List<Map<String, Object>> ls = sortedLists(gender, "commend");
        Map<String, Object> l = ls.isEmpty() ? null : ls.get(0);
        data.add(obj("BookList", l == null ? null : obj("ListId", str(l, "listId"), "Title", str(l, "title"),
                "ImgUrl", cover(l), "Description", str(l, "description"))));
        List<Map<String, Object>> hot = ranked(gender, null, "hot");
        data.add(obj("Books", bookJsons(hot.subList(0, Math.min(6, hot.size())))));
        return ok("", data);
    }

    Object topPage(String gender) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> r : maps(catalog.get("ranks"))) {
            String tag = str(r, "tag");
            rows.add(row(1, tag, str(r, "name"), null));
            List<Map<String, Object>> bs = ranked(gender, null, tag);
            for (int i = 0; i < bs.size() && i < 3; i++) {
                Map<String, Object> j = bookJson(bs.get(i));
                j.put("score", i + 1);
                rows.add(row(3, null, null, j));
            }
            rows.add(row(0, tag, str(r, "name"), null));
        }
        return ok("", rows);
    }

    /** Rank rows (categoryType 3) whose score is the book's place in the rank, as on the top page. */
    Object topList(String gender, String tag, String page) {
        List<Object> rows = bookJsons(page(ranked(gender, null, tag), page));
        int place = (Math.max(1, toInt(page, 1)) - 1) * PAGE_SIZE;
        for (Object r : rows) map(r).putAll(obj("categoryType", 3, "score", ++place));
        return ok("", rows);
    }

    Object moreRanks(String gender) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map<String, Object> c : categories) {
            if (gender.equals(str(c, "gender"))) m.put(str(c, "id"), str(c, "name") + "榜");
        }
        return ok("", m);
    }

    Object moreRankList(String gender, String categoryId, String page) {
        if (category(categoryId) == null) return null;
        return ok("", bookJsons(page(ranked(gender, categoryId, "hot"), page)));
    }

    Object bookCategories() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : categories) {
            out.add(obj("id", str(c, "id"), "name", str(c, "name"), "count", ranked(null, str(c, "id"), "hot").size(),
                    "categoryType", "man".equals(str(c, "gender")) ? 19 : 20));
        }
        return ok("", out);
    }

    Object categoryPage(String type, String categoryId, String page) {
        Map<String, Object> c = category(categoryId);
        if (c == null) return null;
        return ok("", bookJsons(page(ranked(null, categoryId, type), page)));
    }

    Object search(String key, String page) {
        List<Map<String, Object>> found = new ArrayList<>();
        String k = key.trim().toLowerCase(Locale.ROOT);
        for (Map<String, Object> b : ranked(null, null, "hot")) {
            if (!k.isEmpty() && (str(b, "name").toLowerCase(Locale.ROOT).contains(k) || str(b, "author").toLowerCase(Locale.ROOT).contains(k))) {
                found.add(b);
            }
        }
        return ok(found.isEmpty() ? "没有找到相关书籍" : "", bookJsons(page(found, page)));
    }

    Object searchEngines() {
        return ok("", catalog.get("searchEngines"));
    }

    Object urlSources(String bookId) {
        if (book(bookId) == null) return null;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : maps(catalog.get("sources"))) {
            out.add(obj("webName", str(s, "webName"), "url", str(s, "url").replace("{id}", bookId)));
        }
        return ok("", out);
    }

    Object fontList() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : maps(catalog.get("fonts"))) {
            byte[] file = files.get("/fonts/" + str(f, "file"));
            out.add(obj("fid", str(f, "fid"), "fontname", str(f, "fontname"), "url", "${base}/fonts/" + str(f, "file"),
                    "img", "font" + str(f, "fid") + ".png", "size", sizeText(file.length), "more", f.get("more")));
        }
        return ok("", out);
    }

    static String sizeText(long bytes) {
        return bytes < 1024 * 1024 ? String.format(Locale.US, "%.1fKB", bytes / 1024.0) : String.format(Locale.US, "%.1fM", bytes / 1048576.0);
    }

    // ---- book lists (shudan)

    /** Published lists of a gender, ordered by new (update time), commend, or else collect. */
    List<Map<String, Object>> sortedLists(String gender, final String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> l : lists) {
            if (Boolean.TRUE.equals(l.get("published")) && ("man".equals(gender) == Boolean.TRUE.equals(l.get("forMan")))) out.add(l);
        }
        if ("new".equals(type)) {
            out.sort(Comparator.comparing((Map<String, Object> l) -> str(l, "updateTime")).reversed());
        } else {
            final String key = "commend".equals(type) ? "commend" : "collect";
            out.sort(Comparator.comparingLong((Map<String, Object> l) -> num(l, key)).reversed());
        }
        return out;
    }

    Object shudanList(String gender, String type, String page) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : page(sortedLists(gender, type), page)) out.add(elementJson(l));
        return ok("", out);
    }

    Object shudanDetail(String listId) {
        Map<String, Object> l = bookList(listId);
        if (l == null) return null;
        List<Object> rows = new ArrayList<>();
        for (Object id : list(l.get("books"))) {
            Map<String, Object> b = book(id.toString());
            if (b == null) continue;
            Map<String, Object> j = bookJson(b);
            String note = str(map(l.get("notes")), id.toString());
            rows.add(obj("BookName", j.get("name"), "BookId", j.get("id"), "BookImage", j.get("img"), "Author", j.get("author"),
                    "CategoryName", j.get("cName"), "Description", note.isEmpty() ? j.get("desc") : note, "Score", String.valueOf(j.get("score"))));
        }
        return ok("", obj("ListId", str(l, "listId"), "UserName", str(l, "userName"), "Cover", cover(l),
                "Title", str(l, "title"), "ForMan", Boolean.TRUE.equals(l.get("forMan")), "Description", str(l, "description"),
                "AddTime", str(l, "addTime"), "UpdateTime", str(l, "updateTime"), "BookList", rows));
    }

    Object personalLists(String userName) {
        Map<String, Object> u = user(userName);
        if (u == null) return fail("请先登录");
        List<Object> pub = new ArrayList<>();
        for (Map<String, Object> l : lists) {
            if (userName.equals(str(l, "userName")) && Boolean.TRUE.equals(l.get("published"))) pub.add(elementJson(l));
        }
        List<Object> col = new ArrayList<>();
        for (Object id : list(u.get("collects"))) {
            Map<String, Object> l = bookList(id.toString());
            if (l != null) col.add(elementJson(l));
        }
        return ok("", obj("pub", pub, "col", col));
    }

    /** UserListAction.aspx: addcollect, removecollect, addcommend, create (also cover, note_ plus the book id), publish. */
    Object userListAction(String userName, Map<String, String> p) {
        Map<String, Object> u = user(userName);
        if (u == null) return fail("请先登录");
        String action = p.getOrDefault("action", "");
        if ("create".equals(action)) {
            String title = p.getOrDefault("title", "").trim();
            if (title.isEmpty()) return fail("书单名称不能为空");
            List<Object> ids = new ArrayList<>();
            Map<String, Object> notes = new LinkedHashMap<>();
            for (String id : p.getOrDefault("books", "").split(",")) {
                if (book(id.trim()) != null && !ids.contains(id.trim())) ids.add(id.trim());
                if (!p.getOrDefault("note_" + id.trim(), "").trim().isEmpty()) notes.put(id.trim(), p.get("note_" + id.trim()).trim());
            }
            int max = 2000;
            for (Map<String, Object> l : lists) max = Math.max(max, toInt(str(l, "listId"), 0));
            String forMan = p.getOrDefault("forman", "1");
            Map<String, Object> l = obj("listId", String.valueOf(max + 1), "title", title,
                    "description", p.getOrDefault("description", ""), "userName", userName,
                    "forMan", "1".equals(forMan) || "true".equalsIgnoreCase(forMan), "published", false,
                    "addTime", now(), "updateTime", now(), "collect", 0L, "commend", 0L, "color", "5d6d7e", "books", ids,
                    "cover", p.getOrDefault("cover", ""), "notes", notes);
            lists.add(l);
            images.put("sd" + str(l, "listId") + ".png", "5d6d7e");
            return ok("书单已创建", obj("listid", str(l, "listId"), "result", 1));
        }
        Map<String, Object> l = bookList(p.getOrDefault("listid", ""));
        if (l == null) return fail("书单不存在");
        List<Object> collects = list(u.get("collects"));
        u.put("collects", collects);
        switch (action) {
            case "publish":
                if (!userName.equals(str(l, "userName"))) return fail("只能发布自己的书单");
                if (list(l.get("books")).isEmpty()) return fail("书单中还没有书");
                l.put("published", true);
                l.put("updateTime", now());
                return ok("发布成功", obj("result", 1));
            case "addcollect":
                if (collects.contains(str(l, "listId"))) return ok("已收藏过该书单", obj("result", 0));
                collects.add(str(l, "listId"));
                l.put("collect", num(l, "collect") + 1);
                return ok("收藏成功", obj("result", 1));
            case "removecollect":
                if (!collects.remove(str(l, "listId"))) return ok("尚未收藏该书单", obj("result", 0));
                l.put("collect", num(l, "collect") - 1);
                return ok("已取消收藏", obj("result", 1));
            case "addcommend":
                List<Object> by = list(l.get("commendBy"));
                l.put("commendBy", by);
                if (by.contains(userName)) return ok("您已推荐过该书单", obj("result", 0));
                by.add(userName);
                l.put("commend", num(l, "commend") + 1);
                return ok("推荐成功", obj("result", 1));
            default:
                return fail("未知操作");
        }
    }

    // ---- users, shelves, book actions

    Map<String, Object> login(Map<String, String> p) {
        Map<String, Object> u = user(p.getOrDefault("username", ""));
        if (!"login".equals(p.get("action"))) return fail("未知操作");
        if (u == null || !str(u, "password").equals(p.getOrDefault("password", ""))) {
            return ok("用户名或密码错误", obj("Status", 0, "Message", "用户名或密码错误"));
        }
        return ok("登录成功", obj("Status", 1, "Message", "登录成功"));
    }

    Object register(Map<String, String> p) {
        if (!"newuser".equals(p.get("action"))) return fail("未知操作");
        String name = p.getOrDefault("username", "").trim();
        String pwd = p.getOrDefault("password", "");
        if (name.length() < 2 || name.length() > 20) return fail("用户名长度应为2到20个字符");
        if (user(name) != null) return fail("用户名已存在");
        if (pwd.length() < 6) return fail("密码至少6位");
        if (!pwd.equals(p.get("repassword"))) return fail("两次输入的密码不一致");
        users.add(obj("name", name, "password", pwd, "tickets", num(newUser, "tickets"), "caselimit", num(newUser, "caselimit"),
                "shelf", new ArrayList<Object>(), "collects", new ArrayList<Object>()));
        tickets.put(name, (int) num(newUser, "tickets"));
        return ok("注册成功", obj("result", 1));
    }

    /** BookAction.aspx: checkusername, vote, recommend, error, bookcaselimit, delbookcase, addbookmark. */
    Object bookAction(String userName, String lastBook, Map<String, String> p) {
        Map<String, Object> u = user(userName);
        String action = p.getOrDefault("action", "");
        String bookId = p.getOrDefault("bookid", "");
        switch (action) {
            case "checkusername": {
                String name = p.getOrDefault("username", "").trim();
                return ok("", obj("result", name.isEmpty() ? 2 : user(name) != null ? 1 : 0));
            }
            case "vote": {
                if (u == null) return fail("请先登录");
                Map<String, Object> b = book(bookId.isEmpty() ? lastBook : bookId);
                int score = toInt(p.getOrDefault("score", ""), 0);
                if (b == null) return fail("请先打开要评分的书");
                if (score < 1 || score > 10) return fail("评分应在1到10之间");
                votes.computeIfAbsent(str(b, "id"), k -> new LinkedHashMap<>()).put(userName, score);
                return ok("评分成功，当前评分" + score(b), obj("result", 1, "score", score(b)));
            }
            case "recommend": {
                if (u == null) return ok("请先登录", obj("result", -1));
                Map<String, Object> b = book(bookId);
                if (b == null) return fail("书籍不存在");
                int left = tickets.getOrDefault(userName, 0);
                if (left <= 0) return ok("推荐票已用完", obj("result", 0));
                tickets.put(userName, left - 1);
                commends.merge(str(b, "id"), 1, Integer::sum);
                return ok("推荐成功", obj("result", (int) metric(b, "commend")));
            }
            case "error": {
                if (chapter(bookId, p.getOrDefault("chapterid", "")) == null) return ok("章节不存在", obj("result", "0"));
                errorReports.add(obj("bookid", bookId, "chapterid", p.get("chapterid"), "user", userName, "time", now()));
                return ok("感谢您的反馈，我们会尽快修复该章节", obj("result", "1"));
            }
            case "bookcaselimit": {
                if (u == null) return fail("请先登录");
                int used = maps(u.get("shelf")).size();
                int limit = (int) num(u, "caselimit");
                return ok("", obj("isclose", false, "canupload", used < limit, "caselimit", limit, "alreadyuse", used));
            }
            case "delbookcase": {
                if (u == null) return fail("请先登录");
                List<String> ids = Arrays.asList(bookId.split(","));
                maps(u.get("shelf")).removeIf(s -> ids.contains(str(s, "bookId")));
                return ok("已移出书架", obj("result", 1));
            }
            case "addbookmark": {
                if (u == null) return fail("请先登录");
                if (book(bookId) == null) return ok("书籍不存在", obj("result", 0));
                List<Map<String, Object>> shelf = maps(u.get("shelf"));
                Map<String, Object> mark = null;
                for (Map<String, Object> s : shelf) if (str(s, "bookId").equals(bookId)) mark = s;
                if (mark == null) {
                    if (shelf.size() >= num(u, "caselimit")) return ok("书架已满", obj("result", 0));
                    mark = obj("bookId", bookId);
                    shelf.add(mark);
                }
                String chapterId = p.getOrDefault("chapterid", "");
                mark.put("chapterId", chapter(bookId, chapterId) == null ? "0" : chapterId);
                mark.put("chapterName", p.getOrDefault("chaptername", ""));
                return ok("已保存", obj("result", 1));
            }
            default:
                return fail("未知操作");
        }
    }

    Object bookshelf(String userName) {
        Map<String, Object> u = user(userName);
        if (u == null) return obj("status", 0, "info", "请先登录", "data", new ArrayList<Object>());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : maps(u.get("shelf"))) {
            Map<String, Object> b = book(str(s, "bookId"));
            if (b == null) continue;
            Map<String, Object> j = bookJson(b);
            j.put("Id", str(s, "bookId"));
            j.put("ChapterId", str(s, "chapterId").isEmpty() ? "0" : str(s, "chapterId"));
            j.put("ChapterName", str(s, "chapterName"));
            out.add(j);
        }
        return ok("", out);
    }

    // ---- XuLi ad server

    Object xuli(Map<String, String> p) {
        String opt = p.getOrDefault("opt", "");
        String posid = p.getOrDefault("posid", "");
        if (!"developer".equals(p.get("action")) || p.getOrDefault("appid", "").isEmpty() || posid.isEmpty()
                || p.getOrDefault("token", "").isEmpty() || p.getOrDefault("time", "").isEmpty()) {
            return obj("code", 1, "msg", "参数错误");
        }
        Map<String, Object> app = map(adApps.get(p.get("appid")));
        if (!str(app, "devid").equals(p.get("devid"))) return obj("code", 3, "msg", "应用不存在");
        String token = md5((p.get("appid") + "#" + str(app, "secret") + "#" + p.get("time")).getBytes(StandardCharsets.UTF_8));
        if (!token.equalsIgnoreCase(p.get("token"))) return obj("code", 4, "msg", "token错误");
        if ("getAdList".equals(opt)) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : ads) {
                List<Object> pos = list(a.get("posids"));
                if (!pos.contains("*") && !pos.contains(posid)) continue;
                out.add(obj("adid", str(a, "adid"), "title", str(a, "title"), "description", str(a, "description"),
                        "url", str(a, "url"), "planid", str(a, "planid"), "adstype", str(a, "adstype"),
                        "img", obj("vertical", Arrays.asList("${base}/BookFiles/BookImages/ad" + str(a, "adid") + ".png"))));
            }
            return obj("code", 0, "msg", "ok", "data", obj("posid", posid, "adlist", out));
        }
        if ("reportAdData".equals(opt)) {
            boolean known = false;
            for (Map<String, Object> a : ads) known |= str(a, "adid").equals(p.get("adid")) && str(a, "planid").equals(p.get("planid"));
            if (!known) return obj("code", 2, "msg", "广告不存在");
            Map<String, Object> r = obj("time", now());
            for (String k : new String[]{"posid", "planid", "adid", "isLoaded", "displayTime", "loadTime", "clickClose", "unistr"}) {
                r.put(k, p.getOrDefault(k, ""));
            }
            adReports.add(r);
            return obj("code", 0, "msg", "ok");
        }
        return obj("code", 1, "msg", "未知操作");
    }

    /** A small HTML page for the discover entry and ad landing links: the hot books with their links. */
    String discoverPage() {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>发现</title></head><body><h1>热门好书</h1><ul>");
        for (Map<String, Object> b : ranked(null, null, "hot")) {
            h.append("<li><a href=\"${base}/info/").append(str(b, "id")).append(".html\">").append(str(b, "name"))
                    .append("</a> ").append(str(b, "author")).append("</li>");
        }
        return h.append("</ul></body></html>").toString();
    }

    /** Everything kept from what was posted, for tests (GET /admin/state). */
    Object state() {
        Map<String, Object> ticketsLeft = new TreeMap<>(tickets);
        Map<String, Object> shelves = new LinkedHashMap<>();
        for (Map<String, Object> u : users) shelves.put(str(u, "name"), obj("shelf", u.get("shelf"), "collects", u.get("collects")));
        List<Object> userLists = new ArrayList<>();
        for (Map<String, Object> l : lists) userLists.add(elementJson(l));
        return ok("", obj("users", shelves, "tickets", ticketsLeft, "votes", votes, "commends", commends, "lists", userLists,
                "errors", errorReports, "patchReports", patchReports, "adReports", adReports,
                "adswitch", settings.get("adswitch"), "version", site.get("version")));
    }

    /** Settings the start command or tests may change: adswitch, publishflag, version, versioninfo, isforce, patchpublishtype. */
    List<String> set(Map<String, String> p) {
        List<String> done = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "adswitch": settings.put("adswitch", (long) toInt(v, 0)); break;
                case "publishflag":
                    for (Map<String, Object> ch : maps(settings.get("channel"))) {
                        ch.put("publishflag", v);
                        for (Map<String, Object> app : maps(ch.get("applist"))) app.put("publishflag", v);
                    }
                    break;
                case "version": map(site.get("version")).put("new", v); break;
                case "versioninfo": map(site.get("version")).put("info", v); break;
                case "isforce": map(site.get("version")).put("isForce", v); break;
                case "patchpublishtype":
                    for (Map<String, Object> q : maps(map(site.get("ktbding")).get("patches"))) q.put("publishtype", v);
                    break;
                default: continue;
            }
            done.add(e.getKey());
        }
        return done;
    }
}

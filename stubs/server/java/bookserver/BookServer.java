// Stand-in for the app's book server: answers the app's requests on the loopback from the data set in stubs/server/data.
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bookserver.DataSet.Book;

import static bookserver.Out.obj;

/**
 * JSON answers are {"status":1,"info":...,"data":...}; status 0 when the thing asked for does not
 * exist. The caller's login is the "sid" cookie set by the login action. The data folder is the
 * system property bookserver.data (default stubs/server/data).
 */
public class BookServer {

    private static final int PAGE_SIZE = 3;
    private static final String NEW_USER_TICKETS = "3";
    private static final Pattern SID = Pattern.compile("(?:^|;\\s*)sid=([^;]+)");

    private final DataSet data;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, Integer> hits = new HashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();
    private final Map<String, Integer> commends = new HashMap<>();
    private final List<String> reports = new ArrayList<>();
    /** name -> {name, password, email, tickets, notices} */
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> synced = new HashMap<>();

    private BookServer(int port) throws IOException {
        data = new DataSet(new File(System.getProperty("bookserver.data", "stubs/server/data")));
        for (String[] u : data.rows("user")) {
            users.put(u[1], Arrays.copyOfRange(u, 1, u.length));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "book-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BookServer start(int port) {
        try {
            return new BookServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
        Thread.currentThread().join();
    }

    // Test hooks.

    /** Hits recorded by /api/hit since the start. */
    public synchronized int hits(String bookId) {
        return DataSet.count(hits, bookId);
    }

    /** Recommendation tickets spent on the book since the start. */
    public synchronized int recommends(String bookId) {
        return DataSet.count(commends, bookId);
    }

    /** Reports received: "error|bookId|chapterId", "apperror|type|detail", "feedback|text". */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    /** Tickets left to the user, -1 for an unknown user. */
    public synchronized int tickets(String user) {
        String[] u = users.get(user);
        return u == null ? -1 : Integer.parseInt(u[3]);
    }

    /** Requests received for the path since the start. */
    public synchronized int requests(String path) {
        return DataSet.count(requests, path);
    }

    /** The last user data the user synced, or null. */
    public synchronized String syncedData(String user) {
        return synced.get(user);
    }

    /** The saved row of the book list: list|id|user|title|description|bookIds|intros..., or null. */
    public synchronized String[] bookList(String listId) {
        return data.row("list", 1, listId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                requests.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
                route(ex, ex.getRequestURI().getPath(), p, host == null ? baseUrl() : "http://" + host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p, String base) throws Exception {
        Book b = data.books.get(p.containsKey("bookid") ? p.get("bookid") : p.get("id"));
        List<Book> all = new ArrayList<>(data.books.values());
        List<Object> list = new ArrayList<>();
        switch (path) {
            case "/api/update":
                for (String[] f : data.rows("update")) {
                    list.add(obj("appid", f[1], "file", base + "/files/app-" + f[2] + ".apk", "md5", Out.md5(apk(f[2])),
                            "info", f[4].replace("¶", "\n"), "isForce", f[3], "new", f[2]));
                }
                reply(ex, obj("newAndroid", list));
                return;
            case "/api/patch":
                List<String> disable = new ArrayList<>();
                for (String[] f : data.rows("disable")) {
                    disable.add(f[1]);
                }
                for (String[] f : data.rows("patch")) {
                    list.add(obj("pver", Integer.parseInt(f[1]), "pbasever", f[2], "publishtype", f[3],
                            "purl", base + "/files/patch-" + f[1] + ".apk", "pmd5", Out.md5(patch(f[1]))));
                }
                json(ex, 200, obj("status", 1, "info", "", "disable", disable, "data", list));
                return;
            case "/api/news":
                for (String[] f : data.rows("news")) {
                    list.add(obj("id", f[1], "title", f[4], "description", f[5], "pubtime", f[2], "type", f[3]));
                }
                reply(ex, list);
                return;
            case "/api/report":
                if ("error".equals(p.get("action"))) {
                    boolean known = b != null && b.chapter(p.get("chapterid")) != null;
                    if (known) {
                        reports.add("error|" + b.id + "|" + p.get("chapterid"));
                    }
                    json(ex, 200, obj("status", 1, "info", known ? "感谢反馈，我们会尽快修正该章节" : "没有找到该章节",
                            "data", obj("result", known ? "1" : "0")));
                } else if ("apperror".equals(p.get("action"))) {
                    reports.add("apperror|" + str(p, "type") + "|" + str(p, "detail"));
                    reply(ex, obj("result", "1"));
                } else {
                    fail(ex, "unknown action");
                }
                return;
            case "/api/ranks":
                Map<String, Object> ranks = new LinkedHashMap<>();
                for (String[] f : data.rows("lady".equals(p.get("sex")) ? "tag" : "cat")) {
                    ranks.put(f[1], f[2]);
                }
                reply(ex, ranks);
                return;
            case "/api/user":
                Object answer = user(ex, p);
                if (answer == null) {
                    fail(ex, "unknown action");
                } else {
                    reply(ex, answer);
                }
                return;
            case "/api/book":
                if (b == null) {
                    fail(ex, "没有找到这本书");
                } else {
                    reply(ex, detail(b, base));
                }
                return;
            case "/api/hit":
                if (b == null) {
                    fail(ex, "没有找到这本书");
                } else {
                    hits.merge(b.id, 1, Integer::sum);
                    reply(ex, obj("hits", hits.get(b.id)));
                }
                return;
            case "/api/home":
                String[] t = data.rows("home").get(0);
                list.add(obj("Category", t[1], "Books", briefs(data.ranked(all, "commend", null, hits, commends), base, 99)));
                list.add(obj("Category", t[2], "Books", briefs(data.ranked(all, "new", null, hits, commends), base, 5)));
                List<Object> cats = new ArrayList<>();
                for (String[] f : data.rows("cat").subList(0, Math.min(4, data.rows("cat").size()))) {
                    cats.add(obj("CategoryName", f[2], "CategoryId", f[1]));
                }
                list.add(obj("Category", t[5], "Categories", cats));
                list.add(obj("Category", t[3], "Books", briefs(data.ranked(filter(all, x -> DataSet.SERIAL.equals(x.status)),
                        "hot", "total", hits, commends), base, 7)));
                String[] l = data.row("list", 2, "");
                if (l != null) {
                    list.add(obj("Category", l[3], "BookList", obj("ImgUrl", base + "/img/list/" + l[1] + ".png",
                            "ListId", l[1], "Title", l[3], "Description", l[4])));
                }
                list.add(obj("Category", t[4], "Books", briefs(data.ranked(all, "over", "total", hits, commends), base, 6)));
                reply(ex, list);
                return;
            case "/api/banner":
                for (int i = 0; i < data.rows("banner").size(); i++) {
                    String[] f = data.rows("banner").get(i);
                    list.add(obj("type", f[1], "param", f[2].startsWith("/") ? base + f[2] : f[2],
                            "imgurl", base + "/img/banner/" + i + ".png"));
                }
                reply(ex, list);
                return;
            case "/api/rank":
                Map<String, Object> boards = new LinkedHashMap<>();
                for (String type : new String[]{"hot", "over", "commend", "collect", "new", "vote"}) {
                    boards.put(type, briefs(data.ranked(all, type, "total", hits, commends), base, 3));
                }
                reply(ex, boards);
                return;
            case "/api/categories":
                for (String[] f : data.rows("cat")) {
                    list.add(obj("id", f[1], "name", f[2]));
                }
                reply(ex, list);
                return;
            case "/api/category/books":
                page(ex, p, base, data.ranked(filter(all, x -> x.cat.equals(p.get("id"))), "hot", "total", hits, commends));
                return;
            case "/api/tag/books":
                page(ex, p, base, data.ranked(filter(all, x -> x.tags.contains(p.get("id"))), "hot", "total", hits, commends));
                return;
            case "/api/category/rank":
                page(ex, p, base, data.ranked(filter(all, x -> x.cat.equals(p.get("id"))), p.get("type"), "total", hits, commends));
                return;
            case "/api/rank/books":
                page(ex, p, base, data.ranked(filter(all, x -> x.sex.equals(p.get("category"))), p.get("type"),
                        p.get("period"), hits, commends));
                return;
            case "/api/sources":
                sources(p, base, list);
                reply(ex, list);
                return;
            case "/api/sites":
                for (String[] f : data.rows("site")) {
                    list.add(obj("sitename", f[1], "siteurl", base + f[2], "tagcolor", f[3]));
                }
                reply(ex, list);
                return;
            case "/api/comments":
                for (Book x : all) {
                    b = b == null && x.name.equals(p.get("bookname")) ? x : b;
                }
                for (String[] f : data.rows("comment")) {
                    if (b != null && f[1].equals(b.id)) {
                        list.add(obj("comment_id", Long.parseLong(f[2]), "content", f[6], "support_count", Integer.parseInt(f[4]),
                                "create_time", Long.parseLong(f[3]),
                                "passport", obj("img_url", base + "/img/avatar/" + f[2] + ".png", "nickname", f[5])));
                    }
                }
                reply(ex, list);
                return;
            case "/api/promotion":
                String[] f = data.rows("promo").get(0);
                reply(ex, obj("title", f[1], "content", f[2], "url", base + f[3]));
                return;
            case "/api/search/hot":
                for (Book x : data.ranked(all, "hot", "total", hits, commends)) {
                    list.add(x.name);
                }
                reply(ex, list.subList(0, Math.min(6, list.size())));
                return;
            case "/api/search":
                page(ex, p, base, filter(all, x -> matches(x, p.get("keyword"))));
                return;
            case "/api/adconfig":
                Map<String, Object> ads = obj("tinkerPatchUrl", base + "/api/patch", "readPagePadding", 0);
                for (String[] g : data.rows("push")) {
                    ads.put("push", Boolean.parseBoolean(g[1]));
                }
                for (String[] g : data.rows("ad")) {
                    ads.put(g[1], obj("enabled", Boolean.parseBoolean(g[2]), "height", Integer.parseInt(g[3]), "title", g[4],
                            "url", base + g[5]));
                }
                reply(ex, ads);
                return;
            case "/api/chapters":
                if (b == null) {
                    fail(ex, "没有找到这本书");
                    return;
                }
                for (String[] c : b.chapters) {
                    list.add(obj("oid", c[0], "name", c[1], "url", base + "/api/chapter?bookid=" + b.id + "&chapterid=" + c[0]));
                }
                reply(ex, list);
                return;
            case "/api/chapter":
                String[] c = b == null ? null : b.chapter(p.get("chapterid"));
                if (c == null) {
                    fail(ex, "没有找到该章节");
                } else {
                    reply(ex, obj("oid", c[0], "name", c[1], "content", Book.text(c)));
                }
                return;
            case "/api/booklist":
                String[] one = data.row("list", 1, p.get("id"));
                if (one == null) {
                    fail(ex, "没有找到该书单");
                } else {
                    reply(ex, obj("Title", one[3], "Description", one[4], "BookList", briefs(listBooks(one), base, 99)));
                }
                return;
            case "/api/booklist/mine":
                for (String[] g : data.rows("list")) {
                    if (g[2].equals(p.get("username"))) {
                        List<Book> books = listBooks(g);
                        list.add(obj("ListId", g[1], "Title", g[3], "Description", g[4], "Cover", base + "/img/list/" + g[1] + ".png",
                                "CommendImage", books.isEmpty() ? "" : cover(books.get(0), base), "BookCount", books.size()));
                    }
                }
                reply(ex, list);
                return;
            case "/api/fonts":
                for (String[] g : data.rows("font")) {
                    list.add(obj("fid", g[1], "fontname", g[2], "img", base + "/img/font/" + g[1] + ".png",
                            "size", (new File(data.dir, g[3]).length() + 1023) / 1024 + "KB", "url", base + "/fonts/" + g[3]));
                }
                reply(ex, list);
                return;
            case "/web":
            case "/search":
                String q = p.containsKey("wd") ? p.get("wd") : p.get("q");
                StringBuilder sb = new StringBuilder();
                for (Book x : filter(all, x -> (q == null || q.isEmpty() || matches(x, q))
                        && (!p.containsKey("finished") || DataSet.FINISHED.equals(x.status)))) {
                    sb.append("<li><a href=\"").append(base).append("/txt/").append(x.id).append(".txt\">")
                            .append(Out.html(x.name)).append(".txt</a> ").append(Out.html(x.author)).append("</li>");
                }
                htmlPage(ex, "TXT", "<form action=\"/search\"><input name=\"wd\"><input type=\"submit\"></form><ul>" + sb + "</ul>");
                return;
            case "/discover":
                StringBuilder d = new StringBuilder();
                for (Book x : data.ranked(all, "hot", "week", hits, commends)) {
                    d.append("<h3>").append(Out.html(x.name)).append("</h3><p>").append(Out.html(x.intro)).append("</p>");
                }
                htmlPage(ex, "发现", d.toString());
                return;
            case "/feedback":
                String text = p.containsKey("content") ? p.get("content") : "";
                if ("POST".equals(ex.getRequestMethod())) {
                    reports.add("feedback|" + text);
                    htmlPage(ex, "反馈", "<p>感谢您的反馈！</p>");
                } else {
                    htmlPage(ex, "反馈", "<form method=\"post\"><textarea name=\"content\">" + Out.html(text)
                            + "</textarea><input type=\"submit\"></form>");
                }
                return;
            default:
                file(ex, path.substring(1).split("/"));
        }
    }

    private Object user(HttpExchange ex, Map<String, String> p) {
        String name = str(p, "username");
        String password = str(p, "password");
        String email = str(p, "email");
        String[] u = users.get(name);
        String me = null;
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = SID.matcher(cookie == null ? "" : cookie);
        if (m.find()) {
            me = sessions.get(m.group(1));
        }
        switch (str(p, "action")) {
            case "login":
                for (String[] x : users.values()) {
                    u = u == null && x[2].equalsIgnoreCase(name) ? x : u;
                }
                if (u == null || !u[1].equals(password)) {
                    return status(0, "账号或密码错误");
                }
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, u[0]);
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
                Map<String, Object> ok = status(1, "登录成功");
                ok.put("User", obj("name", u[0]));
                ok.put("Notice", Integer.parseInt(u[4]));
                return ok;
            case "register":
                if (name.isEmpty() || password.isEmpty() || !email.contains("@")) {
                    return status(0, "请填写账号、密码和正确的邮箱");
                }
                for (String[] x : users.values()) {
                    if (x[0].equals(name) || x[2].equalsIgnoreCase(email)) {
                        return status(0, x[0].equals(name) ? "该账号已被注册" : "该邮箱已被注册");
                    }
                }
                users.put(name, new String[]{name, password, email, NEW_USER_TICKETS, "0"});
                return status(1, "注册成功");
            case "forwardpwd":
                if (u == null || !u[2].equalsIgnoreCase(email)) {
                    return status(0, "账号与邮箱不匹配");
                }
                if (password.isEmpty()) {
                    return status(0, "新密码不能为空");
                }
                u[1] = password;
                return status(1, "密码已重置，请用新密码登录");
            case "addbookcommend":
                Book b = data.books.get(str(p, "bookId"));
                if (me == null) {
                    return obj("result", "-1");
                }
                String[] mine = users.get(me);
                if (b == null || Integer.parseInt(mine[3]) <= 0) {
                    return obj("result", b == null ? "-2" : "0");
                }
                mine[3] = String.valueOf(Integer.parseInt(mine[3]) - 1);
                return obj("result", String.valueOf(commends.merge(b.id, 1, Integer::sum)));
            case "syncdata":
                if (me == null) {
                    return status(0, "请先登录");
                }
                synced.put(me, str(p, "data"));
                return status(1, "同步成功");
            case "addbooklist":
                if (me == null) {
                    return status(0, "请先登录");
                }
                // list|id|user|title|description|bookIds, then each book's intro in the order of bookIds
                List<String> row = new ArrayList<>(Arrays.asList("list", "L" + (data.rows("list").size() + 1), me,
                        str(p, "title"), str(p, "description"), str(p, "books")));
                for (String id : str(p, "books").split(",")) {
                    row.add(str(p, "intro_" + id));
                }
                data.rows.computeIfAbsent("list", k -> new ArrayList<>()).add(row.toArray(new String[0]));
                return status(1, "书单已保存");
            default:
                return null;
        }
    }

    private void sources(Map<String, String> p, String base, List<Object> list) {
        for (Book b : data.books.values()) {
            if (!b.name.equals(p.get("bookname")) || !(str(p, "author").isEmpty() || b.author.equals(p.get("author")))) {
                continue;
            }
            for (String[] c : b.chapters) {
                String name = c[1].replace(":", "：").replace("\"", " ").replace("?", "？").replace("|", "╎").replace("*", "﹡");
                if (!name.equals(p.get("chapter"))) {
                    continue;
                }
                for (String[] f : data.rows("source")) {
                    String url = base + ("zip".equals(f[2]) ? "/files/src/" : "/site/" + f[2] + "/") + b.id + "/" + c[0]
                            + ("zip".equals(f[2]) ? ".zip" : ".html");
                    list.add(obj("webName", f[1], "url", url, "regRule", "(?s).*<div id=\"content\">(.*?)</div>.*",
                            "replacement", "$1"));
                }
            }
        }
    }

    private void file(HttpExchange ex, String[] seg) throws Exception {
        String last = seg[seg.length - 1];
        String key = last.replaceAll("\\.\\w+$", "");
        Book b = data.books.get(seg.length > 2 ? seg[seg.length - 2] : key);
        String[] c = b == null ? null : b.chapter(key);
        if (seg[0].equals("files") && seg.length == 2 && key.startsWith("app-") && data.row("update", 2, key.substring(4)) != null) {
            send(ex, 200, "application/vnd.android.package-archive", apk(key.substring(4)));
        } else if (seg[0].equals("files") && seg.length == 2 && key.startsWith("patch-") && patch(key.substring(6)) != null) {
            send(ex, 200, "application/octet-stream", patch(key.substring(6)));
        } else if (seg[0].equals("files") && seg.length == 4 && seg[1].equals("src") && c != null) {
            // Each source's copy ends with a line naming the source, so a reader can tell which copy it shows.
            send(ex, 200, "application/zip", Out.zip(c[0] + ".txt", Book.text(c) + "\r\n        " + data.row("source", 2, "zip")[1]));
        } else if (seg[0].equals("site") && seg.length == 4 && c != null && data.row("source", 2, seg[1]) != null) {
            String html = "<html><head><meta charset=\"" + seg[1] + "\"><title>" + c[1] + "</title></head><body><h1>" + c[1]
                    + "</h1><div id=\"content\">&nbsp;&nbsp;&nbsp;&nbsp;" + (c[2] + "¶" + data.row("source", 2, seg[1])[1]).replace("¶", "<br/>&nbsp;&nbsp;&nbsp;&nbsp;")
                    + "</div><div class=\"nav\">上一章 | 目录 | 下一章</div></body></html>";
            send(ex, 200, "text/html; charset=" + seg[1], html.getBytes(Charset.forName(seg[1])));
        } else if (seg[0].equals("txt") && seg.length == 2 && b != null) {
            StringBuilder sb = new StringBuilder(b.name).append("\r\n").append(b.author).append("\r\n");
            for (String[] ch : b.chapters) {
                sb.append("\r\n").append(ch[1]).append("\r\n").append(Book.text(ch)).append("\r\n");
            }
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + URLEncoder.encode(b.name + ".txt", "UTF-8"));
            send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (seg[0].equals("img") && seg.length == 3 && last.endsWith(".png")) {
            String[] banner = seg[1].equals("banner") && key.matches("\\d+") && Integer.parseInt(key) < data.rows("banner").size()
                    ? data.rows("banner").get(Integer.parseInt(key)) : null;
            String color = b != null ? b.color : banner != null ? banner[3] : null;
            int rgb = color != null ? Integer.parseInt(color.substring(1), 16) : (key.hashCode() & 0x7f7f7f) + 0x404040;
            send(ex, 200, "image/png", seg[1].equals("banner") ? Out.png(160, 60, rgb) : Out.png(60, 80, rgb));
        } else if (seg[0].equals("fonts") && seg.length == 2 && data.row("font", 3, last) != null) {
            send(ex, 200, "font/ttf", Files.readAllBytes(new File(data.dir, last).toPath()));
        } else {
            json(ex, 404, obj("status", 0, "info", "not found", "data", null));
        }
    }

    private byte[] apk(String version) throws IOException {
        return Out.zip("AndroidManifest.xml", "<manifest versionCode=\"" + version + "\"/>");
    }

    private byte[] patch(String pver) throws IOException {
        String[] f = data.row("patch", 1, pver);
        return f == null ? null : Out.zip("patch.txt", "patch " + f[1] + " for version " + f[2]);
    }

    private Map<String, Object> detail(Book b, String base) {
        Map<String, Object> d = brief(b, base);
        String[] last = b.chapters.get(b.chapters.size() - 1);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(b.updated * 1000));
        d.put("FirstChapterId", b.chapters.get(0)[0]);
        d.put("LastChapterId", last[0]);
        d.put("LastChapter", last[1]);
        d.put("LastTime", time);
        d.put("UpdateTime", time);
        d.put("BookStatus", b.status);
        d.put("BookVote", obj("Score", b.score));
        List<Object> sameCategory = new ArrayList<>();
        List<Object> sameAuthor = new ArrayList<>();
        for (Book x : data.books.values()) {
            Map<String, Object> row = obj("Id", x.id, "Name", x.name, "Img", cover(x, base));
            if (x != b && x.author.equals(b.author)) {
                sameAuthor.add(row);
            }
            if (x != b && (x.cat.equals(b.cat) || x.sex.equals(b.sex))) {
                sameCategory.add(row);
            }
        }
        d.put("SameCategoryBooks", sameCategory);
        d.put("SameUserBooks", sameAuthor);
        return d;
    }

    private Map<String, Object> brief(Book b, String base) {
        return obj("Id", b.id, "Name", b.name, "Img", cover(b, base), "Author", b.author, "CName", data.name("cat", b.cat),
                "Desc", b.intro, "Score", b.score);
    }

    private List<Object> briefs(List<Book> books, String base, int max) {
        List<Object> out = new ArrayList<>();
        for (Book b : books.subList(0, Math.min(max, books.size()))) {
            out.add(brief(b, base));
        }
        return out;
    }

    private static String cover(Book b, String base) {
        return base + "/img/cover/" + b.id + ".png";
    }

    private List<Book> listBooks(String[] list) {
        List<Book> books = new ArrayList<>();
        for (String id : list[5].split(",")) {
            if (data.books.containsKey(id)) {
                books.add(data.books.get(id));
            }
        }
        return books;
    }

    private boolean matches(Book b, String keyword) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase();
        return !k.isEmpty() && (b.name.toLowerCase().contains(k) || b.author.toLowerCase().contains(k)
                || data.name("cat", b.cat).contains(k));
    }

    private static List<Book> filter(List<Book> books, Predicate<Book> keep) {
        List<Book> out = new ArrayList<>();
        for (Book b : books) {
            if (keep.test(b)) {
                out.add(b);
            }
        }
        return out;
    }

    /** Page p.page (from 1) of the books, PAGE_SIZE a page. */
    private void page(HttpExchange ex, Map<String, String> p, String base, List<Book> books) throws IOException {
        int page = Math.max(1, p.containsKey("page") && p.get("page").matches("\\d+") ? Integer.parseInt(p.get("page")) : 1);
        int from = Math.min(books.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(books.size(), from + PAGE_SIZE);
        reply(ex, obj("HasNext", to < books.size(), "BookList", briefs(books.subList(from, to), base, PAGE_SIZE)));
    }

    private static Map<String, Object> status(int status, String message) {
        return obj("Status", status, "Message", message);
    }

    private static String str(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static void reply(HttpExchange ex, Object data) throws IOException {
        json(ex, 200, obj("status", 1, "info", "", "data", data));
    }

    private static void fail(HttpExchange ex, String info) throws IOException {
        json(ex, 200, obj("status", 0, "info", info, "data", null));
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Out.json(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void htmlPage(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> p = new HashMap<>();
        for (String s : new String[]{ex.getRequestURI().getRawQuery(), body.toString("UTF-8")}) {
            for (String kv : s == null ? new String[0] : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return p;
    }
}

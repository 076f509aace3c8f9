// Stand-in for the app's book server: the data set it serves, read from stubs/server/data/books.txt.
package bookserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of books.txt, one line each: kind|field|... (see the comments in that file).
 */
class DataSet {

    static final String FINISHED = "完结";
    static final String SERIAL = "连载";

    final File dir;
    final Map<String, List<String[]>> rows = new LinkedHashMap<>();
    final Map<String, Book> books = new LinkedHashMap<>();

    DataSet(File dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(new File(dir, "books.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] f = line.split("\\|", -1);
                rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
            }
        }
        for (String[] f : rows("book")) {
            books.put(f[1], new Book(f));
        }
        for (String[] f : rows("ch")) {
            books.get(f[1]).chapters.add(new String[]{f[2], f[3], f[4]});
        }
    }

    List<String[]> rows(String kind) {
        return rows.containsKey(kind) ? rows.get(kind) : Collections.<String[]>emptyList();
    }

    /** The first row of kind whose field col equals value, or null. */
    String[] row(String kind, int col, String value) {
        for (String[] f : rows(kind)) {
            if (f[col].equals(value)) {
                return f;
            }
        }
        return null;
    }

    String name(String kind, String id) {
        String[] f = row(kind, 1, id);
        return f == null ? "" : f[2];
    }

    static class Book {
        final String id, name, author, cat, status, sex, color, intro;
        final List<String> tags;
        final long updated;
        final int[] hits = new int[3];
        final int commends, collects;
        final double score;
        /** {id, name, text} in reading order. */
        final List<String[]> chapters = new ArrayList<>();

        Book(String[] f) {
            id = f[1];
            name = f[2];
            author = f[3];
            cat = f[4];
            tags = Arrays.asList(f[5].split(","));
            status = f[6];
            sex = f[7];
            color = f[8];
            updated = Long.parseLong(f[9]);
            String[] h = f[10].split(",");
            for (int i = 0; i < 3; i++) {
                hits[i] = Integer.parseInt(h[i]);
            }
            commends = Integer.parseInt(f[11]);
            score = Double.parseDouble(f[12]);
            collects = Integer.parseInt(f[13]);
            intro = f[14];
        }

        String[] chapter(String chapterId) {
            for (String[] c : chapters) {
                if (c[0].equals(chapterId)) {
                    return c;
                }
            }
            return null;
        }

        /** The chapter as the app caches it: paragraphs indented by 8 spaces, CRLF between them. */
        static String text(String[] chapter) {
            StringBuilder sb = new StringBuilder();
            for (String p : chapter[2].split("¶")) {
                sb.append(sb.length() > 0 ? "\r\n" : "").append("        ").append(p);
            }
            return sb.toString();
        }
    }

    /**
     * Books ordered for a board: hot (hits of the period plus hits recorded), commend (commends
     * plus recommendations recorded), vote (score), collect, new (last update), over (finished
     * books by all hits).
     */
    List<Book> ranked(List<Book> in, String type, String period, Map<String, Integer> liveHits,
                      Map<String, Integer> liveCommends) {
        final int p = "week".equals(period) ? 0 : "month".equals(period) ? 1 : 2;
        List<Book> out = new ArrayList<>();
        for (Book b : in) {
            if (!"over".equals(type) || FINISHED.equals(b.status)) {
                out.add(b);
            }
        }
        final String t = type == null ? "" : type;
        Collections.sort(out, Comparator.comparingDouble((Book b) -> {
            switch (t) {
                case "hot":
                    return b.hits[p] + count(liveHits, b.id);
                case "commend":
                    return b.commends + count(liveCommends, b.id);
                case "vote":
                    return b.score;
                case "collect":
                    return b.collects;
                case "new":
                    return b.updated;
                default:
                    return b.hits[2] + count(liveHits, b.id);
            }
        }).reversed());
        return out;
    }

    static int count(Map<String, Integer> map, String key) {
        Integer n = map.get(key);
        return n == null ? 0 : n;
    }
}

package com.nornenix.ebook.app.ui.book;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.speech.TtsPlayer;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.FileSizeFormatter;
import com.nornenix.ebook.app.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reader and app settings, kept in the SharedPreferences file "read_settings" under the setting
 * names, plus per-book reader state: chapter lists (also saved beside the chapter cache),
 * bookmarks and reported chapters.
 */
public class ReadSettings {

    private static final String CHAPTERS_FILE = "chapters.json";
    private static ReadSettings instance;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private final Map<String, LinkedHashMap<String, ChapterBean>> chapters = new HashMap<>();

    private ReadSettings() {
        prefs = AppContext.getContext().getSharedPreferences("read_settings", Context.MODE_PRIVATE);
    }

    public static synchronized ReadSettings getInstance() {
        if (instance == null) {
            instance = new ReadSettings();
        }
        return instance;
    }

    private int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * 0 horizontal pager, 1 vertical pager with header, 2 page curl.
     */
    public int getPageMode() {
        return getInt("pageMode", 0);
    }

    public void setPageMode(int pageMode) {
        putInt("pageMode", pageMode);
    }

    /**
     * 0 screenshot overlay, 1 horizontal pager, 2 vertical pager.
     */
    public int getAutoReadType() {
        return getInt("autoReadType", 0);
    }

    public void setAutoReadType(int type) {
        putInt("autoReadType", type);
    }

    public int getAutoReadSpeed() {
        return getInt("autoReadSpeed", 5);
    }

    public void setAutoReadSpeed(int speed) {
        putInt("autoReadSpeed", speed);
    }

    public int getSpeechSpeed() {
        return getInt("speechSpeed", 5);
    }

    public void setSpeechSpeed(int speed) {
        putInt("speechSpeed", speed);
    }

    public boolean isPortrait() {
        return getBoolean("portrait", true);
    }

    public void setPortrait(boolean portrait) {
        putBoolean("portrait", portrait);
    }

    public boolean isFullScreen() {
        return getBoolean("fullscreenMode", false);
    }

    public void setFullscreenMode(boolean fullScreen) {
        putBoolean("fullscreenMode", fullScreen);
    }

    /**
     * 0 system, 1 three minutes, 2 five minutes, 3 ten minutes, 4 keep on.
     */
    public int getScreenCloseMode() {
        return getInt("screenCloseMode", 0);
    }

    public void setScreenCloseMode(int mode) {
        putInt("screenCloseMode", mode);
    }

    public boolean isVolumeKeyEnabled() {
        return getBoolean("volumeFlipPage", true);
    }

    public void setVolumeFlipPage(boolean enabled) {
        putBoolean("volumeFlipPage", enabled);
    }

    public boolean isFullscreenClickNext() {
        return getBoolean("fullscreenClickNext", false);
    }

    public void setFullscreenClickNext(boolean clickNext) {
        putBoolean("fullscreenClickNext", clickNext);
    }

    /**
     * Reader background "#RRGGBB".
     */
    public String getBgColor() {
        return prefs.getString("bgColor", "#E8D8B7");
    }

    public void setBgColor(String color) {
        prefs.edit().putString("bgColor", color).apply();
    }

    /**
     * Font file of the reader; "" for the built-in font. ThemeManager.setFont stores it.
     */
    public String getFontPath() {
        return prefs.getString("fontPath", "");
    }

    void setFontPath(String path) {
        prefs.edit().putString("fontPath", path).apply();
    }

    /**
     * Text size in dp.
     */
    public int getFontSize() {
        return getInt("fontSize", 18);
    }

    public void setFontSize(int size) {
        putInt("fontSize", size);
    }

    /**
     * Extra space between lines, in dp.
     */
    public int getLineSpacing() {
        return getInt("lineSpacing", 8);
    }

    public void setLineSpacing(int spacing) {
        putInt("lineSpacing", spacing);
    }

    /**
     * Extra space after a paragraph, in dp.
     */
    public int getParagraphSpacing() {
        return getInt("paragraphSpacing", 12);
    }

    public void setParagraphSpacing(int spacing) {
        putInt("paragraphSpacing", spacing);
    }

    public boolean isMaleChannel() {
        return getBoolean("maleChannel", true);
    }

    public void setMaleChannel(boolean male) {
        putBoolean("maleChannel", male);
    }

    /**
     * 0 full list, 2 full grid, other values the small layouts.
     */
    public int getShelfStyle() {
        return getInt("shelfStyle", 0);
    }

    public void setShelfStyle(int style) {
        putInt("shelfStyle", style);
    }

    public boolean isPushEnabled() {
        return getBoolean("pushEnabled", false);
    }

    public void setPushEnabled(boolean enabled) {
        putBoolean("pushEnabled", enabled);
    }

    /**
     * Loads the push switch from the server's settings (the answer that also carries the ad
     * configuration) while it is off and stores it. On the handler's thread push work is then
     * started when it is on; when it is off, push work an earlier run left going is stopped.
     */
    public void loadPushConfig(final Activity activity, final Handler handler) {
        if (isPushEnabled()) {
            return;
        }
        final Context context = activity.getApplicationContext();
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = ApiRequestManager.requestJson(ApiUrls.getAdConfigUrl(), false);
                JSONObject data = result == null || result.optInt("status") != 1 ? null : result.optJSONObject("data");
                setPushEnabled(data != null && data.optBoolean("push"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isPushEnabled()) {
                            PushManager.startWork(context, 0, "YOUR_BAIDU_PUSH_API_KEY");
                        } else {
                            PushManager.stopWork(context);
                        }
                    }
                });
            }
        });
    }

    /**
     * The TTS engine is ready: gives it the stored speech speed.
     */
    public void onTtsInited() {
        TtsPlayer.getInstance().setSpeed(getSpeechSpeed());
    }

    /**
     * Fetches the chapter list of a book shown in detail, in the background, so the reader and
     * the directory have it.
     */
    public void prepareBook(final Book book) {
        if (book == null || TextUtils.isEmpty(book.getId())) {
            return;
        }
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                fetchChapters(book.getId());
            }
        });
    }

    /**
     * Fetches a book's chapter list from the book server and stores it. Blocking; null on failure.
     * pid and nid follow the server's order ("" before the first chapter, "-1" after the last).
     */
    public LinkedList<ChapterBean> fetchChapters(String bookId) {
        JSONObject result = ApiRequestManager.requestJson(ApiUrls.chapterListUrl(bookId), true);
        JSONArray data = result == null ? null : result.optJSONArray("data");
        if (data == null || data.length() == 0) {
            return null;
        }
        LinkedList<ChapterBean> list = new LinkedList<>();
        int len = data.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = data.optJSONObject(i);
            list.add(new ChapterBean(item.optString("oid"),
                    i == 0 ? "" : data.optJSONObject(i - 1).optString("oid"),
                    i == len - 1 ? "-1" : data.optJSONObject(i + 1).optString("oid"),
                    item.optString("name"), item.optString("url"), i));
        }
        setChapters(bookId, list);
        return list;
    }

    public synchronized boolean hasChapters(String bookId) {
        return chapters.containsKey(bookId) || new File(ChapterFileCache.getBookDir(bookId), CHAPTERS_FILE).exists();
    }

    /**
     * Stores a book's chapter list; null keeps the list already held.
     */
    public synchronized void setChapters(String bookId, LinkedList<ChapterBean> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        index(bookId, list);
        try {
            FileSizeFormatter.writeFile(ChapterFileCache.getBookDir(bookId).getPath(), CHAPTERS_FILE, gson.toJson(list));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void index(String bookId, List<ChapterBean> list) {
        LinkedHashMap<String, ChapterBean> map = new LinkedHashMap<>();
        for (ChapterBean bean : list) {
            map.put(bean.getOid(), bean);
        }
        chapters.put(bookId, map);
    }

    private LinkedHashMap<String, ChapterBean> chapterMap(String bookId) {
        LinkedHashMap<String, ChapterBean> map = chapters.get(bookId);
        if (map == null && !TextUtils.isEmpty(bookId)) {
            File file = new File(ChapterFileCache.getBookDir(bookId), CHAPTERS_FILE);
            String json = file.exists() ? ChapterFileCache.readText(file) : null;
            List<ChapterBean> list = json == null ? null
                    : gson.<List<ChapterBean>>fromJson(json, new TypeToken<List<ChapterBean>>() {
            }.getType());
            if (list != null) {
                index(bookId, list);
                map = chapters.get(bookId);
            }
        }
        return map;
    }

    /**
     * The book's chapters in order, or null when no list is held.
     */
    public synchronized List<ChapterBean> getChapters(String bookId) {
        LinkedHashMap<String, ChapterBean> map = chapterMap(bookId);
        return map == null ? null : new ArrayList<>(map.values());
    }

    public synchronized ChapterBean getChapter(String bookId, String chapterId) {
        LinkedHashMap<String, ChapterBean> map = chapterMap(bookId);
        return map == null || chapterId == null ? null : map.get(chapterId);
    }

    public String getChapterName(String bookId, String chapterId) {
        ChapterBean bean = getChapter(bookId, chapterId);
        return bean == null ? "" : bean.getName();
    }

    /**
     * True for ids that name no chapter: empty, or "-1" (after the last chapter). "0" is a chapter.
     */
    public boolean isEmptyChapterId(String chapterId) {
        return TextUtils.isEmpty(chapterId) || "-1".equals(chapterId) || "null".equals(chapterId);
    }

    /**
     * True for a chapter the reader holds no laid-out text for (not loaded or failed): nothing to
     * lay out again. A null chapter counts as special when unknownIsSpecial.
     */
    public boolean isSpecialChapter(ChapterBean chapter, boolean unknownIsSpecial) {
        if (chapter == null) {
            return unknownIsSpecial;
        }
        return new ChapterManager().getPageCount(chapter.getOid()) == 0;
    }

    /**
     * Whether the chapter's cache file exists and holds text (usable true) or is empty (usable
     * false, a broken download).
     */
    public boolean isChapterCached(String bookId, String chapterId, boolean usable) {
        File file = ChapterFileCache.getChapterFile(bookId, chapterId);
        return file.exists() && (file.length() > 0) == usable;
    }

    /**
     * Whether the server has taken a report of the chapter's error.
     */
    public boolean isChapterReported(String bookId, String chapterId) {
        return prefs.getStringSet("reportedChapters", new HashSet<String>()).contains(bookId + "#" + chapterId);
    }

    /**
     * Records that the server has taken the chapter's error report.
     */
    public synchronized void setChapterReported(String bookId, String chapterId) {
        Set<String> reported = new HashSet<>(prefs.getStringSet("reportedChapters", new HashSet<String>()));
        reported.add(bookId + "#" + chapterId);
        prefs.edit().putStringSet("reportedChapters", reported).apply();
    }

    /**
     * A saved page of a book.
     */
    public static class Bookmark {
        public String chapterId;
        public String chapterTitle;
        public String content;
        public int page;
        public long time;
    }

    /**
     * The book's bookmarks, newest first.
     */
    public synchronized List<Bookmark> getBookmarks(String bookId) {
        List<Bookmark> list = gson.fromJson(prefs.getString("bookmarks_" + bookId, "[]"),
                new TypeToken<List<Bookmark>>() {
                }.getType());
        return list == null ? new ArrayList<Bookmark>() : list;
    }

    private void saveBookmarks(String bookId, List<Bookmark> list) {
        prefs.edit().putString("bookmarks_" + bookId, gson.toJson(list)).apply();
        EventMessage<Object> event = new EventMessage<>();
        event.setAction("refresh_bookmark_tablayout");
        EventBus.getDefault().post(event);
    }

    public synchronized void addBookmark(Activity activity, String bookId, String chapterId, String chapterTitle,
                                         String pageText, int page) {
        List<Bookmark> list = getBookmarks(bookId);
        removeFrom(list, chapterId, page);
        Bookmark bookmark = new Bookmark();
        bookmark.chapterId = chapterId;
        bookmark.chapterTitle = chapterTitle;
        bookmark.content = pageText;
        bookmark.page = Math.max(page, 1);
        bookmark.time = System.currentTimeMillis();
        list.add(0, bookmark);
        saveBookmarks(bookId, list);
        ToastUtils.show(activity, R.string.reader_bookmark_added);
    }

    public synchronized void deleteBookmark(String bookId, String chapterId, int page) {
        List<Bookmark> list = getBookmarks(bookId);
        if (removeFrom(list, chapterId, page)) {
            saveBookmarks(bookId, list);
        }
    }

    private boolean removeFrom(List<Bookmark> list, String chapterId, int page) {
        boolean removed = false;
        for (Iterator<Bookmark> it = list.iterator(); it.hasNext(); ) {
            Bookmark bookmark = it.next();
            if (bookmark.chapterId.equals(chapterId) && bookmark.page == Math.max(page, 1)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public synchronized boolean isBookmarked(String bookId, String chapterId, int page) {
        return removeFrom(getBookmarks(bookId), chapterId, page);
    }

    /**
     * Frees the chapter lists held in memory; they are read back from their files when needed.
     */
    public synchronized void release() {
        chapters.clear();
    }
}

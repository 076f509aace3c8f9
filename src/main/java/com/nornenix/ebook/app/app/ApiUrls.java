/*
 * Builds each book-server endpoint by joining the configured base address with a fixed path and
 * optional query pairs. getBaseUrl reads the preference on every call, so a changed address
 * applies to the next URL built. url() then appends the path and encodes the pairs through
 * Uri.Builder. Each public method only fixes a path and parameter names and passes its arguments
 * through.
 */
package com.nornenix.ebook.app.app;

import android.net.Uri;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.PreferenceUtils;

/**
 * Book server URLs. Every one is built from the "server_address" setting.
 */
public class ApiUrls {

    /**
     * The string resource is the fallback when the preference is unset. One trailing slash is cut,
     * so a base "x/" becomes "x" and "x" + "/api/news" has a single slash. A base "x//" keeps one
     * slash.
     */
    public static String getBaseUrl() {
        String base = PreferenceUtils.getInstance().getString("server_address",
                AppContext.getContext().getString(R.string.server_address));
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * params are name/value pairs in order. A null value is sent as an empty parameter.
     * Uri.Builder percent-encodes every name and value, so keywords, book names and feedback text
     * may contain spaces or symbols.
     */
    private static String url(String path, String... params) {
        Uri.Builder builder = Uri.parse(getBaseUrl() + path).buildUpon();
        // The loop needs i + 1 in range, so an odd trailing name with no value is skipped. For
        // example, ("id", "7", "page", "2") runs for i = 0 and i = 2 and appends id=7 and page=2.
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.appendQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        return builder.build().toString();
    }

    public static String getUpdateUrl() {
        return url("/api/update");
    }

    public static String getPatchUrl() {
        return url("/api/patch");
    }

    public static String getNewsUrl() {
        return url("/api/news");
    }

    public static String getErrorReportUrl() {
        return url("/api/report");
    }

    /**
     * This URL and getRankListSecondUrl share the "/api/ranks" path and differ only in the sex
     * value.
     */
    public static String getRankListUrl() {
        return url("/api/ranks", "sex", "man");
    }

    public static String getRankListSecondUrl() {
        return url("/api/ranks", "sex", "lady");
    }

    public static String getChapterSourceUrl(String bookName, String author, String chapterName) {
        return url("/api/sources", "bookname", bookName, "author", author, "chapter", chapterName);
    }

    public static String getUserApiUrl() {
        return url("/api/user");
    }

    public static String bookDetailUrl(String bookId) {
        return url("/api/book", "id", bookId);
    }

    public static String addHitUrl() {
        return url("/api/hit");
    }

    public static String homeUrl() {
        return url("/api/home");
    }

    public static String adUrl() {
        return url("/api/banner");
    }

    public static String rankUrl() {
        return url("/api/rank");
    }

    public static String classifyUrl() {
        return url("/api/categories");
    }

    public static String classifyBookListUrl(String id, String page) {
        return url("/api/category/books", "id", id, "page", page);
    }

    public static String tagBookListUrl(String id, String page) {
        return url("/api/tag/books", "id", id, "page", page);
    }

    public static String getWebSiteListUrl() {
        return url("/api/sites");
    }

    public static String rankBookListUrl(String category, String type, String period, String page) {
        return url("/api/rank/books", "category", category, "type", type, "period", period, "page", page);
    }

    public static String categoryRankUrl(String categoryId, String type, String page) {
        return url("/api/category/rank", "id", categoryId, "type", type, "page", page);
    }

    public static String commentListUrl(String bookId, String bookName) {
        return url("/api/comments", "bookid", bookId, "bookname", bookName);
    }

    public static String getPromotionUrl() {
        return url("/api/promotion");
    }

    public static String hotSearchUrl() {
        return url("/api/search/hot");
    }

    /**
     * page is turned into text here. The other paging methods take the page as a string already.
     */
    public static String searchBookUrl(String keyword, int page) {
        return url("/api/search", "keyword", keyword, "page", String.valueOf(page));
    }

    public static String bookListDetailUrl(String listId) {
        return url("/api/booklist", "id", listId);
    }

    public static String myBookListUrl(String userName) {
        return url("/api/booklist/mine", "username", userName);
    }

    public static String getAdConfigUrl() {
        return url("/api/adconfig");
    }

    public static String chapterListUrl(String bookId) {
        return url("/api/chapters", "bookid", bookId);
    }

    public static String chapterUrl(String bookId, String chapterId) {
        return url("/api/chapter", "bookid", bookId, "chapterid", chapterId);
    }

    public static String fontListUrl() {
        return url("/api/fonts");
    }

    /**
     * This path and the discover path have no "/api" prefix, unlike the others. The feedback text
     * travels as an encoded query parameter.
     */
    public static String getFeedbackUrl(String content) {
        return url("/feedback", "content", content);
    }

    public static String getDiscoverUrl() {
        return url("/discover");
    }
}

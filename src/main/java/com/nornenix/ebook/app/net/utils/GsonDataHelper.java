/*
 * Converts server JSON into bean objects with one shared Gson instance by turning org.json values
 * back into text and parsing that text. Most methods go through toList with an array that is
 * either passed in or taken from a response's "data" field; formBook does the same for a single
 * "data" object.
 */
package com.nornenix.ebook.app.net.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.bean.WebSite;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server JSON to beans with Gson (keys = bean field names). Each method gives null on failure.
 */
public class GsonDataHelper {

    private static final Gson gson = new Gson();

    /**
     * A mutable list of T from the array, or null.
     */
    public static <T> List<T> toList(JSONArray array, Class<T> type) {
        if (array == null) {
            return null;
        }
        try {
            // TypeToken.getParameterized builds ArrayList<type> at run time, because a generic T
            // cannot be written as a type literal; one element that does not fit the bean makes
            // the whole call return null.
            return gson.fromJson(array.toString(), TypeToken.getParameterized(java.util.ArrayList.class, type).getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<KtPatch> formListToKtPatch(JSONObject response) {
        // A response with no "data" array gives a null array, which toList turns into null.
        return response == null ? null : toList(response.optJSONArray("data"), KtPatch.class);
    }

    public static List<ChapterSource> forChapterSource(JSONArray data) {
        return toList(data, ChapterSource.class);
    }

    public static List<WebSite> formClassListWebSite(JSONArray data) {
        return toList(data, WebSite.class);
    }

    public static Book formBook(JSONObject response) {
        try {
            // A null response or a missing "data" object throws NullPointerException here, and the
            // catch turns that into null.
            return gson.fromJson(response.optJSONObject("data").toString(), Book.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<Classify> formListToClassify(JSONObject response) {
        return response == null ? null : toList(response.optJSONArray("data"), Classify.class);
    }

    public static List<Book> formClassListToBook(JSONArray bookList) {
        return toList(bookList, Book.class);
    }
}

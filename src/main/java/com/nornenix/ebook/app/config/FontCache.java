package com.nornenix.ebook.app.config;

import com.nornenix.ebook.app.bean.ReadFont;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader fonts being downloaded, by URL, with their live download state.
 */
public class FontCache {

    private static final FontCache instance = new FontCache();
    private final Map<String, ReadFont> fonts = new HashMap<>();

    public static FontCache getInstance() {
        return instance;
    }

    public synchronized ReadFont getFont(String url) {
        return fonts.get(url);
    }

    /**
     * Registers a font whose download starts (the downloader keeps the object's state current).
     */
    public synchronized void putFont(ReadFont font) {
        fonts.put(font.getUrl(), font);
    }
}

/*
 * String constants in three groups: actions for EventMessage, keys for stored settings, and
 * placeholder ids.
 */
package com.nornenix.ebook.app.utils;

/**
 * Event actions, event payloads, settings keys and placeholder ids. Each value is its own name, so
 * none equals a numeric book id or a literal action.
 */
public class AppConstants {
    /**
     * Action values: a subscriber sees this text through getAction, so each must differ from every
     * other action, ResourceUtils.BOOKSHELF_CHANGED_ACTION included.
     */
    public static final String EVENT_DRAWER_LOCK = "EVENT_DRAWER_LOCK";
    public static final String EVENT_REFRESH_THEME = "EVENT_REFRESH_THEME";
    public static final String NEWS_NEW_MESSAGE_EVENT = "NEWS_NEW_MESSAGE_EVENT";
    public static final String NEWS_SYNC_FINISHED_EVENT = "NEWS_SYNC_FINISHED_EVENT";
    public static final String EVENT_TASK_CHANGED = "EVENT_TASK_CHANGED";
    public static final String FOCUS_CHANGED_ACTION = "FOCUS_CHANGED_ACTION";
    public static final String IMPORT_PROGRESS_ACTION = "IMPORT_PROGRESS_ACTION";
    public static final String EVENT_IMMERSION_READ = "EVENT_IMMERSION_READ";
    public static final String EVENT_FULLSCREEN_MODE = "EVENT_FULLSCREEN_MODE";

    /**
     * Settings keys: a stored value is found only under the same text, so changing a value here
     * loses what was saved under the old one.
     */
    public static final String KEY_SHOW_SCAN = "KEY_SHOW_SCAN";
    public static final String SCANNED_TXT_FILES_KEY = "SCANNED_TXT_FILES_KEY";

    /**
     * All seven placeholder ids differ from each other, so a placeholder of one kind cannot be
     * taken for another.
     */
    public static final String AD_ITEM_ID = "AD_ITEM_ID";
    public static final String AD_ITEM_ID_ALT = "AD_ITEM_ID_ALT";
    public static final String GRID_AD_ITEM_ID = "GRID_AD_ITEM_ID";
    public static final String FOOTPRINT_AD_ID = "FOOTPRINT_AD_ID";
    public static final String NATIVE_AD_FACEBOOK_NATIVE_LIST_ID = "NATIVE_AD_FACEBOOK_NATIVE_LIST_ID";
    public static final String NATIVE_AD_INMOBI_NATIVE_LIST_ID = "NATIVE_AD_INMOBI_NATIVE_LIST_ID";
    public static final String NATIVE_AD_GOOGLE_NATIVE_LIST_ID = "NATIVE_AD_GOOGLE_NATIVE_LIST_ID";
}

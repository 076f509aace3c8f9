package com.nornenix.ebook.app.config;

import com.nornenix.ebook.app.app.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Small settings and objects kept across restarts, one serialised file per key.
 */
public class AppSettings {

    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    private File file(String key) {
        File dir = new File(AppContext.getContext().getFilesDir(), "settings");
        dir.mkdirs();
        return new File(dir, key);
    }

    /**
     * A stored flag; true until something stores false.
     */
    public boolean getFlag(String key) {
        Object value = get(key);
        return !(value instanceof Boolean) || (Boolean) value;
    }

    /**
     * Records that the flagged feature was used; the flag stays on.
     */
    public void updateFlag(String key) {
        put(key, Boolean.TRUE);
    }

    public synchronized Object get(String key) {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves a Serializable value (or removes the key for null).
     */
    public synchronized void put(String key, Object value) {
        File file = file(key);
        if (value == null) {
            file.delete();
            return;
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(value);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

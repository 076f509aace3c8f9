// Stand-in for Android's media store (authority "media"), which Robolectric, the app's host here, lacks: each query
// indexes the files on external storage (_data, date_modified in seconds) and answers from that table.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class MediaProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_data text, date_modified integer)");
        index(db, Environment.getExternalStorageDirectory());
        return db.query("files", projection, selection, args, null, null, order);
    }

    private static void index(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                index(db, file);
            } else {
                db.execSQL("insert into files values (?, ?)", new Object[]{file.getAbsolutePath(), file.lastModified() / 1000});
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts, deletes and updates change nothing in this stub (null or 0), whereas Android's
     * media store records them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

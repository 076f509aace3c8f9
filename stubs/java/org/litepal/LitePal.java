// Stand-in for LitePal 1.x's set-up class (org.litepal.LitePal): keeps the Context, opens the one SQLite database.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LitePal {

    private static Context context;
    private static SQLiteDatabase database;

    /** Called once from the Application; tables are made per model class on first use. */
    public static synchronized void initialize(Context appContext) {
        if (database != null) {
            database.close();
            database = null;
        }
        context = appContext;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            if (context == null) {
                throw new IllegalStateException("LitePal.initialize(context) was not called");
            }
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return database;
    }
}

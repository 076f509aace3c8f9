// Stand-in for LitePal 1.x's DataSupport: models kept in SQLite, one table per class, values passed as parameters.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Stored fields: String, int, long, boolean, float, double, Date (and their boxes), static and
 * transient ones excepted; the key column "id" is LitePal's own. Models need a no-argument constructor.
 * Conditions: the first item is the WHERE clause with ?, the rest its arguments.
 */
public class DataSupport {

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final Set<Class<?>> TABLES = new HashSet<>();
    private static SQLiteDatabase tablesDb;

    long baseObjId;

    /** Inserts this object, or rewrites all its columns when it is saved already. */
    public boolean save() {
        // SQL errors thrown while inserting or updating propagate to the caller here, whereas
        // LitePal's save() catches them and returns false.
        Map<String, Object> values = values(this);
        if (baseObjId > 0) {
            return write(getClass(), values, "id = " + baseObjId) > 0;
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String key : values.keySet()) {
            cols.append(cols.length() > 0 ? "," : "").append('"').append(key).append('"');
            marks.append(marks.length() > 0 ? "," : "").append('?');
        }
        String sql = "INSERT INTO " + table(getClass()) + (values.isEmpty() ? " DEFAULT VALUES"
                : " (" + cols + ") VALUES (" + marks + ")");
        SQLiteStatement st = LitePal.getDatabase().compileStatement(sql);
        try {
            bind(st, 1, values.values().toArray());
            long id = st.executeInsert();
            if (id <= 0) {
                return false;
            }
            baseObjId = id;
            return true;
        } finally {
            st.close();
        }
    }

    /** Deletes this object's row; it counts as unsaved afterwards. */
    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int count = LitePal.getDatabase().delete(table(getClass()), "id = " + baseObjId, null);
        baseObjId = 0;
        return count;
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, -1);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery().order(column);
    }

    public static int count(Class<?> modelClass) {
        return count(modelClass, null);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        boolean all = conditions == null || conditions.length == 0;
        return LitePal.getDatabase().delete(table(modelClass), all ? null : conditions[0], all ? null : args(conditions));
    }

    /** Sets the given columns (ContentValues keys are field names) on the rows matching the conditions. */
    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Entry<String, Object> entry : values.valueSet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        return write(modelClass, map, conditions);
    }

    /** Saves every object in one transaction; false (and nothing saved) when one fails. */
    public static <T extends DataSupport> boolean saveAll(Collection<T> collection) {
        SQLiteDatabase db = LitePal.getDatabase();
        db.beginTransaction();
        try {
            for (T model : collection) {
                if (!model.save()) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String order, int limit) {
        String sql = "SELECT * FROM " + table(modelClass) + clause(conditions)
                + (order != null ? " ORDER BY " + order : "")
                + (limit >= 0 ? " LIMIT " + limit : "");
        List<T> list = new ArrayList<>();
        Cursor cursor = LitePal.getDatabase().rawQuery(sql, args(conditions));
        try {
            List<Field> fields = fields(modelClass);
            while (cursor.moveToNext()) {
                T model = create(modelClass);
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(model, read(cursor, index, field.getType()));
                    }
                }
                ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndex("id"));
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return list;
    }

    static int count(Class<?> modelClass, String[] conditions) {
        Cursor cursor = LitePal.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table(modelClass) + clause(conditions), args(conditions));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static int write(Class<?> modelClass, Map<String, Object> values, String... conditions) {
        if (values.isEmpty()) {
            return 0;
        }
        StringBuilder set = new StringBuilder();
        for (String key : values.keySet()) {
            set.append(set.length() > 0 ? "," : "").append('"').append(key).append("\"=?");
        }
        SQLiteStatement st = LitePal.getDatabase().compileStatement("UPDATE " + table(modelClass) + " SET " + set + clause(conditions));
        try {
            bind(st, 1, values.values().toArray());
            String[] args = args(conditions);
            bind(st, values.size() + 1, args == null ? new Object[0] : args);
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    private static Map<String, Object> values(DataSupport model) {
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            for (Field field : fields(model.getClass())) {
                values.put(field.getName(), field.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static void bind(SQLiteStatement st, int start, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v == null) {
                st.bindNull(start + i);
            } else if (v instanceof Boolean) {
                st.bindLong(start + i, (Boolean) v ? 1 : 0);
            } else if (v instanceof Date) {
                st.bindLong(start + i, ((Date) v).getTime());
            } else if (v instanceof Float || v instanceof Double) {
                st.bindDouble(start + i, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                st.bindLong(start + i, ((Number) v).longValue());
            } else {
                st.bindString(start + i, v.toString());
            }
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        switch (kind(type)) {
            case "string": return cursor.getString(index);
            case "int": case "integer": return cursor.getInt(index);
            case "long": return cursor.getLong(index);
            case "boolean": return cursor.getInt(index) != 0;
            case "float": return cursor.getFloat(index);
            case "double": return cursor.getDouble(index);
            default: return new Date(cursor.getLong(index));
        }
    }

    /** SQL column type of a field type, or null when such fields are not stored. */
    private static String columnType(Class<?> type) {
        // Short and char fields fall through to null here and are never stored, while LitePal 1.x
        // maps both to columns.
        switch (kind(type)) {
            case "string": return "TEXT";
            case "int": case "integer": case "long": case "boolean": case "date": return "INTEGER";
            case "float": case "double": return "REAL";
            default: return null;
        }
    }

    private static String kind(Class<?> type) {
        return type == Date.class || type.isPrimitive() || type.getName().startsWith("java.lang.")
                ? type.getSimpleName().toLowerCase(Locale.ROOT) : "";
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? "" : " WHERE " + conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** The model's table, made or given new columns on first use with the current database. */
    static synchronized String table(Class<?> modelClass) {
        String table = '"' + modelClass.getSimpleName().toLowerCase(Locale.ROOT) + '"';
        SQLiteDatabase db = LitePal.getDatabase();
        if (db != tablesDb) {
            TABLES.clear();
            tablesDb = db;
        }
        // Tables are made for any model class on its first use, and columns are only ever added,
        // never dropped or retyped. LitePal 1.x instead creates tables only for the classes mapped
        // in litepal.xml and changes them when the version given there rises.
        if (TABLES.add(modelClass)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> columns = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(1).toLowerCase(Locale.ROOT));
            }
            cursor.close();
            for (Field field : fields(modelClass)) {
                if (!columns.contains(field.getName().toLowerCase(Locale.ROOT))) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + field.getName() + "\" " + columnType(field.getType()));
                }
            }
        }
        return table;
    }

    private static synchronized List<Field> fields(Class<?> modelClass) {
        List<Field> fields = FIELDS.get(modelClass);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()
                            && columnType(field.getType()) != null) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(modelClass, fields);
        }
        return fields;
    }

    /** A new model through its no-argument constructor. */
    private static <T> T create(Class<T> modelClass) throws ReflectiveOperationException {
        Constructor<T> constructor = modelClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}

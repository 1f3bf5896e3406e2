// Stand-in for LitePal 1.x's table management (org.litepal.tablemanager, not served): maps a
// DataSupport model class to a table by reflection. Table and column names are the lower-cased
// class and field names; columns are the non-static, non-transient fields of supported types,
// plus an auto "id" integer primary key. Missing tables and columns are created when first needed.
package org.litepal.tablemanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;
import org.litepal.crud.DataSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Tables {

    private static final Set<Class<?>> ensured = new HashSet<>();
    private static final Map<Class<?>, List<Field>> columnCache = new LinkedHashMap<>();
    /** The database that the ensured set describes. */
    private static SQLiteDatabase database;

    private Tables() {
    }

    public static String tableName(Class<?> cls) {
        return cls.getSimpleName().toLowerCase(Locale.US);
    }

    public static String columnName(Field field) {
        return field.getName().toLowerCase(Locale.US);
    }

    public static String quote(String name) {
        return "\"" + name + "\"";
    }

    /** The model's column fields, superclass fields first; the "id" column is not among them. */
    public static synchronized List<Field> columns(Class<?> cls) {
        List<Field> list = columnCache.get(cls);
        if (list != null) return list;
        list = new ArrayList<>();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        Set<String> names = new HashSet<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                if (sqlType(f.getType()) == null) continue;
                String name = columnName(f);
                if ("id".equals(name) || !names.add(name)) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        columnCache.put(cls, list);
        return list;
    }

    /** A field named "id" of a whole-number type mirrors the primary key, as in LitePal. */
    public static Field idField(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if ("id".equalsIgnoreCase(f.getName())) {
                    Class<?> t = f.getType();
                    if (t == int.class || t == long.class || t == Integer.class || t == Long.class) {
                        f.setAccessible(true);
                        return f;
                    }
                }
            }
        }
        return null;
    }

    public static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) return "text";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == java.util.Date.class) return "integer";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "real";
        if (t == byte[].class) return "blob";
        return null;
    }

    /** Forgets which tables were made, for a newly opened database. */
    public static synchronized void clear() {
        ensured.clear();
    }

    /** Creates the model's table, or adds the columns it lacks; done once per class and database. */
    public static void ensureTable(Class<?> cls) {
        ensureTable(LitePal.getDatabase(), cls);
    }

    public static synchronized void ensureTable(SQLiteDatabase db, Class<?> cls) {
        // A thread still holding an earlier database must not mark tables made in the current one.
        if (db != database) {
            ensured.clear();
            database = db;
        }
        if (ensured.contains(cls)) return;
        String table = tableName(cls);
        Set<String> existing = new HashSet<>();
        Cursor c = db.rawQuery("pragma table_info(" + quote(table) + ")", null);
        try {
            while (c.moveToNext()) {
                existing.add(c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US));
            }
        } finally {
            c.close();
        }
        List<Field> fields = columns(cls);
        if (existing.isEmpty()) {
            StringBuilder sql = new StringBuilder("create table if not exists ").append(quote(table))
                    .append(" (id integer primary key autoincrement");
            for (Field f : fields) {
                sql.append(", ").append(quote(columnName(f))).append(' ').append(sqlType(f.getType()));
            }
            db.execSQL(sql.append(')').toString());
        } else {
            for (Field f : fields) {
                String name = columnName(f);
                if (!existing.contains(name)) {
                    db.execSQL("alter table " + quote(table) + " add column " + quote(name) + ' ' + sqlType(f.getType()));
                }
            }
        }
        ensured.add(cls);
    }
}

// Stand-in for LitePal 1.x's org.litepal.crud.DataSupport (not served): the base of the app's
// table rows, working on Android's SQLite through org.litepal.LitePal. Conditions take LitePal's
// form: the first element is the SQL with '?', the rest are its arguments.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import org.litepal.LitePal;
import org.litepal.tablemanager.Tables;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class DataSupport implements Serializable {

    /** The row id; 0 while the object is not saved. */
    long baseObjId;

    protected long getBaseObjId() {
        return baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /** Inserts the row, or updates it when this object was saved or read before. */
    public synchronized boolean save() {
        try {
            saveThrows();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Package-private here and throws IllegalAccessException, while LitePal's saveThrows is public
     * and throws its own runtime exception when saving fails.
     */
    void saveThrows() throws IllegalAccessException {
        Class<?> cls = getClass();
        Tables.ensureTable(cls);
        SQLiteDatabase db = LitePal.getDatabase();
        String table = Tables.quote(Tables.tableName(cls));
        List<Field> fields = Tables.columns(cls);
        StringBuilder sql = new StringBuilder();
        if (baseObjId > 0) {
            sql.append("update ").append(table).append(" set ");
            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) sql.append(", ");
                sql.append(Tables.quote(Tables.columnName(fields.get(i)))).append(" = ?");
            }
            sql.append(" where id = ?");
            if (fields.isEmpty()) return;
            SQLiteStatement st = db.compileStatement(sql.toString());
            try {
                for (int i = 0; i < fields.size(); i++) {
                    bind(st, i + 1, fields.get(i).get(this));
                }
                st.bindLong(fields.size() + 1, baseObjId);
                if (st.executeUpdateDelete() > 0) return;
            } finally {
                st.close();
            }
            // The row was deleted meanwhile: insert it again under the same id.
        }
        // Unlike this stub, LitePal does not insert again when the update matches no row.
        sql.setLength(0);
        sql.append("insert into ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        boolean keepId = baseObjId > 0;
        if (keepId) {
            sql.append("id");
            marks.append('?');
        }
        for (int i = 0; i < fields.size(); i++) {
            if (keepId || i > 0) {
                sql.append(", ");
                marks.append(", ");
            }
            sql.append(Tables.quote(Tables.columnName(fields.get(i))));
            marks.append('?');
        }
        if (!keepId && fields.isEmpty()) {
            sql.append("id");
            marks.append("null");
        }
        sql.append(") values (").append(marks).append(')');
        SQLiteStatement st = db.compileStatement(sql.toString());
        try {
            int index = 1;
            if (keepId) st.bindLong(index++, baseObjId);
            for (Field f : fields) {
                bind(st, index++, f.get(this));
            }
            long id = st.executeInsert();
            if (id == -1) throw new IllegalStateException("LitePal: insert into " + table + " failed");
            setId(this, id);
        } finally {
            st.close();
        }
    }

    /** Deletes this object's row; afterwards the object counts as unsaved, so save() inserts anew. */
    public synchronized int delete() {
        // Only this object's own row is removed here, while LitePal's delete also removes rows of
        // associated models that refer to it.
        if (baseObjId <= 0) return 0;
        Tables.ensureTable(getClass());
        int rows = LitePal.getDatabase().delete(Tables.quote(Tables.tableName(getClass())),
                "id = ?", new String[]{String.valueOf(baseObjId)});
        setId(this, 0);
        return rows;
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        Tables.ensureTable(modelClass);
        StringBuilder sql = new StringBuilder("delete from ").append(Tables.quote(Tables.tableName(modelClass)));
        appendWhere(sql, conditions);
        SQLiteStatement st = LitePal.getDatabase().compileStatement(sql.toString());
        try {
            bindConditions(st, 1, conditions);
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        if (values == null || values.size() == 0) return 0;
        Tables.ensureTable(modelClass);
        StringBuilder sql = new StringBuilder("update ").append(Tables.quote(Tables.tableName(modelClass))).append(" set ");
        List<Object> args = new ArrayList<>();
        boolean first = true;
        for (String key : values.keySet()) {
            if (!first) sql.append(", ");
            first = false;
            sql.append(Tables.quote(key.toLowerCase(Locale.US))).append(" = ?");
            args.add(values.get(key));
        }
        appendWhere(sql, conditions);
        SQLiteStatement st = LitePal.getDatabase().compileStatement(sql.toString());
        try {
            for (int i = 0; i < args.size(); i++) {
                bind(st, i + 1, args.get(i));
            }
            bindConditions(st, args.size() + 1, conditions);
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    /** Saves every object of the collection in one transaction. */
    public static <T extends DataSupport> void saveAll(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) return;
        SQLiteDatabase db = LitePal.getDatabase();
        for (T t : collection) {
            Tables.ensureTable(t.getClass());
        }
        db.beginTransaction();
        try {
            for (T t : collection) {
                synchronized (t) {
                    t.saveThrows();
                }
            }
            db.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return new ClusterQuery().findFirst(modelClass);
    }

    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        if (ids == null || ids.length == 0) {
            return new ClusterQuery().find(modelClass);
        }
        StringBuilder where = new StringBuilder("id in (");
        String[] conditions = new String[ids.length + 1];
        for (int i = 0; i < ids.length; i++) {
            where.append(i > 0 ? ", ?" : "?");
            conditions[i + 1] = String.valueOf(ids[i]);
        }
        conditions[0] = where.append(')').toString();
        return new ClusterQuery().where(conditions).find(modelClass);
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery().where(conditions);
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery().order(column);
    }

    /** Runs the given SQL; the first element is the statement, the rest its arguments. */
    public static Cursor findBySQL(String... sql) {
        if (sql == null || sql.length == 0) return null;
        return LitePal.getDatabase().rawQuery(sql[0], Arrays.copyOfRange(sql, 1, sql.length));
    }

    // ---- helpers shared with ClusterQuery ----

    static void appendWhere(StringBuilder sql, String[] conditions) {
        if (conditions != null && conditions.length > 0 && conditions[0] != null && conditions[0].trim().length() > 0) {
            sql.append(" where ").append(conditions[0]);
        }
    }

    static void bindConditions(SQLiteProgram st, int start, String[] conditions) {
        if (conditions == null) return;
        for (int i = 1; i < conditions.length; i++) {
            bind(st, start + i - 1, conditions[i]);
        }
    }

    static void bind(SQLiteProgram st, int index, Object value) {
        if (value == null) {
            st.bindNull(index);
        } else if (value instanceof Boolean) {
            st.bindLong(index, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            st.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            st.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof java.util.Date) {
            st.bindLong(index, ((java.util.Date) value).getTime());
        } else if (value instanceof byte[]) {
            st.bindBlob(index, (byte[]) value);
        } else {
            st.bindString(index, value.toString());
        }
    }

    static void setId(DataSupport row, long id) {
        row.baseObjId = id;
        Field idField = Tables.idField(row.getClass());
        if (idField != null) {
            try {
                if (idField.getType() == int.class || idField.getType() == Integer.class) {
                    idField.set(row, (int) id);
                } else {
                    idField.set(row, id);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /** Builds a model object from the cursor's current row. */
    static <T> T fromCursor(Class<T> cls, Cursor cursor) throws Exception {
        T obj = newInstance(cls);
        for (Field f : Tables.columns(cls)) {
            int index = cursor.getColumnIndex(Tables.columnName(f));
            if (index < 0 || cursor.isNull(index)) continue;
            Class<?> t = f.getType();
            if (t == String.class) f.set(obj, cursor.getString(index));
            else if (t == int.class || t == Integer.class) f.set(obj, cursor.getInt(index));
            else if (t == long.class || t == Long.class) f.set(obj, cursor.getLong(index));
            else if (t == short.class || t == Short.class) f.set(obj, cursor.getShort(index));
            else if (t == byte.class || t == Byte.class) f.set(obj, (byte) cursor.getInt(index));
            else if (t == boolean.class || t == Boolean.class) f.set(obj, cursor.getInt(index) != 0);
            else if (t == float.class || t == Float.class) f.set(obj, cursor.getFloat(index));
            else if (t == double.class || t == Double.class) f.set(obj, cursor.getDouble(index));
            else if (t == char.class || t == Character.class) {
                String s = cursor.getString(index);
                if (s != null && s.length() > 0) f.set(obj, s.charAt(0));
            } else if (t == java.util.Date.class) f.set(obj, new java.util.Date(cursor.getLong(index)));
            else if (t == byte[].class) f.set(obj, cursor.getBlob(index));
        }
        int idIndex = cursor.getColumnIndex("id");
        if (obj instanceof DataSupport && idIndex >= 0) {
            setId((DataSupport) obj, cursor.getLong(idIndex));
        }
        return obj;
    }

    /** Uses the no-argument constructor, or else the one with the fewest parameters given defaults. */
    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Class<T> cls) throws Exception {
        Constructor<?> best = null;
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            if (best == null || c.getParameterTypes().length < best.getParameterTypes().length) best = c;
        }
        if (best == null) throw new IllegalStateException("LitePal: no constructor for " + cls.getName());
        best.setAccessible(true);
        Class<?>[] types = best.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t == boolean.class) args[i] = false;
            else if (t == char.class) args[i] = '\0';
            else if (t == byte.class) args[i] = (byte) 0;
            else if (t == short.class) args[i] = (short) 0;
            else if (t == int.class) args[i] = 0;
            else if (t == long.class) args[i] = 0L;
            else if (t == float.class) args[i] = 0f;
            else if (t == double.class) args[i] = 0d;
        }
        return (T) best.newInstance(args);
    }
}

// Stand-in for LitePal 1.x's org.litepal.crud.ClusterQuery (not served): a query built from
// where(...) and order(...), run with find or findFirst against the model's table.
package org.litepal.crud;

import android.database.Cursor;

import org.litepal.LitePal;
import org.litepal.tablemanager.Tables;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub offers only where, order, find and findFirst; LitePal's ClusterQuery also has select,
 * limit, offset and count.
 */
public class ClusterQuery {

    String[] conditions;
    String orderBy;

    ClusterQuery() {
    }

    public ClusterQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    public ClusterQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return query(modelClass, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = query(modelClass, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private <T> List<T> query(Class<T> modelClass, String limit) {
        Tables.ensureTable(modelClass);
        StringBuilder sql = new StringBuilder("select * from ").append(Tables.quote(Tables.tableName(modelClass)));
        DataSupport.appendWhere(sql, conditions);
        // With no order(...) this stub sorts by id, where LitePal adds no order clause.
        sql.append(" order by ").append(orderBy != null && orderBy.trim().length() > 0 ? orderBy : "id");
        if (limit != null) sql.append(" limit ").append(limit);
        String[] args = new String[conditions == null || conditions.length == 0 ? 0 : conditions.length - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = conditions[i + 1];
        }
        List<T> result = new ArrayList<>();
        Cursor cursor = LitePal.getDatabase().rawQuery(sql.toString(), args);
        try {
            while (cursor.moveToNext()) {
                result.add(DataSupport.fromCursor(modelClass, cursor));
            }
        } catch (Exception e) {
            throw new IllegalStateException("LitePal: cannot read " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }
}

// Stand-in for LitePal 1.x's ClusterQuery: a where/order/limit chain run on the model's table.
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    private String[] conditions;
    private String order;
    private int limit = -1;

    /** The first item is the WHERE clause with ?, the rest its arguments. */
    public ClusterQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    /** An ORDER BY text, e.g. "id desc". */
    public ClusterQuery order(String column) {
        order = column;
        return this;
    }

    public ClusterQuery limit(int value) {
        limit = value;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, order, limit);
    }

    /** The first row in the chain's order (oldest first when none is given), or null. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = DataSupport.query(modelClass, conditions, order != null ? order : "id", 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public int count(Class<?> modelClass) {
        return DataSupport.count(modelClass, conditions);
    }
}

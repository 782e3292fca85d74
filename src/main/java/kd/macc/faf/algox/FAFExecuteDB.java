/*
 * Holds one SQL statement, its positional parameters and the key of the database route it runs on,
 * for later execution.
 */
package kd.macc.faf.algox;

import kd.bos.db.DBRoute;

/**
 * 一条待执行的 SQL：数据路由、语句及参数
 */
public class FAFExecuteDB {

    private final String routeKey;

    private final String sql;

    private final Object[] params;

    public FAFExecuteDB(String routeKey, String sql, Object[] params) {
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
    }

    /**
     * Builds a DBRoute from the stored key on each call rather than keeping one.
     */
    public DBRoute getDbRoute() {
        return DBRoute.of(routeKey);
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }
}

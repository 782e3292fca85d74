// Stand-in for the host platform's database access: JDBC over embedded H2. The URL comes from the system
// property faf.db.url (default an in-memory database). Inside a TX.required() block a thread uses the
// transaction's connection; elsewhere statements commit at once.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final ThreadLocal<Connection> AUTO_COMMIT = new ThreadLocal<>();

    /**
     * Ids come from a counter in this JVM, seeded with the current time in milliseconds times
     * 1000, so they are unique only within this process; the platform's global ids are unique
     * across its servers.
     */
    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, new Object[0]);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, statement -> {
            bind(statement, params);
            return statement.executeUpdate();
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(sql, statement -> {
            for (Object[] row : params) {
                bind(statement, row);
                statement.addBatch();
            }
            return params.isEmpty() ? new int[0] : statement.executeBatch();
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(sql, statement -> {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[meta.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                Field[] fields = new Field[meta.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(meta.getColumnLabel(i + 1).toLowerCase(), typeOf(meta.getColumnType(i + 1)));
                }
                return new DataSet(new RowMeta(fields), rows);
            }
        });
    }

    /** Runs a query and returns its rows as arrays; used by the ORM stand-in. */
    public static List<Object[]> queryRows(String sql, List<Object> params) {
        List<Object[]> rows = new ArrayList<>();
        for (kd.bos.algo.Row row : queryDataSet("query", null, sql, params.toArray())) {
            rows.add(((kd.bos.algo.dataset.AbstractRow) row).values());
        }
        return rows;
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return DataType.LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
                return DataType.IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DOUBLE:
                return DataType.BigDecimalType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.DATE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            }
            statement.setObject(i + 1, value);
        }
    }

    private interface Work<T> {
        T run(PreparedStatement statement) throws SQLException;
    }

    private static <T> T run(String sql, Work<T> work) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            return work.run(statement);
        } catch (SQLException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("db", e.getMessage() + " [" + sql + "]"));
        }
    }

    /** The connection of this thread: the open transaction's, else one that commits each statement. */
    public static Connection connection() throws SQLException {
        Connection inTx = TX.current();
        if (inTx != null) {
            return inTx;
        }
        Connection connection = AUTO_COMMIT.get();
        if (connection == null || connection.isClosed()) {
            connection = open();
            AUTO_COMMIT.set(connection);
        }
        return connection;
    }

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("faf.db.url", "jdbc:h2:mem:faf;DB_CLOSE_DELAY=-1"), "sa", "");
    }
}

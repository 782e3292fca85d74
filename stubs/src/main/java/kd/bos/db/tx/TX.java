// Stand-in for the host platform's transactions: one connection per thread while a handle is open; a
// nested required() joins the open transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TX {
    static final class Scope {
        final Connection connection;
        boolean rollback;

        Scope(Connection connection) {
            this.connection = connection;
        }
    }

    private static final ThreadLocal<Scope> OPEN = new ThreadLocal<>();

    public static TXHandle required() {
        Scope scope = OPEN.get();
        if (scope != null) {
            return new TXHandle(scope, false);
        }
        try {
            Connection connection = DB.open();
            connection.setAutoCommit(false);
            scope = new Scope(connection);
            OPEN.set(scope);
            return new TXHandle(scope, true);
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("tx", e.getMessage()));
        }
    }

    public static Connection current() {
        Scope scope = OPEN.get();
        return scope == null ? null : scope.connection;
    }

    static void end() {
        OPEN.remove();
    }
}

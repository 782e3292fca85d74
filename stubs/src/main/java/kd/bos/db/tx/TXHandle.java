// Stand-in for the host platform's transaction handle: closing the outermost handle commits, unless any
// handle of the transaction called markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
    private final TX.Scope scope;
    private final boolean outer;

    TXHandle(TX.Scope scope, boolean outer) {
        this.scope = scope;
        this.outer = outer;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        if (!outer) {
            return;
        }
        TX.end();
        try (Connection connection = scope.connection) {
            if (scope.rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("tx", e.getMessage()));
        }
    }
}

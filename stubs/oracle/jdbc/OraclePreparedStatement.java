// Stand-in for Oracle's JDBC driver interface oracle.jdbc.OraclePreparedStatement, backed by H2 (see OracleDataSource).
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {

    /** Declares the parameter of {@code RETURNING ... INTO ?}; its value comes from {@link #getReturnResultSet()}. */
    void registerReturnParameter(int paramIndex, int externalType) throws SQLException;

    /** Rows returned by an executed {@code INSERT ... RETURNING ... INTO ?}. */
    ResultSet getReturnResultSet() throws SQLException;
}

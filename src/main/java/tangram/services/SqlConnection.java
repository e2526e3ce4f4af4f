/*
 * Wraps one JDBC connection from an Oracle data source and prepares its session in the
 * constructor: read-committed isolation, held cursors, manual commit, module and client info,
 * current schema and NLS formats. Every statement prepared through this class is recorded with its
 * SQL text until `closeSafe` releases it. `extendException` can then add the text of still-open
 * statements to error messages. Because autocommit is off, callers must call `commit`, and
 * `closeConnectionSafe` rolls back whatever was not committed. The class also holds vendor
 * error-code tests and date conversion helpers.
 */
package tangram.services;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.pool.OracleDataSource;

public final class SqlConnection
{

  private Connection connection;
  private String schema;
  private String client;
  /**
   * Maps each open statement to its SQL text. `prepareStatement` and `callableStatement` add
   * entries, `closeSafe` removes them, and `hasStatements` reports whether any remain.
   */
  private final HashMap<Statement, String> statements = new HashMap<Statement, String>();
  
  public SqlConnection(OracleDataSource ods, String schema, String info) throws Exception
  {
    try
    {
      this.schema = schema;
      connection = ods.getConnection();
    }
    catch(Throwable e)
    {
      throw new Exception("Nie je možné vytvoriť databázové pripojenie",e);
    }
    if(connection==null)
      throw new  Exception("Nie je možné vytvoriť nové databázové pripojenie");
    PreparedStatement st = null;
    try
    {
      connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
      // With autocommit off, every change waits for an explicit `commit`.
      connection.setAutoCommit(false);
      String module = Utils.strLeft(AppInfo.APPLICATION_FULL, 48);
      String cient_info = Utils.strLeft(info, 64);
      // quotes are doubled so the value stays inside the PL/SQL string literal
      if (cient_info != null)
        cient_info = cient_info.replace("'", "''");
      StringBuilder h = new StringBuilder();
      h.append("BEGIN");
      h.append("\ndbms_application_info.set_module('"+module+"',null);");
      h.append("\ndbms_application_info.set_client_info('"+cient_info+"');");
      // The `ALTER SESSION` runs inside a PL/SQL string literal, so its inner quotes are doubled.
      // For example, `''BINARY''` reaches the session as `'BINARY'`. One statement sets the schema
      // and all the NLS parameters.
      h.append("\nEXECUTE IMMEDIATE '");
      h.append("ALTER SESSION SET CURRENT_SCHEMA="+schema);
      
      h.append(" NLS_DATE_FORMAT=''yyyy-MM-dd hh24:mi:ss''");
      h.append(" NLS_TIMESTAMP_FORMAT=''yyyy-MM-dd hh24:mi:ss''");
      h.append(" NLS_SORT=''BINARY_AI''");
      h.append(" NLS_COMP=''BINARY''");
      h.append(" NLS_NUMERIC_CHARACTERS=''.,''");
      h.append("';");
      h.append("\nEND;");
      String sql = h.toString();
      // Prepared through this class so the block is tracked and its text appears in the error if
      // it fails.
      st = prepareStatement(sql);
      st.execute();
    }
    catch(Throwable e)
    {
      // The connection is rolled back and closed before rethrowing, so no half-initialised
      // connection stays open.
      closeConnectionSafe();
      throw extendException("Nie je možné inicializovať databázové pripojenie",e);
    }
    finally
    {
      closeSafe(st);
    }
  }

  public void closeConnectionSafe()
  {
    if (connection == null)
    {
      return;
    }
    try
    {
      // Rolls back first so uncommitted work is discarded explicitly rather than left to how the
      // driver handles `close`.
      rollbackSafe();
      connection.close();
    }
    catch (Throwable e)
    {
      Utils.exceptionLog(e);
    }
    // Cleared even if closing failed, so later calls return early.
    connection = null;
  }

  public void closeSafe(Statement st)
  {
    if (st == null)
    {
      return;
    }
    try
    {
      // The statement is removed from tracking before closing, so it leaves the map even if
      // `close` throws.
      statements.remove(st);
      st.close();
    }
    catch (Throwable e)
    {
      Utils.exceptionLog(e);
    }
  }

  public void setSchema(String newSchema) throws Exception
  {
    // The cached name is compared without regard to case, so no database call is made when it
    // matches. The field changes only after the `ALTER` succeeds.
    if (schema.equalsIgnoreCase(newSchema))
    {
      return;
    }
    PreparedStatement st = prepareStatement("ALTER SESSION SET CURRENT_SCHEMA=" + newSchema);
    try
    {
      st.executeUpdate();
      schema = newSchema;
    }
    finally
    {
      closeSafe(st);
    }
  }

  public String getSchema()
  {
    return schema;
  }

  public boolean hasStatements()
  {
    return !statements.isEmpty();
  }

  public OraclePreparedStatement prepareStatement(String sql) throws Exception
  {
    PreparedStatement st = connection.prepareStatement(sql);
    statements.put(st, sql);
    return (OraclePreparedStatement) st;
  }

  public CallableStatement callableStatement(String sql) throws Exception
  {
    CallableStatement st = connection.prepareCall(sql);
    statements.put(st, sql);
    return st;
  }

  public void rollbackSafe()
  {
    try
    {
      connection.rollback();
    }
    catch (Throwable e)
    {
      Utils.exceptionLog(e);
    }
  }

  public void commit() throws Exception
  {
    connection.commit();
  }

  public Exception extendException(String info, Throwable e)
  {
    // SQL text is added only for `SQLException` and only while statements are tracked. Every
    // tracked statement is listed, not only the one that failed, in `HashMap` order.
    if (statements.isEmpty() || !(e instanceof SQLException))
    {
      return new Exception(info, e);
    }
    StringBuilder h = new StringBuilder();
    h.append(info);
    for (Statement st : statements.keySet())
    {
      h.append("\nSQL príkaz:\n");
      h.append(statements.get(st));
    }
    return new Exception(h.toString(), e);
  }

  public static boolean isErrorLogin(Throwable e)
  {
    if (!(e instanceof SQLException))
    {
      return false;
    }
    // These tests look only at the vendor error code, never at the message text.
    return ((SQLException) e).getErrorCode() == 1017;
  }

  public boolean isErrorUniqueViolation(Throwable e)
  {
    if (!(e instanceof SQLException))
    {
      return false;
    }
    return ((SQLException) e).getErrorCode() == 1;
  }

  public boolean isErrorTableNotExists(Throwable e)
  {
    if (!(e instanceof SQLException))
    {
      return false;
    }
    return ((SQLException) e).getErrorCode() == 942;
  }

  public boolean isErrorProcedureNotExists(Throwable e)
  {
    if (!(e instanceof SQLException))
    {
      return false;
    }
    // Code 6550 alone is not enough: the message must also contain `PLS-00201`.
    if (((SQLException) e).getErrorCode() != 6550)
    {
      return false;
    }
    String msg = e.getMessage();
    return ((msg != null) && (msg.indexOf("PLS-00201") >= 0));
  }

  public Date getSqlDate(java.util.Date date)
  {
    if (date == null)
    {
      return null;
    }
    return new java.sql.Date(date.getTime());
  }

  public static Timestamp getSqlDateTime(java.util.Date datetime)
  {
    if (datetime == null)
    {
      return null;
    }
    return new java.sql.Timestamp(datetime.getTime());
  }

  private static long JANUARY2000MILIS = 946681200000L;

  public String getNewXx()
  {
    // Takes the whole seconds elapsed since the `JANUARY2000MILIS` offset as decimal digits, then
    // appends `Utils.randomString` of 16 minus their count. For example, if 800000000000 ms have
    // passed, that gives 800000000 (9 digits), and 7 more characters are requested.
    long t = System.currentTimeMillis() - JANUARY2000MILIS;
    String h = Long.toString(t / 1000);
    h = h + Utils.randomString(16 - h.length());
    return h;
  }

  public String getClient()
  {
    return client;
  }

  public void setClient(String client)
  {
    // Only stored here. The session client info set in the constructor stays as it was.
    this.client = client;
  }
}

/*
 * Generic single-table helpers built on `SqlConnection`. `selectByXx` reads one row by its `xx`
 * column into a map keyed by column name, and `insert` builds and runs an `INSERT` from a
 * column-to-value map. Both prepare through the connection, so the SQL appears in wrapped errors,
 * and both close the statement in `finally`.
 */
package tangram.services;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SqlUtils
{

  public static Map<String, Object> selectByXx(SqlConnection connection, String table, String xx) throws Exception
  {
    PreparedStatement st = null;
    try
    {
      // The table name is concatenated into the SQL. Only the `xx` value is bound.
      String sql = "SELECT * from " + table + " WHERE xx=?";
      st = connection.prepareStatement(sql);
      st.setString(1, xx);
      ResultSet rs = st.executeQuery();
      // Returns null when no row matches. When several match, only the first is read.
      if (!rs.next())
      {
        return null;
      }
      ResultSetMetaData rsmd = rs.getMetaData();
      Map<String, Object> map = new HashMap<String, Object>(rsmd.getColumnCount());
      for (int i = 1; i <= rsmd.getColumnCount(); i++)
      {
        // Keys are the column names as the metadata reports them. If two columns share a name, the
        // later one overwrites the earlier.
        map.put(rsmd.getColumnName(i), rs.getObject(i));
      }
      return map;
    }
    finally
    {
      connection.closeSafe(st);
    }
  }

  public static void insert(SqlConnection connection, String table, Map<String, Object> map) throws Exception
  {
    int count = map.size();
    Object[] aval = new Object[count];
    StringBuilder cols = new StringBuilder();
    StringBuilder binds = new StringBuilder();
    int i = 0;
    // Columns, placeholders and values come from one pass over the map, so value n is bound to
    // placeholder n+1 and lines up with column n.
    for (Map.Entry<String, Object> entry : map.entrySet())
    {
      String col = entry.getKey();
      Object val = entry.getValue();
      if (cols.length() > 0)
      {
        cols.append(",");
      }
      cols.append(col);
      if (binds.length() > 0)
      {
        binds.append(",");
      }
      binds.append('?');
      aval[i] = val;
      i++;
    }
    String sql = "INSERT INTO " + table + "(" + cols + ")\nVALUES(" + binds + ")";
    PreparedStatement st = connection.prepareStatement(sql);
    try
    {
      for (int n = 0; n < count; n++)
      {
        Object val = aval[n];
        // `java.util.Date` values, subclasses included, are bound with `setDate` after
        // `Utils.getSqlDateOnly`. Every other value, null included, goes through `setObject`.
        if (val instanceof Date)
        {
          st.setDate(n + 1, Utils.getSqlDateOnly((Date) val));
        }
        else
        {
          st.setObject(n + 1, val);
        }
      }

      st.executeUpdate();
    }
    finally
    {
      connection.closeSafe(st);
    }
  }
}

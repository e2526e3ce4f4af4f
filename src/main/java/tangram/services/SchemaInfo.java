/*
 * Reads the newest project and version row from a schema's version table and checks it against a
 * required project and version. `check` returns a message on a mismatch and null when everything
 * matches. `check` always calls `load` first. `load` resets all fields, so a failed or empty read
 * leaves `loaded` false and `project` and `version` null. A missing table counts as "not loaded"
 * rather than as an error. `getInfo` depends on `version` having been set by a successful `load`.
 */
package tangram.services;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class SchemaInfo
{

  private boolean loaded;

  private String schema;
  private String project;
  private BigDecimal version;

  public BigDecimal getVersion()
  {
    return version;
  }

  public String check(SqlConnection connection, String schema, String requireProject, BigDecimal requireVersion)
    throws Exception
  {
    load(connection, schema);
    if (!loaded)
    {
      return "Tabuľka VERZIE v schéme " + schema + " neexistuje, alebo nemá žiaden korektný záznam";
    }
    // Reaching here means a row was read, and the query skips null versions, so `version` is
    // non-null.
    if ((project == null) || (project.isEmpty()))
    {
      return "Schéma " + schema + " je verzie " + version.toString() + ", ale nie je známy projekt";
    }
    if (!project.equals(requireProject))
    {
      return "Schéma " + schema + " je pre projekt " + project + ", požaduje sa projekt " + requireProject;
    }
    // `compareTo` is used instead of `equals` so that scale is ignored: 2.0 and 2.00 compare as 0
    // here, though `BigDecimal.equals` would call them different.
    if ((requireVersion != null) && (version.compareTo(requireVersion) != 0))
    {
      return "Schéma " + schema + " je verzie " + version.toString() + ", požaduje sa verzia " + requireVersion
        .toString();
    }
    return null;
  }

  public void load(SqlConnection connection, String schema)
    throws Exception
  {
    loaded = false;
    this.schema = schema;
    project = null;
    version = null;

    PreparedStatement st = null;
    try
    {
      // Rows are sorted by version, highest first, and only the first row is read, so older rows
      // are ignored.
      st = connection.prepareStatement("SELECT projekt,verzia FROM " + schema + ".verzie " +
        "WHERE verzia IS NOT NULL " +
        "ORDER BY verzia DESC");
      ResultSet rs = st.executeQuery();
      if (rs.next())
      {
        project = rs.getString(1);
        version = rs.getBigDecimal(2);
        loaded = true;
      }
    }
    catch (Throwable e)
    {
      // Only a missing-table error is swallowed. Every other failure is rethrown with the tracked
      // SQL text added.
      if (connection.isErrorTableNotExists(e))
      {
        return;
      }
      throw connection.extendException("Nie je možné zistiť verziu schémy " + schema, e);
    }
    finally
    {
      connection.closeSafe(st);
    }
  }

  public String getInfo()
  {
    // Call only after a successful `load`, because `version` is null otherwise.
    return "Verzia schémy " + schema + ": " + version.toString();
  }
}

/*
 * Loads one company or branch row from firmy by its key into the public fields. load returns null
 * when no row matches, while loadData returns false and leaves the fields as they were.
 */
package tangram.eos.fav;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.eos.EosUtils;
import tangram.services.SqlConnection;

public final class DataFirma
{
  public String firmapobocka;
  public String icdph; // moze byt aj csv list
  public String c_kodbuctu;
  public String ss;
  public int dnis;
  public boolean fakturyNaPobocky;
  
  public static DataFirma load(SqlConnection connect, String firmapobocka) throws Exception
  {
    final DataFirma dataFirma = new DataFirma();
    if (!dataFirma.loadData(connect, firmapobocka))
    {
      return null;
    }
    return dataFirma;
  }
  
  public boolean loadData(SqlConnection connect, String firmapobocka) throws Exception
  {
    PreparedStatement q = connect.prepareStatement("SELECT icdph,c_kodbuctu,ss,dnis,fav_pobocka FROM firmy WHERE xx=?");
    q.setString(1, firmapobocka);
    ResultSet rs = q.executeQuery();
    boolean done = false;
    if (rs.next())
    {
      this.firmapobocka = firmapobocka;
      icdph = rs.getString(1);
      c_kodbuctu = rs.getString(2);
      ss = rs.getString(3);
      // getInt gives 0 for a NULL dnis.
      dnis = rs.getInt(4);
      // This is true for any non-null fav_pobocka value, whatever it holds.
      fakturyNaPobocky = rs.getString(5) != null;
      done = true;
    }
    connect.closeSafe(q);
    return done;
  }
  
  /** Vrati prve ic dph z csv icdph */
  public String getIcdphDef()
  {
		// icdph may list several numbers separated by commas; only the first is used.
		return EosUtils.getFirstItem(icdph, ',');
  }
}

package tangram.eos.fav;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.eos.TngPrm;

public final class Cfg
{
  public String currencyHome = "EUR"; // "EUR", pri LOCALE 'C' je "CZK"
  public boolean vystavAsZdanpl;  // z eko konstanty FAV_VYSTZP
  public boolean zauctAsZdanpl;   // z eko konstanty FAV_UCTZP
  
  /** Druhy faktur pre nefiskalny vydaj zo skladu, nacitane z c_sklady */
  public String dfPositive; // c_sklady.p_druhfan
  public String dfNegative; // c_sklady.p_druhfad
  

  public void load(SqlConnection connect) throws Exception
  {
    // Defaults are reset on every call, so a reload never keeps values from an earlier load.
    this.currencyHome = "EUR"; // default je EUR
    this.vystavAsZdanpl = false;
    this.zauctAsZdanpl = false;
    final String locale = TngPrm.loadValueFromTn_cfg(connect, "LOCALE");
    // Only LOCALE "C" selects CZK; any other value, null included, gives EUR.
    this.currencyHome = "C".equals(locale) ? "CZK" : "EUR";

    final String prmCfgEko = TngPrm.loadValueFromTn_cfg(connect, "CFG_EKO");
    // Without CFG_EKO both flags stay false.
    if (!Utils.isEmpty(prmCfgEko))
    {
      this.vystavAsZdanpl = TngPrm.getBoolean(prmCfgEko, "FAV_VYSTZP", false);
      this.zauctAsZdanpl = TngPrm.getBoolean(prmCfgEko, "FAV_UCTZP", false);
    }
  }
  
  /** Nacita z c_sklady pozitivny a negativny df pre sklad, vrati false ak sklad nenajde. */
  public boolean loadDfsNefiskalnyVydaj(SqlConnection connect, String sklad) throws Exception
  {
    // Both fields are cleared first, so a warehouse that is not found leaves them null instead of
    // keeping the previous warehouse's values.
    this.dfPositive = null;
    this.dfNegative = null;
    PreparedStatement q = connect.prepareStatement("SELECT p_druhfan,p_druhfad FROM c_sklady WHERE xx=?");
    q.setString(1, sklad);
    ResultSet rs = q.executeQuery();
    boolean done = false;
    if (rs.next())
    {
      this.dfPositive = rs.getString(1);
      this.dfNegative = rs.getString(2);
      done = true;
    }
    connect.closeSafe(q);
    return done;
  }
}

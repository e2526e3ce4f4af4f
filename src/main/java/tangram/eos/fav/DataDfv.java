/*
 * Loads an invoice-type row from c_dfv, with its text from c_text, and builds the next invoice
 * number from it. load returns null when no row matches, and loadData fills the public fields and
 * reports whether a row was found. generateFaktc must run after a successful load, because it
 * reads df, vdigits, vprefix and vcode. It gets the prefix from generatePrefix, finds the highest
 * matching faktc in fav, adds one and pads the result to vdigits.
 */
package tangram.eos.fav;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import tangram.services.SqlConnection;
import tangram.services.Utils;

public class DataDfv
{
  public String df;
  public String vprefix;
  public String vcode;
  public int vdigits;
  public String flg_round;
  public String uctkod;
  public String c_kodbuctu;
  public String str;
  public String zak;
  public String kp;
  public String ks;
  public int dni_spl;
  public String footer;
  public String textCode;
  public String textText;
  
  public static DataDfv load(SqlConnection connect, String df) throws Exception
  {
    final DataDfv dataDfv = new DataDfv();
    if (!dataDfv.loadData(connect, df))
    {
      return null;
    }
    return dataDfv;
  }
  
  /**
   * The LEFT JOIN keeps the c_dfv row when its text has no c_text match; textText is then null.
   * When no row matches, the fields keep their earlier values.
   */
  public boolean loadData(SqlConnection connect, String df) throws Exception
  {
    final String sql =
    "SELECT DF.vprefix,DF.vcode,DF.vdigits,DF.flg_round,DF.uctkod,DF.c_kodbuctu,DF.str,DF.zak,DF.kp,DF.ks,DF.dni_spl,DF.footer,DF.text,\n" +
    "T.text\n" +
    "FROM c_dfv DF\n" +
    "LEFT JOIN c_text T ON T.xx=DF.text\n" +
    "WHERE DF.xx=?";
    PreparedStatement q = connect.prepareStatement(sql);
    q.setString(1, df);
    ResultSet rs = q.executeQuery();
    boolean done = false;
    if (rs.next())
    {
      this.df = df;
      vprefix= rs.getString(1);
      vcode= rs.getString(2);
      // getInt gives 0 for a SQL NULL, so a missing vdigits makes generateFaktc throw.
      vdigits = rs.getInt(3);
      flg_round = rs.getString(4);
      uctkod = rs.getString(5);
      c_kodbuctu = rs.getString(6);
      str = rs.getString(7);
      zak = rs.getString(8);
      kp = rs.getString(9);
      ks = rs.getString(10);
      dni_spl = rs.getInt(11);
      footer = rs.getString(12);
      textCode = rs.getString(13);
      textText = rs.getString(14);
      done = true;
    }
    connect.closeSafe(q);
    return done;
  }
  
  
  /** Vygeneruje cislo novej faktury ako nasledujuce po najvyssom existujucom cisle vo fav pre dany druh a prefix. */
  public String generateFaktc(SqlConnection connect, java.util.Date datum) throws Exception
  {
    if (vdigits < 1)
    {
      throw new Exception("Druh faktúry " + df + " nemá nastavený počet cifier čísla faktúry");
    }
    final String prefix = generatePrefix(datum); // posledne cislo sa hlada spolu s prefixom
    final StringBuilder buff = new StringBuilder(prefix.length() + vdigits);
    buff.append(prefix);
    // Each underscore in a LIKE pattern matches exactly one character, so only numbers with
    // exactly vdigits characters after the prefix are found; a prefix P and vdigits 4 gives
    // "P____".
    for (int i = 0; i < vdigits; i++)
    {
      buff.append('_'); // like pattern
    }
    String sql = "SELECT MAX(faktc) FROM fav WHERE df=? AND faktc LIKE ?";
    
    PreparedStatement q = connect.prepareStatement(sql);
    q.setString(1, df);
    q.setString(2, buff.toString());
    ResultSet rs = q.executeQuery();
    // MAX over no rows still returns one row holding null, so the result of next() is not checked.
    rs.next();
    final String maxFaktc = rs.getString(1);
    connect.closeSafe(q);
    long number = 0;
    if (maxFaktc != null)
    {
      // For a prefix P and maxFaktc "P0041", the part after the prefix is "0041", which parses to
      // 41, and the new number becomes 42.
      final String lastNum = maxFaktc.substring(prefix.length());
      number = Utils.longFromStr(lastNum, 0L);
      if (number <= 0L) // nulove alebo nenumericke poradove cislo sa povazuje za chybu
      {
        throw new Exception("Nie je možné vytvoriť nové číslo faktúry, posledné nájdené číslo " + maxFaktc + " pre prefix " + prefix + " nemá správny formát");
      }
    }
    number += 1L;
    String snum = Long.toString(number);
    // With vdigits 4, a last number of 9999 gives 10000, which has five digits, so the code throws
    // instead of widening the number.
    if (snum.length() > vdigits)
    {
      throw new Exception("Poradové číslo faktúry pre druh " + df + " a prefix " + prefix + " presiahlo maximum " + vdigits + " cifier");
    }
    buff.setLength(prefix.length()); // v buffri ostane len prefix
    // With vdigits 4 and number 42, two zeros are added, which gives "P0042".
    for (int i = vdigits - snum.length(); i > 0; i--)
    {
      buff.append('0'); // leading zeros
    }
    buff.append(snum);
    return buff.toString();
  }
  
  public String generatePrefix(java.util.Date datum)
  {
    String prefix;
    if ("1".equals(vprefix)) // c_dfv.vprefix: 1=yy, 2=yyMM, 3=yyyy, 4=Utils.dateToUo
    {
      prefix = new SimpleDateFormat("yy").format(datum);
    }
    else if ("2".equals(vprefix))
    {
      prefix = new SimpleDateFormat("yyMM").format(datum);
    }
    else if ("3".equals(vprefix))
    {
      prefix = new SimpleDateFormat("yyyy").format(datum);
    }
    else if ("4".equals(vprefix))
    {
      prefix = Utils.dateToUo(datum);
    }
    else
    {
      prefix = "";
    }
    // A null vcode adds nothing, and an unknown vprefix gives an empty date part, so the result
    // can be vcode alone.
    return vcode == null ? prefix : (prefix + vcode); // vcode sa pripaja za prefix
  }

	
}

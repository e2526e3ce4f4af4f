/*
 * Completes a location-change stock document in one transaction: finish checks the skladh header
 * and its skladz items, rebuilds one skladr row per distinct sklad/kod pair, and links the items
 * to that row through xh. It then replaces the items with copies that hold the new location,
 * renumbers them, sets the header's rsstav to "1" and commits. The steps share only database rows
 * and the Doc read from the header. Order matters: createSkladr must set skladz.xh before
 * duplicateSkladz copies xh into the new rows, and renumberSkladz must run after the copies exist.
 * An exception from any step skips the commit.
 */
package tangram.eos.rsmove;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.services.SqlConnection;
import tangram.services.Utils;

public class RsMove {

  public static void finish(SqlConnection connection, String id) throws Exception {
    // The returned Doc carries the header's type, number and date, which createSkladr writes into
    // every skladr row.
    Doc doc = validateSkladh(connection, id);
    validateSkladz(connection, id);
    createSkladr(connection, doc);
    duplicateSkladz(connection, id);
    renumberSkladz(connection, id);
    updateSkladh(connection, id);
    
    connection.commit();
  }

  /**
   * Reads the header by xx and throws when the row is missing, when kategoria is not "I", or when
   * rsstav is not "0". The statement is closed before each throw.
   */
  private static Doc validateSkladh(SqlConnection connection, String id) throws Exception {
    PreparedStatement st = connection.prepareStatement(
        "SELECT druhdok,cdok,datum,kategoria,rsstav FROM skladh WHERE xx=?");
    st.setString(1, id);
    ResultSet rs = st.executeQuery();
    if (!rs.next()) {
      connection.closeSafe(st);
      throw new Exception("Doklad zmeny miesta '" + id + "' neexistuje");
    }
    Doc doc = new Doc();
    doc.id = id;
    doc.druhdok = rs.getString(1);
    doc.cdok = rs.getBigDecimal(2);
    doc.datum = rs.getDate(3);
    String kategoria = rs.getString(4);
    String rsstav = rs.getString(5);

    // The constant-first equals is null-safe, so a NULL kategoria or rsstav also fails its check.
    if (!"I".equals(kategoria)) {
      connection.closeSafe(st);
      throw new Exception("Skladový doklad '" + id + "' nie je kategorie Zmena miesta");
    }
    if (!"0".equals(rsstav)) {
      connection.closeSafe(st);
      throw new Exception("Doklad zmeny miesta '" + id + "' už nie je rozpracovaný doklad");
    }

    connection.closeSafe(st);
    return doc;
  }
  
  /**
   * Every skladz item must have sklad, kod, miesto and miesto2 filled in; the first item that
   * lacks one stops the loop with an error.
   */
  private static void validateSkladz(SqlConnection connection, String id) throws Exception {
    PreparedStatement st = connection.prepareStatement("SELECT sklad,kod,miesto,miesto2 FROM skladz WHERE skladhxx=?");
    st.setString(1, id);
    ResultSet rs = st.executeQuery();
    int r=0;
    while (rs.next()) {
      r++;
      String sklad = rs.getString(1);
      String kod = rs.getString(2);
      String miesto = rs.getString(3);
      String miesto2 = rs.getString(4);
      if (Utils.isEmpty(sklad)) {
        connection.closeSafe(st);
        throw new Exception("Doklad zmeny miesta '" + id + "' nemá v SKLADZ zadaný sklad");        
      }
      if (Utils.isEmpty(kod)) {
        connection.closeSafe(st);
        throw new Exception("Doklad zmeny miesta '" + id + "' nemá v SKLADZ zadaný kód tovaru");
      }
      if (Utils.isEmpty(miesto)) {
        connection.closeSafe(st);
        throw new Exception("Doklad zmeny miesta '" + id + "' nemá pre položku '" + kod + "' zadané pôvodné miesto");
      }
      if (Utils.isEmpty(miesto2)) {
        connection.closeSafe(st);
        throw new Exception("Doklad zmeny miesta '" + id + "' nemá pre položku '" + kod + "' zadané nové miesto");
      }
    }
    // r counts the rows read, so a document with no items is rejected after the loop.
    if (r == 0) {
      connection.closeSafe(st);
      throw new Exception("Doklad zmeny miesta '" + id + "' je prázdny");
    }
    
    connection.closeSafe(st);
  }
  
  private static void createSkladr(SqlConnection connection, Doc doc) throws Exception {
    PreparedStatement st;
 
    // Removes any skladr rows already pointing at this document, so that only the rows inserted
    // below remain for it.
    st = connection.prepareStatement("DELETE skladr WHERE xh=?");
    st.setString(1, doc.id);
    st.executeUpdate();
    connection.closeSafe(st);
    st = null;
    
    PreparedStatement stUpdateSkladz = connection.prepareStatement(
        "UPDATE skladz SET xh=? WHERE skladhxx=? AND sklad=? AND kod=?");    

    // nadcena, mnp and mnv are fixed at 0 in every skladr row; only the header fields, sklad, kod
    // and the product category vary.
    PreparedStatement stInsertSkladr = connection.prepareStatement(
        "INSERT INTO skladr(xh,xx,xn,xio,druhdok,cdok,datum,nadcena,mnp,mnv,sklad,kod,kategoria) "
        + "VALUES(?,?,?,?,?,?,?,0,0,0,?,?,?)");
    
    PreparedStatement stTovKateg = connection.prepareStatement("SELECT kategoria FROM tovary WHERE xx=?");
    
    // GROUP BY yields one row per distinct sklad/kod, and ORDER BY fixes the xn sequence. For
    // example, items (A,K1), (A,K1) and (A,K2) give two skladr rows, with xn 1 and 2.
    PreparedStatement stSelect = connection.prepareStatement(
        "SELECT sklad,kod FROM skladz WHERE skladhxx=? GROUP BY sklad,kod ORDER BY sklad,kod");
    stSelect.setString(1, doc.id);
    ResultSet rs = stSelect.executeQuery();
    int xn = 0;
    while(rs.next()) {
      String sklad = rs.getString(1);
      String kod = rs.getString(2);
      stTovKateg.setString(1, kod);
      ResultSet rsTov = stTovKateg.executeQuery();
      String tovkateg = null;
      if (rsTov.next()) {
        tovkateg = rsTov.getString(1);
      }
      // A product missing from tovary, or one with an empty category, falls back to category "T".
      if (Utils.isEmpty(tovkateg)) {
        tovkateg = "T";
      }
      
      // The new key is used both as the skladr row's xx and, through stUpdateSkladz, as xh on
      // every skladz item of the same sklad/kod.
      String xx = connection.getNewXx();
      
      stInsertSkladr.setString(1, doc.id);
      stInsertSkladr.setString(2, xx);
      // Pre-increment makes the first skladr row xn 1.
      stInsertSkladr.setInt(3, ++xn);
      stInsertSkladr.setString(4, connection.getClient());
      stInsertSkladr.setString(5, doc.druhdok);
      stInsertSkladr.setBigDecimal(6, doc.cdok);
      stInsertSkladr.setDate(7, connection.getSqlDate(doc.datum));
      stInsertSkladr.setString(8, sklad);
      stInsertSkladr.setString(9, kod);
      stInsertSkladr.setString(10, tovkateg);
      stInsertSkladr.executeUpdate();
      
      stUpdateSkladz.setString(1, xx);
      stUpdateSkladz.setString(2, doc.id);
      stUpdateSkladz.setString(3, sklad);
      stUpdateSkladz.setString(4, kod);
      stUpdateSkladz.executeUpdate();
    }
    
    connection.closeSafe(stUpdateSkladz);
    connection.closeSafe(stInsertSkladr);
    connection.closeSafe(stTovKateg);
    connection.closeSafe(stSelect);
  }
  
  /**
   * Renumbers xn from 1 within each sklad/kod group, ordered by the current xn and then mnp. For
   * example, an item with xn 1 and mnp 0 and its copy with xn 1 and mnp 5 become 1 and 2, and the
   * next pair at xn 2 becomes 3 and 4.
   */
  private static void renumberSkladz(SqlConnection connection, String id) throws Exception {
    String sql = "UPDATE skladz U\n" 
    + "SET xn=(select newxn from (select xx,row_number() over (partition by sklad,kod order by sklad,kod,xn,mnp)"
    + " as newxn from skladz where skladhxx=?) X where X.xx=U.xx)\n" 
    + "WHERE U.skladhxx=?";
    // Both parameters are the document id: one limits the inner numbering query and the other
    // limits the rows updated.
    PreparedStatement st = connection.prepareStatement(sql);
    st.setString(1, id);
    st.setString(2, id);
    st.executeUpdate();
    connection.closeSafe(st);
  }
  
  private static void duplicateSkladz(SqlConnection connection, String id) throws Exception {
    // Deletes rows whose mnp is nonzero, so the select below reads only rows with mnp 0 or NULL,
    // because <> never matches NULL.
    PreparedStatement stDelete = connection.prepareStatement("DELETE skladz WHERE skladhxx=? and mnp<>0");
    stDelete.setString(1, id);
    stDelete.executeUpdate();
    connection.closeSafe(stDelete);
    stDelete = null;
    
    PreparedStatement stInsert = connection.prepareStatement(
        "INSERT INTO skladz(xx,skladhxx,xh,xn,xio,datum,sklad,kod,mnp,mnv,miesto,"
        + "sarza,d_vyroba,d_spotreba,sscc,poznamka) "
        + "VALUES(?,?,?,?,?,?,?,?,?,0,?,?,?,?,?,?)");
    // Each remaining item gets a copy with the same xh, xn, date, sklad, kod, batch data, sscc and
    // note. In the copy, mnp takes the item's mnv, mnv is 0, and miesto takes the item's miesto2.
    PreparedStatement stSelect = connection.prepareStatement(
        "SELECT xh,xn,datum,sklad,kod,mnv,miesto2,sarza,d_vyroba,d_spotreba,sscc,poznamka FROM skladz" 
        + " WHERE skladhxx=? ORDER BY sklad,kod,xn");
    stSelect.setString(1, id);
    ResultSet rs = stSelect.executeQuery();
    while(rs.next()) {
      String xh = rs.getString(1);
      int xn = rs.getInt(2);
      java.util.Date datum = rs.getDate(3);
      String sklad = rs.getString(4);
      String kod = rs.getString(5);
      BigDecimal mn = rs.getBigDecimal(6);
      String miesto = rs.getString(7);
      String sarza = rs.getString(8);
      java.util.Date dvyroba = rs.getDate(9);
      java.util.Date dspotreba = rs.getDate(10);
      String sscc = rs.getString(11);
      String poznamka = rs.getString(12);
      
      stInsert.setString(1, connection.getNewXx());
      stInsert.setString(2, id);
      stInsert.setString(3, xh);
      // The copy keeps the original xn, so each pair shares one xn until renumberSkladz separates
      // them.
      stInsert.setInt(4, xn);
      
      stInsert.setString(5, connection.getClient());
      stInsert.setDate(6, connection.getSqlDate(datum));
      stInsert.setString(7, sklad);
      stInsert.setString(8, kod);
      stInsert.setBigDecimal(9, mn);
      stInsert.setString(10, miesto);
      stInsert.setString(11, sarza);
      stInsert.setDate(12, connection.getSqlDate(dvyroba));
      stInsert.setDate(13, connection.getSqlDate(dspotreba));
      stInsert.setString(14, sscc);
      stInsert.setString(15, poznamka);
      stInsert.executeUpdate();
    }
    
    connection.closeSafe(stInsert);
    connection.closeSafe(stSelect);
  }
  
  /**
   * With rsstav set to "1", validateSkladh rejects this document on any later finish call.
   */
  private static void updateSkladh(SqlConnection connection, String id) throws Exception {
    PreparedStatement st = connection.prepareStatement("UPDATE skladh set rsstav=? WHERE xx=?");
    st.setString(1, "1");
    st.setString(2, id);
    st.executeUpdate();
    connection.closeSafe(st);
  }
  
  /**
   * Passes the header values from validateSkladh to createSkladr.
   */
  private static class Doc {
    public String id;
    public String druhdok;
    public BigDecimal cdok;
    public java.util.Date datum;
  }

}

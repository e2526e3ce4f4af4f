/*
 * Implements the vending database work: reading cards with their food credit, recording credit and
 * vending transactions in fo_trans, and cancelling them. Device transaction IDs become fo_trans
 * keys through createTransXx, so the insert and a later cancel address the same row. A repeated
 * insert that hits a unique violation is not an error: the stored row is compared column by column
 * through checkTransaction and checkValue, and the outcome is only logged. Database methods use
 * the caller's SqlConnection, and each writing method commits its own change.
 */
package tangram.services.vending;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tangram.services.App;
import tangram.services.AppInfo;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.food.FoodCore;
import tangram.services.food.data.Statistic;
import tangram.services.vending.data.Card;
import tangram.services.vending.data.Info;
import tangram.services.vending.data.PriceData;
import tangram.services.vending.data.Result;
import tangram.services.vending.data.VendingPrice;

public final class VendingCore {
  
  private VendingCore() {    
  }
  
  /**
   * Reports the database clock rather than the service clock, together with the service version.
   */
  public static Info loadInfo(SqlConnection connection) throws Exception {
    PreparedStatement st=connection.prepareStatement("SELECT SYSDATE FROM DUAL");
    ResultSet rs=st.executeQuery();
    rs.next();
    Info info=new Info();
    info.version=AppInfo.VERSION;
    info.time=rs.getTimestamp(1);
    connection.closeSafe(st);
    return info;
  }
  
  /**
   * Looks up one card by its ID; an unknown card yields a new Card whose name is Card.UNKNOWN and
   * whose other fields keep their defaults, so callers get a Card in both cases.
   */
  public static Card loadCardWithoutCredit(SqlConnection connection,String cardid) throws Exception {
    String sql=getSqlSelectForCards()+"WHERE K.xx=?";
    PreparedStatement st=connection.prepareStatement(sql);
    st.setString(1,cardid);
    ResultSet rs=st.executeQuery();
    Card card;
    if (rs.next()) {
      card=createCardFromResultSet(rs);
    } else {
      card=new Card();
      card.name=Card.UNKNOWN;
    }
    connection.closeSafe(st);
    return card;
  }
  
  /**
   * Returns all cards ordered by card ID, keeping only those whose isUsable() is true.
   */
  public static List<Card> loadCardList(SqlConnection connection) throws Exception {
    String sql=getSqlSelectForCards()+"ORDER BY K.xx";
    PreparedStatement st=connection.prepareStatement(sql);
    ResultSet rs=st.executeQuery();
    List<Card> cards=new ArrayList<>();
    while (rs.next()) {
      Card card=createCardFromResultSet(rs);
      if (card.isUsable()) {
        cards.add(card);
      }
    }
    connection.closeSafe(st);
    return cards;
  }
  
  /**
   * Shared SELECT whose column order is what createCardFromResultSet reads by index; each line
   * ends in a newline so the appended WHERE or ORDER BY clause stays separated. The outer joins
   * keep cards that have no employee or department row.
   */
  private static String getSqlSelectForCards() {
    return "SELECT K.xx,K.osc,Z.meno,Z.str,S.nazov,Z.kartatyp,Z.datumz,Z.datumk,TRUNC(SYSDATE),Z.xx\n"
      +"FROM fo_karty K\n"
      +"LEFT OUTER JOIN fo_zam Z ON Z.xx=K.osc\n"
      +"LEFT OUTER JOIN fo_str S ON S.xx=Z.str\n";
  }
  
  /**
   * Copies the ten columns by position; loaded is TRUNC(SYSDATE), the database date without time.
   * The name is then overridden in order: no PID gives UNATTACHED, a PID without an employee row
   * gives BAD_PID, and an otherwise empty name gives UNNAMED.
   */
  private static Card createCardFromResultSet(ResultSet rs) throws Exception {
    Card c=new Card();
    c.cardid=rs.getString(1);
    c.pid=rs.getString(2);
    c.name=rs.getString(3);
    c.department=rs.getString(4);
    c.departmentName=rs.getString(5);
    c.accountType=rs.getString(6);
    c.validFrom=rs.getDate(7);
    c.validTo=rs.getDate(8);
    c.loaded=rs.getDate(9);
    // Empty when no employee row matches the card's PID
    String zxx=rs.getString(10);
    if (Utils.isEmpty(c.pid)) {
      c.name=Card.UNATTACHED;
    } else if (Utils.isEmpty(zxx)) {
      c.name=Card.BAD_PID;
    }
    if (Utils.isEmpty(c.name)) {
      c.name=Card.UNNAMED;
    }
    return c;
  }
  
  /**
   * Credit is the limit amount from FoodCore for the card's PID on its loaded date; an unusable
   * card or a null limit gives zero instead of null.
   */
  public static BigDecimal loadCredit(SqlConnection connection, Card card) throws Exception {
    if (!card.isUsable()) {
      return BigDecimal.ZERO;
    }
    BigDecimal limit=FoodCore.loadLimitAmount(connection, card.pid, card.loaded);
    if (limit==null) {
      return BigDecimal.ZERO;
    }
    return limit;
  }
  
  /**
   * Records a credit (druh K) transaction; the PID and department come from the card lookup, so
   * for an unknown card they are stored as loadCardWithoutCredit leaves them.
   */
  public static Result transactionCredit(SqlConnection connection,String cardid,String transid,Date dateOnly,int minutes,BigDecimal amount,String deviceid) throws Exception {
    // Device ID is stored with at most 30 characters
    deviceid=Utils.strLeft(deviceid, 30);
    String transxx=createTransXx(transid);
    Card card=loadCardWithoutCredit(connection, cardid);
    PreparedStatement st=null;
    try {
      String sql="INSERT INTO fo_trans(xx,xio,xid,origmodul,druh,device,datum,cas,karta,osc,str,suma)\n"
        +"VALUES(?,?,SYSDATE,?,?,?,?,?,?,?,?,?)";
      st=connection.prepareStatement(sql);
      st.setString(1, transxx);
      st.setString(2, connection.getClient());
      st.setString(3, "V");
      st.setString(4, "K");
      st.setString(5, deviceid);
      st.setDate(6, connection.getSqlDate(dateOnly));
      st.setInt(7, minutes);
      st.setString(8, cardid);
      st.setString(9, card.pid);
      st.setString(10, card.department);
      st.setBigDecimal(11, amount);
      st.executeUpdate();
      connection.commit();
      connection.closeSafe(st);
    } catch (Exception e) {
      // Only a unique violation, such as a resend of the same transid, is tolerated; any other
      // failure propagates to the caller.
      if (connection.isErrorUniqueViolation(e)==false) {
        throw e;
      }
      connection.closeSafe(st);
      // Unique violation is accepted but log difference
      String diff=checkTransaction(connection, transxx, "K", deviceid, dateOnly, minutes, cardid, amount, null);
      if (diff==null) {
        App.logInfo("Transacion '"+transxx+"' exists with the same values");        
      } else {
        App.logWarning("Transacion '"+transxx+"' exists with the different values\n"+diff);
      }
    }
    return Result.ok();
  }  
  
  /**
   * Records a vending (druh V) sale; VendingPrice resolves customer, department and price from
   * card, device and slot, and the stored suma is the negated amount, e.g. a sale of 1.20 is
   * stored as -1.20.
   */
  public static Result transactionVending(SqlConnection connection,String cardid,String transid,Date dateOnly,int minutes,BigDecimal amount,String deviceid,String slot) throws Exception {
    // Device ID is stored with at most 30 characters
    deviceid=Utils.strLeft(deviceid, 30);
    String transxx=createTransXx(transid);
    PriceData priceData=VendingPrice.resolveCustomerAndPrice(connection,dateOnly,cardid,deviceid,slot);
    Statistic s=null;
    String popis=priceData.details;
    // When a price is resolved, the device's amount is first appended to the description as acena
    // so it is kept, and the statistic uses the resolved subvence flag; otherwise subvence is
    // passed as false.
    if (priceData.price!=null) {
      // Resolved price replaces the amount sent by the device
      popis=popis+", acena:"+Utils.price(amount);
      amount=priceData.price;
      s=VendingPrice.calcStatistic(priceData.subvence, priceData.itemPx, amount);  
    } else {
      s=VendingPrice.calcStatistic(false, priceData.itemPx, amount);
    }
    BigDecimal suma=amount.negate();
    // The description is limited to 60 characters before it is both inserted and compared in
    // checkTransaction.
    popis=Utils.strTruncate(popis, 60);
    PreparedStatement st=null;
    try {
      String sql="INSERT INTO fo_trans(xx,xio,xid,origmodul,druh,device,datum,cas,karta,osc,str,popis,suma,nsuma,dsuma,da,db,dc,dd,de,df)\n"
        +"VALUES(?,?,SYSDATE,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      st=connection.prepareStatement(sql);
      st.setString(1, transxx);
      st.setString(2, connection.getClient());
      st.setString(3, "V");
      st.setString(4, "V");
      st.setString(5, deviceid);
      st.setDate(6, connection.getSqlDate(dateOnly));
      st.setInt(7, minutes);
      st.setString(8, cardid);
      st.setString(9, priceData.pid);
      st.setString(10, priceData.department);
      st.setString(11, popis);
      st.setBigDecimal(12, suma);
      st.setBigDecimal(13, s.amountFull);
      st.setBigDecimal(14, s.amountSubvence);
      // The six subvence counts go through setIntOrNull, so a zero count is stored as NULL.
      setIntOrNull(st,15,s.countSubvenceA);
      setIntOrNull(st,16,s.countSubvenceB);
      setIntOrNull(st,17,s.countSubvenceC);
      setIntOrNull(st,18,s.countSubvenceD);
      setIntOrNull(st,19,s.countSubvenceE);
      setIntOrNull(st,20,s.countSubvenceF);
      st.executeUpdate();
      connection.commit();
      connection.closeSafe(st);
    } catch (Exception e) {
      if (connection.isErrorUniqueViolation(e)==false) {
        throw e;
      }
      connection.closeSafe(st);
      // Unique violation is accepted but log difference
      String diff=checkTransaction(connection, transxx, "V", deviceid, dateOnly, minutes, cardid, suma, popis);
      if (diff==null) {
        App.logInfo("Transacion '"+transxx+"' exists with the same values");        
      } else {
        App.logWarning("Transacion '"+transxx+"' exists with the different values\n"+diff);
      }
    }
    return Result.ok();
  }  
  
  /**
   * Writes NULL for 0 and the number otherwise, e.g. 2 is stored as 2 but 0 as NULL.
   */
  private static void setIntOrNull(PreparedStatement st,int idx,int value) throws Exception {
    if (value==0) {
      st.setBigDecimal(idx, null);
    } else {
      st.setInt(idx, value);
    }
  }
  
  /**
   * Reads the stored row for the key and compares seven columns with the values of the rejected
   * insert, returning null when all match or one line per differing field. A missing row after a
   * unique violation is raised as an exception. Date and minutes are wrapped as Timestamp and
   * BigDecimal, and card ID and description pass through emptyToNull, before comparison.
   */
  private static String checkTransaction(SqlConnection connection, String transxx, String druh, String device, Date dateOnly, int minutes, String cardid, BigDecimal suma, String popis) throws Exception {
    StringBuilder diff=new StringBuilder();
    String sql="SELECT druh,device,datum,cas,karta,suma,popis FROM fo_trans WHERE xx=?";
    PreparedStatement st=connection.prepareStatement(sql);
    st.setString(1, transxx);
    ResultSet rs=st.executeQuery();
    if (rs.next()==false) {
      throw new Exception("Transaction '"+transxx+"' not exists but unique violation raised");
    }
    checkValue(rs, "druh",druh,diff);
    checkValue(rs, "device",device,diff);
    checkValue(rs, "datum",new Timestamp(dateOnly.getTime()),diff);
    checkValue(rs, "cas",new BigDecimal(minutes),diff);
    checkValue(rs, "karta",Utils.emptyToNull(cardid),diff);
    checkValue(rs, "suma",suma,diff);
    checkValue(rs, "popis",Utils.emptyToNull(popis),diff);
    connection.closeSafe(st);
    if (diff.length()==0) {
      return null;
    }
    return diff.toString();
  }

  /**
   * Compares one column with Utils.equals and on a difference appends a line such as field 'cas',
   * old value='600', new value='605', with a newline only between entries.
   */
  private static void checkValue(ResultSet rs,String field,Object newValue,StringBuilder diff) throws Exception {
    Object oldValue=rs.getObject(field);
    if (Utils.equals(oldValue, newValue)) {
      return;
    }
    if (diff.length()!=0) {
      diff.append('\n');
    }
    diff.append("field '"+field+"', old value="+asString(oldValue)+", new value="+asString(newValue));
  }
  
  /**
   * Quotes a value for the log but leaves null unquoted, so a null is told apart from the text
   * null.
   */
  private static String asString(Object o) {
    if (o==null) {
      return "null";
    }
    return "'"+o.toString()+"'";
  }
  
  /**
   * Marks the transaction as cancelled with storno 'A' and increments xc; an unknown transid
   * updates no row and returns a warning instead of failing.
   */
  public static Result cancel(SqlConnection connection,String transid) throws Exception {
    String transxx=createTransXx(transid);
    PreparedStatement st=connection.prepareStatement("UPDATE fo_trans SET storno='A',xc=xc+1 where xx=?");
    st.setString(1,transxx);
    int count=st.executeUpdate();
    connection.commit();
    connection.closeSafe(st);
    if (count==0) {
      return Result.warning("Transaction not exists");
    }
    return Result.ok();
  }  

  /**
   * Create reference with prefix 'V' and transid padded with leading '0' to 9 characters
   * @param transid ID of transaction
   * @return reference of transaction
   */
  private static String createTransXx(String transid) throws Exception {
    // For transid 123 the loop adds 9-3=6 zeros, giving V000000123; a transid of 9 or more
    // characters gets no zeros, and callers reject IDs longer than 9.
    StringBuilder sb=new StringBuilder(10);
    sb.append('V');
    for (int i=9-transid.length();i>0;i--) {
      sb.append('0');
    }
    sb.append(transid);
    return sb.toString();
  }

  
}

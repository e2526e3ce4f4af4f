/*
 * Works out, for a card used at a vending device slot, who the customer is and what the item
 * costs. Lookups go from card to customer, then from device and slot to item code, then from item
 * to its px letter, and finally to a price from the price list that was picked. Each failed step
 * stops early. It leaves price null and writes the reason into details, so callers must check
 * price. calcStatistic then books an amount into either the subsidised or the full bucket.
 */
package tangram.services.vending.data;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.food.FoodCore;
import tangram.services.food.data.Customer;
import tangram.services.food.data.Limits;
import tangram.services.food.data.MenuPx;
import tangram.services.food.data.Statistic;

public final class VendingPrice
{
  /**
   * This is compared by reference in resolveCustomerAndPrice, so a database value with the same
   * text is not mistaken for it.
   */
  private static final String ITEM_CODE_SLOT_UNKNOWN = "SLOT_UNKNOWN";
  /**
   * This marks an item missing from tovary. It is also shown in details in place of a px of 0.
   */
  private static final char PX_ITEM_UNKNOWN = '~';

  /**
   * Returns a PriceData in every case, never null. pid and department are filled only after the
   * card is known and attached.
   */
  public static PriceData resolveCustomerAndPrice
    (final SqlConnection connection, final Date dateOnly, final String cardid, final String deviceid, final String slot)
    throws Exception
  {
    PriceData priceData = new PriceData();

    Customer customer = FoodCore.loadCustomerByCard (connection, cardid);
    if (customer == null)
    {
      priceData.details = "Neznáma karta " + cardid;
      return priceData;
    }
    if (customer.isUnattached())
    {
      priceData.details = "Nepridelená karta " + cardid;
      return priceData;
    }
    priceData.pid = customer.pid;
    priceData.department = customer.department;

    // The slot is checked after the customer, so a missing slot still reports pid and department.
    if (Utils.isEmpty (slot))
    {
      priceData.details = "Žiaden slot";
      return priceData;
    }
    final String itemCode = findItemCode (connection, deviceid, slot);
    if (Utils.isEmpty (itemCode))
    {
      priceData.details = "Nepridelený tovar pre slot " + slot;
      return priceData;
    }
    // findItemCode returns the sentinel instance itself when no row matches the slot
    if (itemCode == VendingPrice.ITEM_CODE_SLOT_UNKNOWN)
    {
      priceData.details = "Neznámy slot " + slot;
      return priceData;
    }

    findPrice (connection, customer, dateOnly, itemCode, slot, priceData);
    return priceData;
  }

  private static String findItemCode (final SqlConnection connection, final String deviceid, final String slot)
    throws Exception
  {
    PreparedStatement st = null;
    String sql = "SELECT kod FROM fo_vendr WHERE xh=? AND slot=?";
    // With no matching row the sentinel is returned. A row whose kod is null returns null, which
    // the caller's isEmpty check catches.
    String itemCode = VendingPrice.ITEM_CODE_SLOT_UNKNOWN;
    try
    {
      st = connection.prepareStatement (sql);
      st.setString (1, deviceid);
      st.setString (2, slot);
      ResultSet rs = st.executeQuery();
      if (rs.next())
        itemCode = rs.getString (1);
    }
    finally
    {
      connection.closeSafe (st);
    }

    return itemCode;
  }
  private static void findPrice (final SqlConnection connection, final Customer customer, final Date dateOnly,
    final String itemCode, final String slot, final PriceData priceData)
    throws Exception
  {
    // Price fields are reset first, so an early return for an unknown item leaves price and
    // censkup null.
    priceData.itemCode = itemCode;
    priceData.subvence = false;
    priceData.price = null;
    priceData.censkup = null;
    char px = VendingPrice.findItemPx (connection, itemCode);
    if (px == VendingPrice.PX_ITEM_UNKNOWN)
    {
      priceData.details = "Neznámy tovar " + itemCode;
      return;
    }
    priceData.itemPx = px;
    // A px of 0 is treated as not jedlo. The subsidised list and censkupFull are then skipped, so
    // only censkupSale applies.
    boolean jedlo = (px != 0);

    java.sql.Date sqlDate = connection.getSqlDate (dateOnly);
    PreparedStatement st = FoodCore.createStatementForPrice (connection);
    try
    {
      BigDecimal priceSubvenced = null;
      if (jedlo && !Utils.isEmpty (customer.censkupSubvence))
        priceSubvenced = FoodCore.getPrice (st, sqlDate, customer.censkupSubvence, itemCode);

      // Limits are loaded only when a subsidised price exists, because of the short-circuit. A
      // missing subsidised price or an exhausted limit falls through to the normal lists.
      if (priceSubvenced != null && VendingPrice.canSubvenceByLimit (connection, dateOnly, customer, px))
      {
        priceData.subvence = true;
        priceData.price = priceSubvenced;
        priceData.censkup = customer.censkupSubvence;
      }
      else
      {
        // The choice order is censkupSale by default, replaced by censkupFull for jedlo items when
        // that is set. If the chosen list is empty, price stays null.
        String censkup = customer.censkupSale;
        if (jedlo && !Utils.isEmpty (customer.censkupFull))
          censkup = customer.censkupFull;

        priceData.subvence = false;
        priceData.censkup = censkup;
        if (!Utils.isEmpty (censkup))
          priceData.price = FoodCore.getPrice (st, sqlDate, censkup, itemCode);
      }
      // For example, slot 3, item X1, px A and list S give "slot:3, tovar:X1, px:A, cs:S". If no
      // price was found, ", cena:~" is appended.
      priceData.details = "slot:" + slot + ", tovar:" + itemCode + ", px:" + ((px == 0) ? PX_ITEM_UNKNOWN : px)
        + ", cs:" + priceData.censkup;
      if (priceData.price == null)
        priceData.details += ", cena:~";
    }
    finally
    {
      connection.closeSafe (st);
    }
  }
  private static char findItemPx (final SqlConnection connection, final String itemCode)
    throws Exception
  {
    PreparedStatement st = null;
    String sql = "SELECT fo_menu FROM tovary WHERE xx=?";
    char px = VendingPrice.PX_ITEM_UNKNOWN;
    try
    {
      st = connection.prepareStatement (sql);
      st.setString (1, itemCode);
      ResultSet rs = st.executeQuery();
      if (rs.next())
      {
        String pxCode = rs.getString (1);
        px = MenuPx.get (pxCode);
      }
    }
    finally
    {
      connection.closeSafe (st);
    }

    return px;
  }

  /**
   * The whole amount goes into exactly one bucket, and the other stays zero. For example, true,
   * 'B' and 1.20 give amountSubvence 1.20 and raise countSubvenceB by one. Letters other than A to
   * F change no counter.
   */
  public static Statistic calcStatistic (boolean subvence, char px, BigDecimal amount)
  {
    Statistic s = new Statistic();

    s.amountFull = BigDecimal.ZERO;
    s.amountSubvence = BigDecimal.ZERO;

    if (subvence)
    {
      s.amountSubvence = amount;
      if (px == 'A')
        s.countSubvenceA++;
      else if (px == 'B')
        s.countSubvenceB++;
      else if (px == 'C')
        s.countSubvenceC++;
      else if (px == 'D')
        s.countSubvenceD++;
      else if (px == 'E')
        s.countSubvenceE++;
      else if (px == 'F')
        s.countSubvenceF++;
    }
    else
      s.amountFull = amount;

    return s;
  }

  private static boolean canSubvenceByLimit (SqlConnection connection, Date dateOnly, Customer customer, char px)
    throws Exception
  {
    // Limits are loaded fresh on each call. Only the limit for the item's px letter is tested, and
    // it must be above zero.
    Limits limits = FoodCore.loadLimits (connection, dateOnly, customer);
    if (px == 'A')
      return (limits.limitA.intValue() > 0);
    if (px == 'B')
      return (limits.limitB.intValue() > 0);
    if (px == 'C')
      return (limits.limitC.intValue() > 0);
    if (px == 'D')
      return (limits.limitD.intValue() > 0);
    if (px == 'E')
      return (limits.limitE.intValue() > 0);
    if (px == 'F')
      return (limits.limitF.intValue() > 0);

    // Any px outside A to F, including 0, never allows a subsidy.
    return false;
  }
}

package tangram.services.vending.data;

import java.math.BigDecimal;

public final class PriceData
{
  /**
   * Both stay null when the card is unknown or unattached.
   */
  public String pid = null;
  public String department = null;
  public BigDecimal price;
  public boolean subvence; // jedlo sa da dotovat podla limitu
  public String details;

  // pre Statistics
  public String itemCode;
  public char itemPx;
  public String censkup;
}

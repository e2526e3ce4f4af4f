/*
 * Holds one card record for XML binding, including its identity, owner, department and credit,
 * plus transient account and validity data that is kept out of the XML. It also decides whether
 * the card can be used. getUnusableInfo is the single check: isUsable is true only when it returns
 * null. When it is not null, it returns a reason text that a caller can show.
 */
package tangram.services.vending.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Card
{
  public static final String UNKNOWN = "Unknown card";
  public static final String UNATTACHED = "Card not attached";
  public static final String BAD_PID = "Unknown PID";
  public static final String UNNAMED = "Unnamed";


  public String cardid;
  public String pid;
  public String name;
  public String department;
  public String departmentName;
  public BigDecimal credit;
  /**
   * These four fields are marked XmlTransient, so they are never marshalled. Only the six fields
   * above appear in the XML.
   */
  @XmlTransient public String accountType;
  @XmlTransient public Date validFrom;
  @XmlTransient public Date validTo;
  @XmlTransient public Date loaded;


  public boolean isUsable()
  {
    return (getUnusableInfo() == null);
  }
  public String getUnusableInfo()
  {
    // Placeholder names mark lookup failures, and that name is itself returned as the reason,
    // before any dates are read.
    if (Card.UNKNOWN.equals (name) || Card.UNATTACHED.equals (name) || Card.BAD_PID.equals (name))
      return name;
    // loaded must be set once the name is not a placeholder, or this throws NullPointerException.
    long time = this.loaded.getTime();
    // A missing validFrom counts as invalid, while a missing validTo means no end date. For
    // example, if validTo is earlier than loaded, the result is "Card is no longer valid".
    if (validFrom == null || validFrom.getTime() > time)
      return "Card is invalid";
    if (validTo != null && validTo.getTime() < time)
      return "Card is no longer valid";
    return null;
  }

  public boolean isAccountKredit()
  {
    return "K".equals (this.accountType);
  }
  public boolean isAccountDebet()
  {
    return "D".equals (this.accountType);
  }
  public boolean isAccountOther()
  {
    // A null or any other accountType counts as other.
    return !"K".equals (this.accountType) && !"D".equals (this.accountType);
  }
}

/*
 * Holds per-customer spending and count limits attached to a menu. OrderCreator reads limitA to
 * limitF to choose subsidized prices and reads the amount limits to reject orders.
 */
package tangram.services.food.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateTime;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Limits {
	@XmlJavaTypeAdapter(XmlAdapterDateTime.class)
	public Date lastTransactionMonth;
	public BigDecimal amountMonth;

	public BigDecimal limitAmountDay;
	public BigDecimal limitAmountMonth;

	public Integer drawingMonthA;
	public Integer limitA;
	public Integer limitB;
	public Integer limitC;
	public Integer limitD;
	public Integer limitE;
	public Integer limitF;

	public Integer claimTransfer;

	/**
	 * Returns the stricter of the two remaining amounts; for example, month 40 and day 12 give 12.
	 * Both must be non-null.
	 */
	public BigDecimal limitAmount() {
		return limitAmountMonth.min(limitAmountDay);
	}

}

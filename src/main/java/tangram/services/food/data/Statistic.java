/*
 * Plain holder, without JAXB annotations, for full and subvence amounts, six subvence counters and
 * the last transaction month.
 */
package tangram.services.food.data;

import java.math.BigDecimal;
import java.util.Date;

public final class Statistic {
	public Date lastTransactionMonth;
	public BigDecimal amountFull;
	public BigDecimal amountSubvence;
	public int countSubvenceA;
	public int countSubvenceB;
	public int countSubvenceC;
	public int countSubvenceD;
	public int countSubvenceE;
	public int countSubvenceF;
}

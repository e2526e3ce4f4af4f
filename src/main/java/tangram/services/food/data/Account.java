/*
 * Holds an account statement: the transaction list, the subtotals per kind and four totals, all
 * filled by setAll. setAll sums the non-storno transactions by kind code, sorts the subtotals by
 * kind order and derives begin, credit, payment and end from them. Each call replaces the earlier
 * subtotals and totals.
 */
package tangram.services.food.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Account {
	public BigDecimal begin;
	public BigDecimal credit;
	public BigDecimal payment;

	public BigDecimal end;
	@XmlElement(name="subtotal") public List<AccountSubtotal> subtotals = new ArrayList<>();

	@XmlElement(name="transaction") public List<AccountTransaction> transactions = new ArrayList<>();

	public void setAll(List<AccountTransaction> transactions) {
		this.transactions = transactions;
		HashMap<String, AccountSubtotal> map = new HashMap<>();
		// storno is unboxed, so each transaction needs a non-null value. Cancelled transactions
		// stay in the list but count in no subtotal.
		for (AccountTransaction t : transactions) {
			if (t.storno)
				continue;
			AccountSubtotal s = map.get(t.getKindCode());
			if (s == null) {
				s = new AccountSubtotal();
				s.setKindCode(t.getKindCode(), t.getKindName());
				s.amount = t.price;
				map.put(t.getKindCode(), s);
			} else
				s.amount = s.amount.add(t.price);
		}
		setSubtotals(map);
		setTotalsFromSubtotals();
	}

	private void setSubtotals(HashMap<String, AccountSubtotal> map) {
		this.subtotals.clear();
		this.subtotals.addAll(map.values());
		this.subtotals.sort(AccountSubtotal.getComparatorKind());
	}

	private void setTotalsFromSubtotals() {
		begin = BigDecimal.ZERO;
		credit = BigDecimal.ZERO;
		payment = BigDecimal.ZERO;
		end = BigDecimal.ZERO;
		// Example: subtotals R 10, K 50 and O -20 give begin 10, credit 50, payment 20 and end 40,
		// because payment collects the negated amounts of every kind other than R and K.
		for (AccountSubtotal s : subtotals) {
			String kindCode = s.getKindCode();
			if (AccountKind.isPrenos(kindCode))
				begin = begin.add(s.amount);
			else if (AccountKind.isKredit(kindCode))
				credit = credit.add(s.amount);
			else
				payment = payment.subtract(s.amount);
		}
		end = begin.add(credit).subtract(payment);
	}
	
}

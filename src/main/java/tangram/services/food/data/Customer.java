/*
 * Holds a customer's account type, validity window, price group codes and limits, with helpers
 * used when validating orders. createInvalid and createUnattached return instances with only one
 * field set and the rest null.
 */
package tangram.services.food.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.Utils;
import tangram.services.XmlAdapterDateOnly;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Customer {
	private static final String PID_UNATTACHED = "UNATTACHED";

	public String invalid;
	public String card;
	public String pid;
	public String name;
	public String department;
	public String departmentName;
	public String canteen;
	public String publicMsg;

	public String accountType;
	public Boolean orderingSelf;
	public Boolean orderingOthers;
	@XmlJavaTypeAdapter(XmlAdapterDateOnly.class)
	public Date validFrom;
	@XmlJavaTypeAdapter(XmlAdapterDateOnly.class)
	public Date validTo;

	public String censkupFull;
	public String censkupSubvence;
	public String censkupSale;

	public BigDecimal limitAmountDay;
	public BigDecimal limitAmountMonth;
	public Integer limitCountSubvenceDay;
	public Integer limitCountSubvenceMonth;
	public Limits limits;

	public static Customer createInvalid(String invalid) {
		Customer customer = new Customer();
		customer.invalid = invalid;
		return customer;
	}

	public static Customer createUnattached() {
		Customer customer = new Customer();
		customer.pid = PID_UNATTACHED;
		return customer;
	}

	public boolean isUnattached() {
		return pid == PID_UNATTACHED;
	}

	/**
	 * Falls back to the pid alone when the name is empty.
	 */
	public String getNameAndPid() {
		if (Utils.isEmpty(name))
			return "OS\u010c " + pid;
		return name + " (OS\u010c " + pid + ")";
	}

	/**
	 * Returns null when the date lies within the window, otherwise a message. A missing validFrom
	 * always fails and a missing validTo leaves the window open. A date exactly at validFrom or
	 * validTo passes, since only strict comparisons reject it.
	 */
	public String checkValid(Date transactionDate) {
		if (validFrom == null)
			return getNameAndPid() + " nem\u00e1 zadan\u00fd d\u00e1tum, od kedy je \u00fa\u010det platn\u00fd";
		long time = transactionDate.getTime();
		if (validFrom.getTime() > time)
			return getNameAndPid() + " m\u00e1 \u00fa\u010det platn\u00fd a\u017e od " + Utils.dateToStr(validFrom);
		if (validTo != null && validTo.getTime() < time)
			return getNameAndPid() + " m\u00e1 \u00fa\u010det platn\u00fd len do " + Utils.dateToStr(validTo);
		return null;
	}

	public boolean isAccountKredit() {
		return "K".equals(accountType);
	}

	public boolean isAccountDebet() {
		return "D".equals(accountType);
	}

	/**
	 * Only the K and D account types count, so a null accountType yields false.
	 */
	public boolean isAccountKreditOrDebet() {
		return isAccountKredit() || isAccountDebet();
	}
	
}

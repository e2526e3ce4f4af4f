/*
 * Holds one sum per transaction kind, built by Account.setAll, with a comparator that orders
 * subtotals by the kind's position in ORDER.
 */
package tangram.services.food.data;

import java.math.BigDecimal;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class AccountSubtotal {
	private String kindCode;
	private String kindName;

	public BigDecimal amount;

	private static final String ORDER = "RKOPV";

	public String getKindCode() {
		return kindCode;
	}

	public String getKindName() {
		return kindName;
	}

	public void setKindCode(String kindCode, String kindName) {
		this.kindCode = kindCode;
		this.kindName = kindName;
	}

	/**
	 * The subtraction cannot overflow because the weights stay small. For example, K (1) sorts
	 * before O (2), and an unknown X (999 + 88) sorts after V.
	 */
	public static Comparator<AccountSubtotal> getComparatorKind() {
		return (s1, s2) -> AccountSubtotal.orderKindWeight(s1) - AccountSubtotal.orderKindWeight(s2);
	}

	// unknown kinds sort after the known ones, by their first character
	private static int orderKindWeight(AccountSubtotal s) {
		String kind = s.kindCode;
		int weight = ORDER.indexOf(kind);
		if (weight < 0)
			weight = 999 + (kind.isEmpty() ? 0 : kind.charAt(0));
		return weight;
	}

}

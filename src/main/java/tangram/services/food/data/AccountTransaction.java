/*
 * Holds one account movement bound to XML. setKindCode keeps kindName derived from the code and
 * turns null into "?". With field access, JAXB reads and writes the private fields directly, so an
 * unmarshalled object keeps whatever kindName the XML carries.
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
public final class AccountTransaction {
	@XmlJavaTypeAdapter(XmlAdapterDateTime.class)
	public Date time;
	public String card;
	private String kindCode;
	private String kindName;
	public String canteenCode;
	public String canteenName;
	public String mealCode;
	public String mealName;
	public BigDecimal price;
	/**
	 * Must be set before Account.setAll, which unboxes it.
	 */
	public Boolean storno;

	public String getKindCode() {
		return this.kindCode;
	}

	public String getKindName() {
		return this.kindName;
	}

	public void setKindCode(String kindCode) {
		if (kindCode == null)
			kindCode = "?";
		this.kindCode = kindCode;
		kindName = AccountKind.getName(kindCode);
	}
	
}

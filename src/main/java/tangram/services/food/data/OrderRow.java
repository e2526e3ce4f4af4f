/*
 * JAXB-bound line of an order: one item with its code, name, allergens and price, plus in-memory
 * fields that JAXB skips.
 */
package tangram.services.food.data;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class OrderRow {
	public String pxCode;
	public String pxName;
	public Integer number;
	public String code;
	public String name;
	public String description;
	public String allergens;
	public BigDecimal price;
	
	@XmlTransient
	public String codePrice;
	@XmlTransient
	public String censkup;
	@XmlTransient
	public boolean subvence;
	@XmlTransient
	public int remains;

	/**
	 * Maps pxCode to a single char through MenuPx; Order.findPxNumber matches rows by this value.
	 */
	public char getPx() {
		return MenuPx.get(pxCode);
	}
}

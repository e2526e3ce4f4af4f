/*
 * Holds one orderable menu item, identified by its course letter pxCode and its number, with full
 * and subsidized prices and a remaining count. codePrice is left out of XML but is copied into
 * order rows, and getPx converts pxCode through MenuPx.
 */
package tangram.services.food.data;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class MenuRow {
	public String pxCode;
	public String pxName;
	public Boolean pxRequired;
	public Integer number;
	public String code;
	public String name;
	public String description;
	public String allergens;
	public String weights;
	public BigDecimal priceFull;
	public BigDecimal priceSubvenced;
	public Integer remains;
	@XmlTransient public String codePrice;
	public Boolean closed;

	public char getPx() {
		return MenuPx.get(pxCode);
	}
	
}

/*
 * JAXB-bound record of one meal order, whose rows hold the per-item lines; fields marked transient
 * stay out of the XML.
 */
package tangram.services.food.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateOnly;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Order {
	public String id;
	/**
	 * Written through XmlAdapterDateOnly instead of JAXB's default date form.
	 */
	@XmlJavaTypeAdapter(XmlAdapterDateOnly.class)
	public Date date;
	public String pid;
	public String name;
	public String canteenCode;
	public String canteenName;
	public String mealCode;
	public String mealName;
	public BigDecimal price;
	public String transaction;
	public Boolean storno;
	public Boolean exchange;
	public Boolean delivered;
	public Boolean ordering;
	/**
	 * Each entry becomes a repeated "row" element; the list starts empty.
	 */
	@XmlElement(name="row")
	public List<OrderRow> rows = new ArrayList<>();

	@XmlTransient
	public boolean freeFoods;
	@XmlTransient
	public boolean fromExchange;
	@XmlTransient
	public String card; // cislo objednavajuceho karty
	@XmlTransient
	public String department;
	@XmlTransient
	public boolean mandatory; // povinna objednavka
	
	/**
	 * Returns the number of the first row whose getPx char equals px, or 0 when no row matches or
	 * rows is empty.
	 */
	public int findPxNumber(char px) {
		for (OrderRow r : rows) {
			if (px == r.getPx()) return r.number;
		}
		return 0;
	}
}

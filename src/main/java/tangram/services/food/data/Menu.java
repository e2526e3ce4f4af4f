/*
 * Holds the menu for one date, canteen and meal. Its rows and limits are bound to XML, while the
 * transient fields are left out of it. OrderCreator rejects a finished menu and uses closed to set
 * freeFoods and ordering and to choose the stock rule.
 */
package tangram.services.food.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Menu {
	public String notice;
	public Limits limits;
	@XmlElement(name = "row") public List<MenuRow> rows = new ArrayList<>();

	@XmlTransient public Date date;
	@XmlTransient public String canteenCode;
	@XmlTransient public String mealCode;
	@XmlTransient public String mealName;
	@XmlTransient public boolean closed;
	@XmlTransient public boolean finished;
	
}

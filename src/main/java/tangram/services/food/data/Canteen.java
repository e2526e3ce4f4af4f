/*
 * Holds a canteen record. mandatory must be non-null, because OrderCreator unboxes it to require a
 * credit or debit account and to enforce limits.
 */
package tangram.services.food.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Canteen {
	public String code;
	public String name;
	public Boolean mandatory;
}

/*
 * JAXB-bound counts for one item, keyed by pxCode and number, giving ordered and free totals with
 * what remains of each.
 */
package tangram.services.food.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Remain {
	public String pxCode;
	public Integer number;
	public String name;
	public Integer orderCount;
	public Integer orderRemain;
	public Integer freeCount;
	public Integer freeRemain;
}

/*
 * Describes a meal bound to XML, with its date written as a date only. The state flags and minute
 * fields are wrapper types, so elements absent from the XML stay null.
 */
package tangram.services.food.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateOnly;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Meal {
	public String code;
	public String name;
	public String notice;

	@XmlJavaTypeAdapter(XmlAdapterDateOnly.class)
	public Date date;
	public Boolean actual;
	public Boolean closed;
	public Boolean finished;

	public Integer minutesStart;
	public Integer minutesEnd;
	public Integer minutesClose;
	public Integer dayClose;
}

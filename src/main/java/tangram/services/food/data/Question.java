/*
 * JAXB-bound question with a code, title, text and type, each public field written to XML as is.
 */
package tangram.services.food.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Question {
	public String code;
	public String title;
	public String text;
	public String type;
}

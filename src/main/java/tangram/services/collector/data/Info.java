/*
 * JAXB root element bound by its fields: a version number and a time, which XmlAdapterDateTime
 * converts to and from XML text.
 */
package tangram.services.collector.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateTime;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Info {
	public BigDecimal version;
	@XmlJavaTypeAdapter(XmlAdapterDateTime.class)
	public Date time;
}

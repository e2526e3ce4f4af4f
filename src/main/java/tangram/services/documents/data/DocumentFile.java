/*
 * JAXB data object reporting whether a file exists, with its size and time; the time is converted
 * by XmlAdapterDateTime.
 */
package tangram.services.documents.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateTime;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class DocumentFile
{
	/**
	 * Defaults to false, so a new instance reports a missing file until it is set.
	 */
	public Boolean exists = false;
	public Long size;
	@XmlJavaTypeAdapter(XmlAdapterDateTime.class)
	public Date time;
}

/*
 * JAXB holder marshalled as a file element with the file name, size and time. Field access maps
 * the public fields directly, and XmlAdapterDateTime converts the time value.
 */
package tangram.services.files.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateTime;

@XmlRootElement(name = "file")
@XmlAccessorType(XmlAccessType.FIELD)
public final class FolderFile {

	public String file;
	public Long size;
	@XmlJavaTypeAdapter(XmlAdapterDateTime.class)
	public Date time;
}

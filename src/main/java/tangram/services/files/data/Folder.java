/*
 * JAXB data holder marshalled as a folder XML element that carries just a name field.
 */
package tangram.services.files.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "folder")
@XmlAccessorType(XmlAccessType.FIELD)
public final class Folder {

	public String name;
}

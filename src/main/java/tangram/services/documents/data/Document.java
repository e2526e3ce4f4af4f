/*
 * JAXB data object for a stored document, bound by field access; both timestamps pass through
 * XmlAdapterDateTime when converted to or from XML.
 */
package tangram.services.documents.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateTime;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Document
{
	/**
	 * Marked transient, so the owner is neither written to nor read from the XML form.
	 */
	@XmlTransient
	public String owner; // user owner of document
	public String document;
	public String brand;
	public String note;
	public Long size;
	@XmlJavaTypeAdapter(XmlAdapterDateTime.class)
	public Date time; // time from origin file
	public String user;
	@XmlJavaTypeAdapter(XmlAdapterDateTime.class)
	public Date recorded;
}

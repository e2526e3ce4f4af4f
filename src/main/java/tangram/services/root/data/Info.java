/*
 * Carries the XML reply of the root info endpoint; with field access every field becomes an
 * element, and both timestamps go through XmlAdapterDateTime so the service clock and the database
 * clock share one format.
 */
package tangram.services.root.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tangram.services.XmlAdapterDateTime;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Info {
  
  public BigDecimal servicesVersion;
  @XmlJavaTypeAdapter (XmlAdapterDateTime.class)
  public Date servicesTime;
  
  public String oracleHost;
  public String oracleVersion;
  @XmlJavaTypeAdapter (XmlAdapterDateTime.class)
  public Date oracleTime;
  public String schemaNames;
  public BigDecimal schemaVersion;

}

/*
 * XML result holding xx, dlxx and error; field access makes JAXB write the private xx too, and the
 * private no-argument constructor is only for JAXB.
 */
package tangram.services.root.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultPckasaDoc {
  
  private String xx;
  public String dlxx;
  public String error;
  
  // Required by JAXB
  private ResultPckasaDoc() {
  }
  
  public ResultPckasaDoc(String xx) {
    this.xx=xx;
  }
  
}

/*
 * XML result with xx, dlxx, faxx, faktura and error; xx is set only through the constructor, and
 * field access still serializes it.
 */
package tangram.services.root.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultPckasaFa {
  
  private String xx;
  public String dlxx;
  public String faxx;
  public String faktura;
  public String error;
  
  // Required by JAXB
  private ResultPckasaFa() {
  }
  
  public ResultPckasaFa(String xx) {
    this.xx=xx;
  }
  
}

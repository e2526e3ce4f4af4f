/*
 * XML result wrapping a single xx value, set by the public constructor and written by JAXB through
 * field access.
 */
package tangram.services.root.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultXx {
  
  private String xx;
  
  // Required by JAXB
  private ResultXx() {
  }
  
  public ResultXx(String xx) {
    this.xx=xx;
  }
  
}

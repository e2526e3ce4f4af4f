/*
 * One shared instance, SUCESS, serves as an empty XML success element.
 */
package tangram.services.root.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Success {
  
  public static Success SUCESS=new Success();
  
  private Success() {
    
  }
}

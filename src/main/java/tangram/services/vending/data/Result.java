/*
 * Reports an operation's outcome as a code of OK or WARNING, with optional text. The private
 * constructor limits creation to the two factories. FIELD access lets the private fields still be
 * marshalled.
 */
package tangram.services.vending.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Result
{
  private static final String OK = "OK";
  private static final String WARNING = "WARNING";


  private String code;
  private String text;


  private Result()
  {
  }


  /**
   * text stays null for an OK result.
   */
  public static Result ok()
  {
    Result r = new Result();
    r.code = Result.OK;
    return r;
  }

  public static Result warning (final String text)
  {
    Result r = new Result();
    r.code = Result.WARNING;
    r.text = text;
    return r;
  }
}

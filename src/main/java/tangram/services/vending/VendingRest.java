/*
 * Exposes the vending operations as GET endpoints returning XML, apart from the HTML about page.
 * Each database endpoint opens a connection, checks the food client credentials where required,
 * validates parameters and delegates to VendingCore, closing the connection in finally; any
 * Throwable becomes the exception from restException, which also receives the connection.
 */
package tangram.services.vending;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import tangram.services.FreeMarker;
import tangram.services.Rest;
import tangram.services.SqlConnection;
import tangram.services.vending.data.Card;
import tangram.services.vending.data.Info;
import tangram.services.vending.data.Result;

@Path("vending")
public final class VendingRest extends Rest {

  @GET
  @Path("")
  @Produces(MediaType.TEXT_HTML)
  public String about() throws WebApplicationException {
    try {
      return FreeMarker.getHtml("vending_index.html");
    } catch (Throwable e) {
      throw restException(e);
    }
  }

  @GET
  @Path("info")
  @Produces(MediaType.APPLICATION_XML)
  public Info info() throws WebApplicationException {
    SqlConnection connection=null;
    try {
      connection = getConnection();
      // No credentials here; the connection is only switched to the food schema before the version
      // and database time are read.
      setSchemaFood(connection);
      return VendingCore.loadInfo(connection);
    } catch (Throwable e) {
      throw restException(e,connection);
    } finally {
      closeConnenction(connection);
    }
  }
  
  @GET
  @Path("card")
  @Produces(MediaType.APPLICATION_XML)
  public Card card(@QueryParam("client") String client,@QueryParam("pswd") String pswd, @QueryParam("cardid") String cardid) throws WebApplicationException {
    SqlConnection connection=null;
    try {
      connection = getConnection();
      clientFood(client, pswd, connection);
      stringNotNull("cardid", cardid);
      Card card=VendingCore.loadCardWithoutCredit(connection, cardid);
      // Credit is loaded after the lookup because it needs the card's PID and loaded date.
      card.credit=VendingCore.loadCredit(connection,card);
      // The card ID is cleared so the reply does not repeat the caller's value.
      card.cardid=null;  
      return card;
    } catch (Throwable e) {
      throw restException(e,connection);
    } finally {
      closeConnenction(connection);
    }
  }
  
  @GET
  @Path("cards")
  @Produces(MediaType.APPLICATION_XML)
  public List<Card> cards(@QueryParam("client") String client,@QueryParam("pswd") String pswd) throws WebApplicationException {
    SqlConnection connection=null;
    try {
      connection = getConnection();
      clientFood(client, pswd, connection);
      // Unusable cards are already filtered out by loadCardList.
      return VendingCore.loadCardList(connection);
    } catch (Throwable e) {
      throw restException(e,connection);
    } finally {
      closeConnenction(connection);
    }
  }
  
  @GET
  @Path("transaction")
  @Produces(MediaType.APPLICATION_XML)
  public Result transaction(@QueryParam("client") String client,@QueryParam("pswd") String pswd
                               ,@QueryParam("cardid") String cardid,@QueryParam("transid") String transid
                               ,@QueryParam("type") String type
                               ,@QueryParam("date") String date,@QueryParam("time") String time,@QueryParam("value") String value
                               ,@QueryParam("deviceid") String deviceid
                               ,@QueryParam("slot") String slot
                            ) throws WebApplicationException {
    SqlConnection connection=null;
    try {
      connection = getConnection();
      clientFood(client, pswd, connection);
      stringNotNull("cardid", cardid);
      stringNotNull("transid", transid);
      stringNotNull("type", type);
      Date dateOnly=parseDateOnlyNotNull("date", date);
      int minutes=parseMinutesCanNull("time", time);
      BigDecimal amount=parseDecimalNotNull("value", value);
      stringNotNull("deviceid", deviceid);
      // values
      if (transid.length()>9) {
        throw new Exception("Parameter 'transid', value '"+transid+"' value exceed maximum length 9");
      }
      if (amount.signum()<0) { // Value must be greater or equal zero
        throw new Exception("Parameter 'value', value '"+amount+"' is not positive number");
      }
      // Call transaction according type
      if ("C".equals(type)) {
        return VendingCore.transactionCredit(connection, cardid, transid, dateOnly, minutes, amount, deviceid);
      } else if ("V".equals(type)) {
        return VendingCore.transactionVending(connection, cardid, transid, dateOnly, minutes, amount, deviceid, slot);
      }
      // Type is unknown
      throw new Exception("Parameter 'type', value '"+type+"' is not 'V' or 'C'");
    } catch (Throwable e) {
      throw restException(e,connection);
    } finally {
      closeConnenction(connection);
    }
  }

  /**
   * Shares the method name transaction with the endpoint above but is a separate overload reached
   * through the cancel path; it needs only the credentials and transid.
   */
  @GET
  @Path("cancel")
  @Produces(MediaType.APPLICATION_XML)
  public Result transaction(@QueryParam("client") String client,@QueryParam("pswd") String pswd
                               ,@QueryParam("transid") String transid
                           ) throws WebApplicationException {
    SqlConnection connection=null;
    try {
      connection = getConnection();
      clientFood(client, pswd, connection);
      stringNotNull("transid", transid);
      // values
      if (transid.length()>9) {
        throw new Exception("Parameter 'transid', value '"+transid+"' value exceed maximum length 9");
      }
      return VendingCore.cancel(connection, transid);
    } catch (Throwable e) {
      throw restException(e,connection);
    } finally {
      closeConnenction(connection);
    }
  }

}

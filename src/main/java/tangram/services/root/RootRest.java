/*
 * Serves the root of the REST service: an HTML about page rendered from a FreeMarker template, an
 * XML status record combining service and Oracle details, and an XML ping. The info endpoint
 * authenticates the client on a pooled connection before it queries, and closes that connection in
 * a finally block. Every endpoint turns any Throwable into the exception built by restException.
 */
package tangram.services.root;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import tangram.services.App;
import tangram.services.AppInfo;
import tangram.services.Config;
import tangram.services.ConnectionPool;
import tangram.services.FreeMarker;
import tangram.services.Rest;
import tangram.services.SqlConnection;
import tangram.services.root.data.Info;
import tangram.services.root.data.Success;

@Path("")
public final class RootRest extends Rest {
  
  @GET
  @Path("")
  @Produces(MediaType.TEXT_HTML)
  public String about(@QueryParam("sysinfo") String sysinfo) throws WebApplicationException {
    try {
      HashMap<String,Object> data=new HashMap<>(6);
      data.put("application",AppInfo.APPLICATION_VERSION);
      data.put("build","19.11.2024 09:59");
      // Any value of sysinfo, even an empty one, adds the system information; its newlines become
      // <br> so the lines stay separate in the HTML.
      if (sysinfo!=null) {
        String info=App.getSysInfo();
        info=info.replace("\n","<br>");
        data.put("sysinfo",info);
      }
      data.put("listApi",getApiFtlList());
      data.put("clientsSys",App.getAccess().getClientSysFtlList());
      data.put("clientsApi",App.getAccess().getClientApiFtlList());
      data.put("clientsPckasa",App.getAccess().getClientPckasaFtlList());
      data.put("clientsCollector",App.getAccess().getClientCollectorFtlList());
      return FreeMarker.getHtml("root_index.html",data);
    } catch (Throwable e) {
      throw restException(e);
    }
  }

  @GET
  @Path("info")
  @Produces(MediaType.APPLICATION_XML)
  public Info info(@QueryParam("client") String client, @QueryParam("pswd") String pswd) throws WebApplicationException {
    SqlConnection connection=null;
    try {
      connection = getConnection();
      // Credentials are checked before any query, so a rejected client gets no database data.
      clientEos(client, pswd, connection);
      PreparedStatement st=connection.prepareStatement("SELECT SYSDATE FROM DUAL");
      ResultSet rs=st.executeQuery();
      // The single SYSDATE row gives the database clock, which is reported next to the service
      // clock taken from new Date().
      rs.next();
      Info info=new Info();
      info.servicesVersion=AppInfo.VERSION;
      info.servicesTime=new Date();
      // oracle info
      Config config=App.getConfig();
      ConnectionPool pool=App.getConnectionPool();
      info.oracleHost=config.getHost();
      info.oracleVersion=pool.getServerVersion();
      info.oracleTime=rs.getTimestamp(1);
      info.schemaVersion=pool.loadVersionSchemaEosSafe(connection);
      // With its own food schema both names are joined, e.g. schemas A and B give "A; B";
      // otherwise only the EOS schema is listed.
      info.schemaNames=config.isSchemaFoodOwn() ? config.getSchemaEos()+"; "+config.getSchemaFood() : config.getSchemaEos();
      connection.closeSafe(st);
      return info;
    } catch (Throwable e) {
      throw restException(e,connection);
    } finally {
      closeConnenction(connection);
    }
  }

  @GET
  @Path("ping")
  @Produces(MediaType.APPLICATION_XML)
  public Success ping() throws WebApplicationException {
    try {
      return Success.SUCESS;
    } catch (Throwable e) {
      throw restException(e);
    }
  }
  
  /**
   * Builds the fixed API list for the template; each entry holds the upper-case name and its
   * lower-case URL segment, e.g. VENDING gives url vending.
   */
  private List<HashMap> getApiFtlList() {
    List<HashMap> apis=new ArrayList<>();
    apis.add(createApiFtl("FILES"));
    apis.add(createApiFtl("EOS"));
    apis.add(createApiFtl("FOOD"));
    apis.add(createApiFtl("VENDING"));
    apis.add(createApiFtl("COLLECTOR"));
    return apis;
  }
  
  private HashMap<String,Object> createApiFtl(String name) {
    HashMap<String,Object> map=new HashMap<>();
    map.put("name",name);
    map.put("url",name.toLowerCase());
    return map;
  }
  
}

/*
 * Exposes the EOS operations as a JAX-RS resource under the path "eos", using the Rest base class
 * for connections, parameter checks and error conversion. Apart from about and info, each endpoint
 * opens a SqlConnection, passes client and pswd to clientEos, checks its required query parameters
 * and then hands the work to EosCore, EosPpg, CreateDl or PrintFav. It wraps the result in a small
 * result object, a streamed response or a report. Any Throwable is turned into a
 * WebApplicationException by restException, and the connection is released in a finally block. The
 * table and select endpoints keep the connection open past the method's return so that the
 * streaming body can use it.
 */
package tangram.services.eos;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import tangram.eos.fav.Fav;
import tangram.eos.print.PrintFav;
import tangram.services.App;
import tangram.services.FreeMarker;
import tangram.services.Rest;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.eos.data.Info;
import tangram.services.eos.data.PriceCheckerItem;
import tangram.services.eos.data.ResultCheckRetpck;
import tangram.services.eos.data.ResultCount;
import tangram.services.eos.data.ResultPpgFavLoad;
import tangram.services.eos.data.ResultUrl;
import tangram.services.report.TngReportBase;
import tangram.services.root.data.ResultPckasaDoc;
import tangram.services.root.data.ResultPckasaFa;
import tangram.services.root.data.ResultXx;
import tangram.services.root.data.Success;

/** REST - Webove rozhrania pre EOS. */
@Path("eos")
public final class EosRest extends Rest {

    /**
     * Serves the index page rendered by FreeMarker from the eos_index.html template. No database
     * connection is opened, so errors go through the one-argument restException.
     */
    @GET
    @Path("")
    @Produces(MediaType.TEXT_HTML)
    public String about() throws WebApplicationException {
        try {
            return FreeMarker.getHtml("eos_index.html");
        } catch (Throwable e) {
            throw restException(e);
        }
    }

    /**
     * Returns EOS information loaded through the connection. Unlike the other data endpoints it
     * takes no client or pswd, so clientEos is never called here.
     */
    @GET
    @Path("info")
    @Produces(MediaType.APPLICATION_XML)
    public Info info() throws WebApplicationException {  
        // Declared outside the try so that both the catch and the finally can reach it. If
        // getConnection itself throws, it is still null when it reaches restException and
        // closeConnenction.
        SqlConnection connection = null;
        try {            
            connection = getConnection();
            return EosCore.loadInfo(connection);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }        
    }

    /** Vrati obsah tabulky ako xml dokument. */
    @GET
    @Path("table.xml")
    @Produces(MediaType.APPLICATION_XML)
    public Response tableXml(@QueryParam("client") String client,
                             @QueryParam("pswd") String pswd,
                             @QueryParam("name") String name,
                             @QueryParam("columns") String columns,
                             @QueryParam("filter") String filter,
                             @QueryParam("order") String order) throws WebApplicationException {
        SqlConnection connection = null;
        try {
            connection = getConnection();
            // Runs before any parameter check or query, so a request that clientEos rejects by
            // throwing never reaches EosCore.
            clientEos(client, pswd, connection);
            stringNotNull("name", name);
            // The SQL text is built by EosCore from the table name plus the optional columns,
            // filter and order strings; only name is required here.
            String select = EosCore.getSelect(name, columns, filter, order);
            // The statement is executed inside the method, not in the streaming callback, so that
            // a failing query is caught below and reported as a REST error before any response
            // body has started.
            PreparedStatement st = connection.prepareStatement(select);
            st.execute();
            // The prepared and executed statement goes to the streaming output together with the
            // connection, and the rows are written to the response later.
            StreamingOutput streamingOutput = createStreamingOutputXml(connection, st);
            // Clearing the local variable hands the open connection over to the streaming output.
            // The finally block then receives null, so the connection is not closed before the
            // response body is written.
            connection = null;
            return createResponseStreaming(streamingOutput);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }        
    }    

    /** Vrati obsah tabulky ako JSON. Parametre columns, filter a
        order su pomenovane podla syntaxe SQL. */
    @GET
    @Path("table.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportJson(@QueryParam("client") String client,
                               @QueryParam("pswd") String pswd,
                               @QueryParam("name") String name,
                               @QueryParam("columns") String columns,
                               @QueryParam("filter") String filter,
                               @QueryParam("order") String order,
                               @QueryParam("structure") String structure) throws WebApplicationException {
        SqlConnection connection = null;
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            stringNotNull("name", name);
            // structure is optional and defaults to false. For example, a request without it
            // yields needStructure false, and "structure=true" yields true; both reach
            // createStreamingOutputJson unchanged.
            boolean needStructure = parseBooleanCanNull("structure", structure, false);
            String select = EosCore.getSelect(name, columns, filter, order);
            PreparedStatement st = connection.prepareStatement(select);
            st.execute();
            // Same ownership hand-off as in tableXml. After the next line the finally block no
            // longer holds the connection.
            StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, needStructure);
            connection = null;
            return createResponseStreaming(streamingOutput);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }

    @GET
    @Path("select.xml")
    @Produces(MediaType.APPLICATION_XML)
    public Response selectXml(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                              @QueryParam("name") String name, @QueryParam("folder") String folder)
                              throws WebApplicationException { 
        SqlConnection connection = null;        
        try {            
            connection = getConnection(); 
            clientEos(client, pswd, connection);
            stringNotNull("name", name); 
            // All query parameters of the request, each taken as a single value, go whole to
            // getSelect together with name and folder. Extra parameters beyond the declared ones
            // can therefore take part in building the named select.
            Map<String, Object> queryParameters = getQuerySinglevaluedParameters();            
            // This getSelect overload works from a named select in an optional folder, not from
            // column, filter and order fragments as in table.xml.
            String select = EosCore.getSelect(name, folder, queryParameters);
            PreparedStatement st = connection.prepareStatement(select);
            st.execute();            
            // The connection is handed to the streaming output and cleared, as in tableXml.
            StreamingOutput streamingOutput = createStreamingOutputXml(connection, st);
            connection = null;
            return createResponseStreaming(streamingOutput);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    /** Vrati vysledok pomenovaneho selectu ako JSON. */
    @GET
    @Path("select.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response selectJson(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                               @QueryParam("name") String name, @QueryParam("folder") String folder,
                               @QueryParam("structure") String structure) throws WebApplicationException { 
        // JSON counterpart of select.xml. It adds the optional structure flag, which defaults to
        // false, and uses the same connection hand-off to the streaming body.
        SqlConnection connection = null;        
        try {            
            connection = getConnection(); 
            clientEos(client, pswd, connection);
            stringNotNull("name", name); 
            boolean needStructure = parseBooleanCanNull("structure", structure, false);
            Map<String, Object> queryParameters = getQuerySinglevaluedParameters();
            String select = EosCore.getSelect(name, folder, queryParameters);
            PreparedStatement st = connection.prepareStatement(select);
            st.execute();            
            StreamingOutput streamingOutput = createStreamingOutputJson(connection, st, needStructure);
            connection = null;
            return createResponseStreaming(streamingOutput);                
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }   
    
    /** Spusti SQL prikaz. */
    @GET
    @Path("sql")
    @Produces(MediaType.APPLICATION_XML)
    public ResultCount sql(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                           @QueryParam("name") String name, @QueryParam("folder") String folder) 
                           throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            stringNotNull("name", name);
            Map<String, Object> queryParameters = getQuerySinglevaluedParameters();
            // runSql receives the named statement, the folder and every single-valued query
            // parameter, and returns an int count that is sent back wrapped in ResultCount.
            int updated = EosCore.runSql(connection, name, folder, queryParameters);
            return new ResultCount(updated);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }        
    }      

    /** Aktualizacia zaznamu firmy podla XML dat. */
    @POST
    @Path("update.firma")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx updateFirma(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                InputStream xml) throws WebApplicationException { 
        // The request body is an XML stream that EosCore.updateFirma reads through the shared
        // connection. The returned string is the XX sent back to the caller.
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            String xx = EosCore.updateFirma(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            // On any failure the request body stream is passed to clearAndCloseInputStreamSafe
            // before the error is converted. The same step appears in every endpoint that takes an
            // XML body.
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    /**
     * Updates a card record from the posted XML. It follows the updateFirma pattern: client check,
     * EosCore call, XX result, and the body stream is dealt with on failure.
     */
    @POST
    @Path("update.karta")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx updateKarta(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                InputStream xml) throws WebApplicationException {        
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            String xx = EosCore.updateKarta(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    /**
     * Updates a branch record from the posted XML in the same way as updateFirma and updateKarta.
     */
    @POST
    @Path("update.pobocka")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx updatePobocka(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                  InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            String xx = EosCore.updatePobocka(connection, xml);            
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    /** Zmeni stav OBP so zadanym XX a zmenu potvrdi. */
    @GET
    @Path("update.obp.stav")
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx changeStavObp(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                  @QueryParam("xx") String xx, @QueryParam("stav") String stav) 
                                  throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // Both xx and stav are required and are checked in this order after the client check,
            // so a missing xx is the error reported first.
            stringNotNull("xx", xx);
            stringNotNull("stav", stav);            
            EosCore.changeStavObpAndCommit(connection, xx, stav);
            // The XX in the response is the one from the request, echoed back;
            // changeStavObpAndCommit returns nothing here.
            return new ResultXx(xx);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }    

    /** Vytvara novy zaznam v OBP populovany XML datami. Vrati Xx vytvoreneho OBP. */
    @POST
    @Path("create.obp")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createObp(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                              InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // The XX of the new OBP record comes from EosCore.createObp, which reads the posted
            // XML through the connection.
            String xx = EosCore.createObp(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }    

    /** Vytvara novy externy dokument populovany XML datami. Vrati Xx vytvoreneho
        dokumentu. */
    @POST
    @Path("create.extdok")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createExtdok(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                 InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // Creates an external document from the posted XML and returns the XX that
            // EosCore.createExtdok produced.
            String xx = EosCore.createExtdok(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    /** Vytvara novy UCT populovany XML datami. Vrati XX vytvoreneho UCT. */
    @POST
    @Path("create.uct")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createUct(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                              InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // Creates a UCT record from the posted XML; the returned XX is passed straight into
            // ResultXx.
            String xx = EosCore.createUct(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
     
    /** Vytvara novy PCKasa populovany XML datami. Vrati Xx vytvoreneho PCKASA. */
    @POST
    @Path("create.pckasa")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createPckasa(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                 InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // Creates only the PCKASA record. The .doc and .fa variants below call the same
            // EosCore.createPckasa and then add further documents.
            String xx = EosCore.createPckasa(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }  
    
    /** Vytvara novy PCKasa populovany XML datami. Zaroven hned vytvara aj
        dodaci list na zaklade pckasa dokladu. Vrati XX vytvoreneho PCKASA
        a XX vytvoreneho dodacieho listu. Ak sa dodaci list nepodarilo
        vytvorit, vrati aj chybu ktora sa pri tom vyskytla. */
    @POST
    @Path("create.pckasa.doc")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultPckasaDoc createPckasaDoc(@QueryParam("client") String client,
                                           @QueryParam("pswd") String pswd,
                                           InputStream xml) throws WebApplicationException {
        // Two nested try blocks keep the connection release in the outer finally. The inner catch
        // handles failures of the connection, client check or PCKASA creation by clearing the body
        // stream and throwing a REST error.
        SqlConnection connection = null;        
        try {
            try {
                connection = getConnection();
                clientEos(client, pswd, connection);
                String xx = EosCore.createPckasa(connection, xml);
                ResultPckasaDoc res = new ResultPckasaDoc(xx);
                // A failure while creating the delivery note is caught here and does not fail the
                // request. The PCKASA record already exists, so its XX is still returned, and the
                // error is carried in res.error.
                try {
                    res.dlxx = CreateDl.createDlFromPckasa(connection, xx);
                } catch (Throwable e) {
                    // The cause is wrapped with the PCKASA XX in the message, so the logged error
                    // and res.error both name the affected document. For example, a failure for XX
                    // "P1" logs a message ending in "PCKASA doklad P1".
                    Exception ee = new Exception ("Došlo k chybe pri vytváraní dodacieho listu pre PCKASA doklad "+xx, e);
                    App.logError(ee);
                    res.error = Utils.exceptionInfo(ee);
                }
                // The response is returned whether or not the delivery note was created. In the
                // failure case dlxx was not assigned by this method and error holds the exception
                // details.
                return res;
            } catch (Throwable e) {
                clearAndCloseInputStreamSafe(xml);
                throw restException(e, connection);
            }
        } finally {
            closeConnenction(connection);
        } 
    }    

    /** Vytvara novy PCKasa populovany XML datami. Zaroven hned vytvara aj
        dodaci list a k nemu fakturu podla parametrov store a xp. Ak uz
        dodaci list ma fakturu, vrati sa ta existujuca. Vzdy vrati XX
        vytvoreneho PCKASA. Ak sa dodaci list alebo faktura nepodarili
        vytvorit, vrati aj chybu ktora sa pri tom vyskytla. */
    @POST
    @Path("create.pckasa.fa")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultPckasaFa createPckasaFa(@QueryParam("client") String client,
                                         @QueryParam("pswd") String pswd,
                                         @QueryParam("store") String store,
                                         @QueryParam("xp") String xp,
                                         InputStream xml) throws WebApplicationException {
        // Runs three steps in order: create the PCKASA record, create a delivery note from it,
        // then find or create an invoice for that note. Only a failure in the first step fails the
        // request; failures in the later steps are logged and reported in res.error.
        SqlConnection connection = null;        
        try {
            try {
                connection = getConnection();
                clientEos(client, pswd, connection);
                // store and xp are checked before createPckasa runs, so a request that lacks
                // either one fails without creating any record.
                stringNotNull("store", store);
                stringNotNull("xp", xp);
                String xx = EosCore.createPckasa(connection, xml);
                ResultPckasaFa res = new ResultPckasaFa(xx);
                try {
                    res.dlxx = CreateDl.createDlFromPckasa(connection, xx);
                    // A null XX from createDlFromPckasa is turned into an exception so that it is
                    // logged and reported in res.error like any other delivery-note failure.
                    if (res.dlxx == null)
                        throw new Exception ("Doklad je buď zmazaný alebo typ dokladu nie je výdaj");
                } catch (Throwable e) {
                    Exception ee = new Exception ("Došlo k chybe pri vytváraní dodacieho listu pre PCKASA doklad "+xx, e);
                    App.logError(ee);
                    res.error = Utils.exceptionInfo(ee);
                }
                // The invoice step runs only when a delivery-note XX was obtained.
                if (res.dlxx != null) {
                    try {
                        // checkDlDandoklad may fill faxx and faktura from an invoice already
                        // linked to the delivery note; it leaves faxx null when no invoice is
                        // linked.
                        checkDlDandoklad(connection, res);
                        // A new invoice is created only when no existing one was found. This way a
                        // delivery note that already has an invoice does not get a second one, and
                        // the existing invoice is returned instead.
                        if (res.faxx == null) {
                            Fav fav = EosCore.createFavFromPckasa(connection, store, xp, xx, res.dlxx);
                            res.faxx = fav.xx;
                            res.faktura = fav.faktura;
                        }
                    } catch (Throwable e) {
                        // A failure while checking or creating the invoice replaces res.error. The
                        // PCKASA XX and the delivery-note XX stay in the result.
                        Exception ee = new Exception ("Došlo k chybe pri vytváraní faktúry pre PCKASA doklad "+xx, e);
                        App.logError(ee);
                        res.error = Utils.exceptionInfo(ee);
                    }
                }
                return res;
            } catch (Throwable e) {
                // Reached only when the connection, client check, parameter checks or PCKASA
                // creation fail, because the later steps catch their own errors.
                clearAndCloseInputStreamSafe(xml);
                throw restException(e, connection);
            }
        } finally {
            closeConnenction(connection);
        } 
    }   

    /** Ak dodaci list uz ma fakturu, doplni do vysledku jej XX a cislo. */
    private void checkDlDandoklad(SqlConnection connection, ResultPckasaFa res) throws Exception {
        // Reads the payment type and linked document XX of the delivery note from skladh by its
        // XX; at most the first row is used.
        PreparedStatement st = connection.prepareStatement("SELECT ddtyp,ddxx FROM skladh WHERE xx=?");
        st.setString(1, res.dlxx);
        ResultSet rs = st.executeQuery();
        // A delivery note that is missing from skladh is an error, which the caller records in
        // res.error.
        if (!rs.next())
            throw new Exception ("Dodací list "+res.dlxx+" neexistuje");
        String ddtyp = rs.getString(1);
        String ddxx = rs.getString(2);
        // The first statement is closed before the second query reuses the st variable.
        connection.closeSafe(st); 
        // No linked document means no invoice yet. The method returns with faxx left null, and the
        // caller then creates one.
        if (ddxx == null)
            return;
        // A linked document is accepted as an invoice only when ddtyp is exactly "A". Any other
        // value, including null, throws.
        if (!"A".equals(ddtyp))
            throw new Exception ("Dodací list bol uhradený inak ako faktúrou");
        // faxx is set before the FAV row is checked, so if the next lookup throws, res.faxx
        // already holds the linked XX.
        res.faxx = ddxx;
        st = connection.prepareStatement("SELECT uo,df,faktc FROM FAV WHERE xx=?");
        st.setString(1, ddxx);
        rs = st.executeQuery();
        if (!rs.next())
            throw new Exception ("Dodací list "+res.dlxx+" odkazuje na neexistujúcu faktúru");
        String uo = rs.getString(1);
        String df = rs.getString(2);
        String faktc = rs.getString(3);
        connection.closeSafe(st); 
        // The invoice number is the three FAV columns joined by slashes. For example, uo "01", df
        // "FA" and faktc "123" give "01/FA/123"; a null column appears as the text "null".
        res.faktura = uo+"/"+df+"/"+faktc;
    }
    
    /** Vytvara novy PCKasa log populovany XML datami. Vrati Xx vytvoreneho zaznamu. */
    @POST
    @Path("create.pckasalog")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createPckasaLog(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                    InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);            
            // Creates a PCKASA log record from the posted XML and returns its XX, with the same
            // error handling as the other XML endpoints.
            String xx = EosCore.createPckasaLog(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }

    /** Vytvara novy PCKasa z terminalu populovany XML datami. Vrati Xx vytvoreneho zaznamu. */    
    @POST
    @Path("create.pckasaterminal")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createPckasaTerminal(@QueryParam("client") String client,
                                         @QueryParam("pswd") String pswd,
                                         InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);            
            // Creates a PCKASA record from a terminal's posted XML and returns the XX produced by
            // EosCore.createPckasaTerminal.
            String xx = EosCore.createPckasaTerminal(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }

    /** Vytvara zaznam o chybe pckasa. Vrati sa Sucess alebo chyba. */    
    @GET
    @Path("create.pckasaerror")
    @Produces(MediaType.APPLICATION_XML)
    public Success createPckasaError(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                     @QueryParam("text") String text, @QueryParam("time") String time)
                                     throws WebApplicationException {        
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // Both text and time are required. time is parsed as a date-time and rejected by
            // parseDateTimeNotNull if it is missing or cannot be parsed.
            stringNotNull("text", text);            
            Date t = parseDateTimeNotNull("time", time);
            EosCore.createPckasaError(connection, text, t);
            // Success is signalled by the shared Success.SUCESS constant, not by a new object.
            return Success.SUCESS;
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }        
    }
    
    /** Vykona kontrolu podla zadaneho ciaroveho kodu. */
    @GET
    @Path("checkRetpck")
    @Produces(MediaType.APPLICATION_XML)
    public ResultCheckRetpck checkRetpck(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                         @QueryParam("barcode") String barcode) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            stringNotNull("barcode", barcode);                    
            // The barcode is required, and the check result built by EosCore.checkRetpck is
            // returned as it is.
            return EosCore.checkRetpck(connection, barcode);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }         
    }

    @POST
    @Path("create.tovar")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createTovar(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);                        
            // Creates a goods record from the posted XML and returns the XX given by
            // EosCore.createTovar.
            String xx = EosCore.createTovar(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    /** Import stavov majetku z XML dat. Vrati XX vysledku importu. */
    @POST
    @Path("import.majetok.stavy")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createMajetokStavy(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                       InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // The XX returned here identifies the import result produced by importMajetokStavy,
            // not a single asset record.
            String xx = EosCore.importMajetokStavy(connection, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    /** Vykona kontrolu ceny zadaneho tovaru. */
    @GET
    @Path("priceChecker")
    @Produces(MediaType.APPLICATION_XML)
    public List<PriceCheckerItem> priceChecker(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                               @QueryParam("barcode") String barcode,
                                               @QueryParam("censkup") String censkup,
                                               @QueryParam("predajna_typ") String predajnaTyp,
                                               @QueryParam("predajna_kod") String predajnaKod) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            // barcode and censkup are required. predajna_typ and predajna_kod are optional and may
            // reach loadPriceCheckerItems as null.
            stringNotNull("barcode", barcode);
            stringNotNull("censkup", censkup);
            // The request URI is passed along with the lookup values, so the items are built with
            // respect to the address that this request came in on.
            return EosCore.loadPriceCheckerItems(connection, getRequestURI(), barcode, censkup, predajnaTyp, predajnaKod);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
        
    /** Vrati URL obrazku tovaru podla kodu, alebo "NONE" ak obrazok nie je. */
    @GET
    @Path("getItemPictureUrl")
    @Produces(MediaType.APPLICATION_XML)
    public ResultUrl getItemPictureUrl (@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                        @QueryParam("code") String code) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            try {
                connection = getConnection();
                clientEos(client, pswd, connection);
                stringNotNull("code", code);                
                // The URL is built from the request URI and the code; the opened connection is
                // used only for the client check.
                String url = EosCore.getItemPictureUrl(getRequestURI(), code);
                ResultUrl resultUrl;
                // A null URL is reported as ResultUrl.NONE, not as an error, so a caller can tell
                // "no picture" apart from a failed request.
                if (url == null)
                    resultUrl = new ResultUrl (ResultUrl.NONE);
                else
                    resultUrl = new ResultUrl (url);
                return resultUrl;
            } catch (Throwable e) {
                // The one-argument restException is used here, so the connection is not passed to
                // the error conversion; it is still released in the outer finally.
                throw restException(e);
            }
        } finally {
            closeConnenction(connection);
        }
    }
    
    /** Vrati URL obrazku karty majetku podla kodu, alebo "NONE" ak obrazok nie je. */
    @GET
    @Path("getImkartaPictureUrl")
    @Produces(MediaType.APPLICATION_XML)
    public ResultUrl getImkartaPictureUrl (@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                           @QueryParam("code") String code) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            try {
                connection = getConnection();
                clientEos(client, pswd, connection);
                stringNotNull("code", code);                
                // Same flow as getItemPictureUrl, but the URL comes from getImkartaPictureUrl for
                // asset cards.
                String url = EosCore.getImkartaPictureUrl(getRequestURI(), code);
                ResultUrl resultUrl;
                if (url == null)
                    resultUrl = new ResultUrl (ResultUrl.NONE);
                else
                    resultUrl = new ResultUrl (url);
                return resultUrl;
            } catch (Throwable e) {
                throw restException(e);
            }
        } finally {
            closeConnenction(connection);
        }
    }    

    @GET
    @Path("create.fav.dls")
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createFavFromDls(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                            @QueryParam("store") String store,
                                            @QueryParam("xp") String xp,
                                            @QueryParam("spuhrady") String spuhrady,   
                                            @QueryParam("limit") String limit,      
                                            @QueryParam("dls") String dls) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            stringNotNull("store", store);
            stringNotNull("xp", xp);
            stringNotNull("spuhrady", spuhrady);
            // limit is optional and parsed as a BigDecimal. It stays null when absent and is
            // passed to createFavFromDls either way.
            BigDecimal l = parseDecimalCanNull("limit", limit);
            stringNotNull("dls", dls);
            // dls is required and is split on commas by strTokenizeOrNull. For example, "D1,D2" is
            // meant to give the delivery-note list D1, D2 for one invoice.
            String[] d = Utils.strTokenizeOrNull(dls, ',');
            // The invoice is created from the listed delivery notes using store, xp, spuhrady and
            // the optional limit; only its XX is returned.
            Fav fav = EosCore.createFavFromDls(connection, store, xp, spuhrady, l, d);
            return new ResultXx(fav.xx);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }        
    }    
    
    @GET
    @Path("print.fav")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response printFav(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                             @QueryParam("id") String id
           ) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();            
            clientEos(client, pswd, connection);
            stringNotNull("id", id);
            // The id is used directly as the FAV XX to build the report, which is sent in jrprint
            // form.
            TngReportBase rpt = PrintFav.createReport(connection, id);
            // The download file name is derived from the id. For example, id "F1" gives
            // "fav_F1.jrprint".
            return sendReportJrprint(rpt, "fav_"+id+".jrprint");
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    @GET
    @Path("print.fav.voucherxx")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response printFavVoucherXx(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                      @QueryParam("id") String id
           ) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();            
            clientEos(client, pswd, connection);
            stringNotNull("id", id);
            // Here the id is a voucher XX. It is first resolved to the FAV XX, and the report is
            // built for that invoice.
            String favxx = EosCore.findFavXxByVoucherXx(connection, id);
            TngReportBase rpt = PrintFav.createReport(connection, favxx);
            // The file name still uses the voucher id from the request, not the resolved FAV XX.
            return sendReportJrprint(rpt, "fav_"+id+".jrprint");
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    @GET
    @Path("pdf.fav")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response pdfFav(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                           @QueryParam("id") String id
           ) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();            
            clientEos(client, pswd, connection);
            stringNotNull("id", id);
            TngReportBase rpt = PrintFav.createReport(connection, id);
            // Same report as print.fav, but rendered as PDF. For example, id "F1" gives the file
            // "fav_F1.pdf".
            return sendReportPdf(rpt, "fav_"+id+".pdf");
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }
    
    @GET
    @Path("pdf.fav.voucherxx")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response pdfFavVoucherXx(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                    @QueryParam("id") String id
           ) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();            
            clientEos(client, pswd, connection);
            stringNotNull("id", id);
            // The voucher XX is resolved to the FAV XX as in print.fav.voucherxx, and the report
            // is then sent as PDF under the voucher-based file name.
            String favxx = EosCore.findFavXxByVoucherXx(connection, id);
            TngReportBase rpt = PrintFav.createReport(connection, favxx);
            return sendReportPdf(rpt, "fav_"+id+".pdf");
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }    
    
    @GET
    @Path("load.favstorno.ppg")
    @Produces(MediaType.APPLICATION_XML)
    public ResultPpgFavLoad loadFavStornoPpg(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                             @QueryParam("id") String id,
                                             @QueryParam("idisxx") String idisxx) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            stringNotNull("id", id);
            // idisxx is required and must parse as a boolean. It tells loadStornoFav whether the
            // id should be taken as an XX.
            boolean asxx = parseBooleanNotNull("idisxx", idisxx);
            return EosPpg.loadStornoFav(connection, id, asxx);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }        
    }    
    
    @POST
    @Path("create.favstorno.ppg")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public ResultXx createFavStornoPpg(@QueryParam("client") String client, @QueryParam("pswd") String pswd,
                                       @QueryParam("store") String store,
                                       @QueryParam("xp") String xp,
                                       @QueryParam("faxx") String faxx,
                                       @QueryParam("dlxx") String dlxx,
                                       InputStream xml) throws WebApplicationException {
        SqlConnection connection = null;        
        try {
            connection = getConnection();
            clientEos(client, pswd, connection);
            stringNotNull("store", store);
            stringNotNull("xp", xp);
            stringNotNull("faxx", faxx);
            stringNotNull("dlxx", dlxx);
            // All four parameters are required. The cancelling delivery note and invoice are
            // created by EosPpg from the posted XML and the given invoice and delivery-note XX,
            // and the single XX it returns is sent back.
            String xx = EosPpg.createStornoDlAndFa(connection, store, xp, faxx, dlxx, xml);
            return new ResultXx(xx);
        } catch (Throwable e) {
            clearAndCloseInputStreamSafe(xml);
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
        }
    }    
}

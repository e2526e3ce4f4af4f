/*
 * Base class for JAX-RS resources. It holds the injected request context, opens a pooled
 * connection and records when the request began, and authenticates the client. Typed parameter
 * parsers throw messages that name the parameter. Results go out through StreamingOutput lambdas
 * that run after the resource method has returned; they close the connection and stream
 * themselves. Errors become plain-text 500 responses and are logged with a request description
 * that masks the password; requests slower than 8 seconds are logged as warnings.
 */
package tangram.services;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import tangram.services.report.TngReportBase;

/**
 Ancestor of REST.
 */
public class Rest {

    /** Current client. */
    protected Client client;

    /** Start processing in milliseconds. */
    private long startTime;

    /**
     * Filled by the JAX-RS runtime; getRequest and getQuerySinglevaluedParameters read the request
     * URI from it.
     */
    @Context
    private UriInfo uriInfo;

    @Context
    private HttpServletRequest request;

    /**
     Creates connection.

     @return Connection.
     @throws Exception On error.
     */
    protected SqlConnection getConnection() throws Exception {
        // Start of the timing that closeConnenction checks against its 8-second limit.
        startTime = System.currentTimeMillis();
        return App.getConnectionPool().getConnection();
    }

    /**
     Adds client with EOS schema functions.

     @param login Login.
     @param pswd Password.
     @param connection Connection for logging.
     @throws Exception On error.
     */
    protected void clientEos(String login, String pswd, SqlConnection connection) throws Exception {
        // The client set here is also where restException records the error text.
        client = App.getAccess().get(login, pswd, connection, getIp());
        connection.setClient(client.login);
    }

    /**
     Adds client with FOOD schema functions.

     @param login Login.
     @param pswd Password.
     @param connection Connection for logging.
     @throws Exception On error.
     */
    protected void clientFood(String login, String pswd, SqlConnection connection) throws Exception {
        // Authentication runs on the default schema before the switch to FOOD.
        clientEos(login, pswd, connection);
        setSchemaFood(connection);
    }

    /**
     Sets EOS connection to FOOD schema.

     @param connection Connection.
     @throws Exception On error.
     */
    protected void setSchemaFood(SqlConnection connection) throws Exception {
        String schema = App.getConfig().getSchemaFood();
        // An empty FOOD schema setting, or one equal to the current schema, leaves the connection
        // as it is.
        if (!Utils.isEmpty(schema) && !schema.equals(connection.getSchema())) {
            connection.setSchema(schema);
        }
    }

    /**
     Releases connection and performs other necessary operations.

     @param connection Connection.
     */
    protected void closeConnenction(SqlConnection connection) {
        if (connection != null) {
            connection.closeConnectionSafe();
        }
        // startTime stays 0 when getConnection was never called on this instance, and then no
        // timing is logged.
        if (startTime != 0L) {
            long duration = System.currentTimeMillis() - startTime;
            if (duration > 8000L) {
                App.logWarning("Spracovanie požiadavky trvalo " + duration + "ms"
                        + ": " + getRequest());
            }
        }
    }

    private String getRequest() {
        // Returns "?" when no request context was injected, so logging still works.
        if (uriInfo == null) {
            return "?";
        }
        String url = uriInfo.getRequestUri().toString();
        String method = request == null ? "METHOD?" : request.getMethod();
        // For "GET .../x?login=a&pswd=abc&y=1" the description reads "GET
        // .../x?login=a&pswd=***&y=1 from localhost".
        return method + " " + hidePswd(url) + " from " + getIp();
    }

    protected URI getRequestURI() {
        return uriInfo.getRequestUri();
    }

    private String hidePswd(String request) {
        // nahradí hodnotu parametra pswd hviezdičkami
        int index = request.indexOf("pswd=");
        if (index < 0) {
            return request;
        }
        // Moves past the five characters of "pswd=". Everything up to the next '&' is replaced by
        // "***", and the rest of the query is kept.
        index += 5;  // na prvé heslové písmeno
        String result = request.substring(0, index) + "***";
        int end = request.indexOf('&', index);
        // Without a later '&', the password runs to the end of the string and nothing follows the
        // mask.
        if (end > 0) {
            result += request.substring(end);
        }
        return result;
    }

    protected String getIp() {
        return getIp(request);
    }

    public static String getIp(HttpServletRequest request) {
        if (request == null) {
            // Placeholder text for logs when no request object is available.
            return "r.r.r.r";
        }

        // IP adresu klienta môže vložiť proxy server
        String h = request.getHeader("X-Forwarded-For");
        // A proxy header wins over the socket address and is returned as it is, which may be a
        // comma-separated chain of addresses.
        if (!Utils.isEmpty(h)) {
            return h;
        }

        String ip = request.getRemoteAddr();
        // localhost (IPv6)
        if ("0:0:0:0:0:0:0:1".equals(ip)) {
            // The IPv6 loopback is shown as "localhost" to keep logs short.
            return "localhost";
        }
        if (Utils.isEmpty(ip)) {
            // Placeholder text when the container gives no remote address.
            ip = "x.x.x.x";
        }
        return ip;
    }

    public WebApplicationException restException(Throwable e) {
        return restException(e, null);
    }

    /**
     * ExceptionWarning goes to the log as a warning with its message only. Other errors are
     * wrapped with the request description; when a connection is given, its extendException adds
     * its own context. Either way the client gets status 500 with Utils.exceptionInfo(e) as the
     * text body.
     */
    protected WebApplicationException restException(Throwable e, SqlConnection connection) {
        String request = "Nie je možné vykonať požiadavku " + getRequest();
        if (e instanceof ExceptionWarning) {
            App.logWarning(request + "\n" + e.getMessage());
        } else {
            Exception ex = connection != null ? connection.extendException(request, e) : new Exception(request, e);
            App.logError(ex);
        }
        String info = Utils.exceptionInfo(e);
        // client is null when the error happens before clientEos succeeded.
        if (client != null) {
            client.setError(info);
        }
        Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                type("text/plain; charset=UTF-8").
                entity(info).
                build();
        return new WebApplicationException(response);
    }

    /**
     * SimpleDateFormat keeps state while parsing and formatting, so these shared instances are
     * used only inside synchronized blocks on the instance.
     */
    private static final SimpleDateFormat FMT_DATE_ONLY = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat FMT_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected static Date parseDateOnly(String value) throws Exception {
        return parseFmtDateCanNull(null, value, FMT_DATE_ONLY);
    }

    protected static String formatDateOnly(Date date) {
        if (date == null) {
            return null;
        }
        synchronized (FMT_DATE_ONLY) {
            return FMT_DATE_ONLY.format(date);
        }
    }

    protected static Date parseDateTime(String value) throws Exception {
        return parseFmtDateCanNull(null, value, FMT_DATE_TIME);
    }

    protected static String formatDateTime(Date date) {
        if (date == null) {
            return null;
        }
        synchronized (FMT_DATE_TIME) {
            return FMT_DATE_TIME.format(date);
        }
    }

    /**
     * Utils.isEmpty decides what counts as missing, so null and any value it calls empty are
     * rejected with the parameter name.
     */
    protected void stringNotNull(String name, String value) throws Exception {
        if (Utils.isEmpty(value)) {
            throw new Exception("Value for '" + name + "' is empty");
        }
    }

    protected int parseIntNotNull(String name, String value) throws Exception {
        stringNotNull(name, value);
        // The value is known to be non-empty here, so the default 0 is never returned.
        return parseIntCanNull(name, value, 0);
    }

    protected int parseIntCanNull(String name, String value, int defValue) throws Exception {
        if (Utils.isEmpty(value)) {
            return defValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            // The parse error is replaced by a message that quotes the value and the parameter
            // name.
            throw new Exception("Value '" + value + "' for '" + name + "' is not integer number");
        }
    }

    protected long parseLongNotNull(String name, String value) throws Exception {
        stringNotNull(name, value);
        return parseLongCanNull(name, value, 0L);
    }

    protected long parseLongCanNull(String name, String value, long defValue) throws Exception {
        if (Utils.isEmpty(value)) {
            return defValue;
        }
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            throw new Exception("Value '" + value + "' for '" + name + "' is not long number");
        }
    }

    protected boolean parseBooleanNotNull(String name, String value) throws Exception {
        stringNotNull(name, value);
        return parseBooleanCanNull(name, value, false);
    }

    /**
     * Only the exact lowercase words are accepted: "true" gives true, while "True" or "1" throws.
     */
    protected static boolean parseBooleanCanNull(String name, String value, boolean defValue) throws Exception {
        if (Utils.isEmpty(value)) {
            return defValue;
        }
        if ("true" .equals(value)) {
            return true;
        }
        if ("false" .equals(value)) {
            return false;
        }
        throw new Exception("Value '" + value + "' for '" + name + "' is not boolean, allowed is 'true' or 'false'");
    }

    protected BigDecimal parseDecimalNotNull(String name, String value) throws Exception {
        stringNotNull(name, value);
        return parseDecimalCanNull(name, value);
    }

    protected static BigDecimal parseDecimalCanNull(String name, String value) throws Exception {
        if (Utils.isEmpty(value)) {
            return null;
        }
        try {
            // BigDecimal accepts forms such as "1.5" or "1E3"; "1,5" throws.
            return new BigDecimal(value);
        } catch (Exception e) {
            throw new Exception("Value '" + value + "' for '" + name + "' is not decimal number");
        }
    }

    /**
     * An empty value gives 0 minutes. Otherwise Utils.strToMinutes converts the value, and a
     * negative result is reported as not in HH:MM form.
     */
    protected int parseMinutesCanNull(String name, String value) throws Exception {
        if (Utils.isEmpty(value)) {
            return 0;
        }
        int minutes = Utils.strToMinutes(value);
        if (minutes < 0) {
            throw new Exception("Value '" + value + "' for '" + name + "' is not time in format HH:MM");
        }
        return minutes;
    }

    protected Date parseDateOnlyNotNull(String name, String value) throws Exception {
        stringNotNull(name, value);
        return parseDateOnlyCanNull(name, value);
    }

    protected static Date parseDateOnlyCanNull(String name, String value) throws Exception {
        return parseFmtDateCanNull(name, value, FMT_DATE_ONLY);
    }

    protected Date parseDateTimeNotNull(String name, String value) throws Exception {
        stringNotNull(name, value);
        return parseDateTimeCanNull(name, value);
    }

    protected static Date parseDateTimeCanNull(String name, String value) throws Exception {
        return parseFmtDateCanNull(name, value, FMT_DATE_TIME);
    }

    private static Date parseFmtDateCanNull(String name, String value, SimpleDateFormat fmt) throws Exception {
        if (Utils.isEmpty(value)) {
            return null;
        }
        synchronized (fmt) {
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            fmt.setLenient(false);
            try {
                return fmt.parse(value);
            } catch (Exception e) {
                // parseDateOnly and parseDateTime pass a null name, so their message leaves out
                // the parameter name.
                if (name == null) {
                    throw new Exception("Value '" + value + "' is not date in format " + fmt.toPattern());
                }
                throw new Exception("Value '" + value + "' for '" + name + "' is not date in format " + fmt.toPattern());
            }
        }
    }

    /**
     Converts URI parameters (multi value) to map (single value).

     @return Scalar parameters.
     */
    protected Map<String, Object> getQuerySinglevaluedParameters() {
        MultivaluedMap<String, String> multivalueParams = uriInfo.getQueryParameters();
        Map<String, Object> singleParams = new HashMap<>(multivalueParams.size());
        for (Map.Entry<String, List<String>> e: multivalueParams.entrySet()) {
            // The password parameter is dropped in any letter case, so it never reaches the
            // returned map.
            if ("pswd" .equalsIgnoreCase(e.getKey())) {
                continue;
            }
            List<String> values = e.getValue();
            // Only the first value of a repeated parameter is kept: "?a=1&a=2" gives a=1.
            singleParams.put(e.getKey(), values.get(0));
        }
        return singleParams;
    }

    /**
     Creates XML object for returning data.

     @param connection Connection, will be closed.
     @param st ResultSet's PreparedStatement, will be closed.
     @return StreamingOutput object for HTTP response.
     */
    protected StreamingOutput createStreamingOutputXml(SqlConnection connection, PreparedStatement st) {
        // The lambda runs when the runtime writes the body, after the resource method has
        // returned. The connection and statement therefore stay open until then and are closed in
        // exportXmlAndClose.
        return (OutputStream stream) -> exportXmlAndClose(stream, connection, st);
    }

    private void exportXmlAndClose(OutputStream stream, SqlConnection connection, PreparedStatement st) throws WebApplicationException {
        try {
            // The statement must already have been executed, because its current result set is
            // read here.
            XmlResultExport.export(stream, st.getResultSet());
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            // The finally block runs on success and on error, so the connection is released, slow
            // requests are logged, and the response stream is closed every time.
            closeConnenction(connection);
            Utils.closeSafe(stream);
        }
    }

    /**
     Creates JSON object for returning data.

     @param connection Connection, will be closed.
     @param st ResultSet's PreparedStatement, will be closed.
     @param needStructure True for loading JSON and parsing with empty structure (NULL strings).
     @return StreamingOutput object for HTTP response.
     */
    protected StreamingOutput createStreamingOutputJson(SqlConnection connection, PreparedStatement st, boolean needStructure) {
        // Same life cycle as createStreamingOutputXml; needStructure is handed through to
        // JsonResultExport unchanged.
        return (OutputStream stream) -> exportJsonAndClose(stream, connection, st, needStructure);
    }

    private void exportJsonAndClose(OutputStream stream, SqlConnection connection, PreparedStatement st, boolean needStructure) throws WebApplicationException {
        try {
            JsonResultExport.export(stream, st.getResultSet(), needStructure);
        } catch (Throwable e) {
            throw restException(e, connection);
        } finally {
            closeConnenction(connection);
            Utils.closeSafe(stream);
        }
    }

    /**
     Returns data HTTP response.

     @param streamingOutput Streaming object returning data.
     @return HTTP response.
     */
    protected Response createResponseStreaming(StreamingOutput streamingOutput) {
        Response.ResponseBuilder responseBuilder = Response.ok();
        responseBuilder.entity(streamingOutput);
        return responseBuilder.build();
    }

    /**
     Returns streaming file with few information in header.

     @param file File streaming.
     @param infoName File name information.
     @return HTTP response.
     @throws Exception On error.
     */
    public Response sendFile(File file, String infoName) throws Exception {
        // Length and modification time are read when the response is built, before any bytes are
        // streamed.
        Path filePath = file.toPath();
        long fileLength = file.length();
        Date fileModified = new Date(file.lastModified());

        // The configured value times 1000 is later slept in milliseconds: a setting of 2 gives a
        // 2000 ms pause.
        long pauseAfterMB = App.getConfig().getSlowDownload() * 1000L;

        StreamingOutput streamingOutput = (OutputStream stream) -> {
            InputStream is = Files.newInputStream(filePath);
            // Throttling applies only when a pause is set and the file is larger than 5 MiB
            // (5,242,880 bytes); smaller files are copied at full speed.
            if (pauseAfterMB > 0 && fileLength > 5L * 1024 * 1024) {
                copySlowStreamAndClose(is, stream, pauseAfterMB);
            } else {
                copySpeedStreamAndClose(is, stream);
            }
        };

        Response.ResponseBuilder responseBuilder = Response.ok();
        responseBuilder.entity(streamingOutput);
        // File-Bytes: [ file length in bytes ]
        responseBuilder.header("File-Bytes", Long.toString(fileLength));
        // File-Modified: [ file last modified (YYYY-MM-DD HH:MI:SS), web server time zone ]
        responseBuilder.header("File-Modified", formatDateTime(fileModified));
        // Content-Disposition: attachment; filename="..."
        responseBuilder.header("Content-Disposition", "attachment; filename=\"" + infoName + "\"");
        // Headers are fixed here; the file is opened and read only when the runtime calls the
        // lambda.
        return responseBuilder.build();
    }

    /**
     Copies input stream to output stream without pauses.

     @param is Input stream.
     @param os Output stream.
     @throws WebApplicationException On error.
     */
    public void copySpeedStreamAndClose(InputStream is, OutputStream os) throws WebApplicationException {
        try {
            // Copies in 1 KiB reads until read returns -1, then flushes before leaving the loop.
            byte[] buf = new byte[1024];
            while (true) {
                int n = is.read(buf);
                if (n < 0) {
                    os.flush();
                    break;
                }
                os.write(buf, 0, n);
            }
        } catch (Throwable e) {
            // No connection is passed, so the error is wrapped with the request description only.
            throw restException(e);
        } finally {
            // Both streams are closed, including the response stream given by the runtime.
            Utils.closeSafe(is);
            Utils.closeSafe(os);
        }
    }

    /**
     Copies input stream to output stream slowly: pauses after about each megabyte.

     @param is Input stream.
     @param os Output stream.
     @param pauseAfterMB Pause in milliseconds after each megabyte.
     @throws WebApplicationException On error.
     */
    public void copySlowStreamAndClose(InputStream is, OutputStream os, long pauseAfterMB) throws WebApplicationException {
        try {
            // Counts write calls, each of at most 1 KiB. A pause happens when the count passes
            // 1024, that is after 1025 writes, and the count then starts again. Short reads carry
            // fewer bytes, so the amount sent between pauses can be below 1 MiB.
            int blocks = 0;
            byte[] buf = new byte[1024];
            while (true) {
                int n = is.read(buf);
                if (n < 0) {
                    os.flush();
                    break;
                }
                os.write(buf, 0, n);

                ++blocks;
                if (blocks > 1024) {
                    blocks = 0;
                    Thread.sleep(pauseAfterMB);
                }
            }
        } catch (Throwable e) {
            throw restException(e);
        } finally {
            Utils.closeSafe(is);
            Utils.closeSafe(os);
        }
    }

    /**
     Returns printable *.jrprint report.

     @param rpt Report, will be closed.
     @param infoName File name information.
     @return HTTP response.
     @throws Exception On error.
     */
    public Response sendReportJrprint(TngReportBase rpt, String infoName) throws Exception {
        StreamingOutput streamingOutput = (OutputStream stream) -> {
            try {
                // The report is rendered straight into the response stream while the body is being
                // written.
                rpt.exportToJrprint(stream);
            } catch (Throwable e) {
                throw restException(e);
            } finally {
                Utils.closeSafe(stream);
                // The report is closed after the stream, whether rendering succeeded or not.
                rpt.close();
            }
        };

        Response.ResponseBuilder responseBuilder = Response.ok();
        responseBuilder.entity(streamingOutput);
        responseBuilder.header("Content-Disposition", "attachment; filename=\"" + infoName + "\"");
        return responseBuilder.build();
    }

    /**
     Returns PDF report.

     @param rpt Report, will be closed.
     @param infoName File name information.
     @return HTTP response.
     @throws Exception On error.
     */
    public Response sendReportPdf(TngReportBase rpt, String infoName) throws Exception {
        // Same life cycle as sendReportJrprint, but renders PDF.
        StreamingOutput streamingOutput = (OutputStream stream) -> {
            try {
                rpt.exportToPdf(stream);
            } catch (Throwable e) {
                throw restException(e);
            } finally {
                Utils.closeSafe(stream);
                rpt.close();
            }
        };

        Response.ResponseBuilder responseBuilder = Response.ok();
        responseBuilder.entity(streamingOutput);
        responseBuilder.header("Content-Disposition", "attachment; filename=\"" + infoName + "\"");
        return responseBuilder.build();
    }

    /**
     Clears input stream from waiting data and closes it.

     @param is Input stream.
     */
    public void clearAndCloseInputStreamSafe(InputStream is) {
        // Reads and discards everything up to end of stream. Read errors are ignored, and the
        // stream is closed in the finally block either way.
        try {
            byte[] buf = new byte[1024];
            while (true) {
                int n = is.read(buf);
                if (n < 0) {
                    break;
                }
            }
        } catch (Throwable ig) {
        } finally {
            Utils.closeSafe(is);
        }
    }

}

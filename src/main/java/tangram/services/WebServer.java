/*
 * Runs an embedded Jetty server that serves static web files, two document folders under the
 * configured files path and a Jersey REST servlet, over optional HTTP and HTTPS connectors.
 * start() first stops any previous instance, then has createServer() build a fresh Server with its
 * connectors, a lifecycle listener that reports state changes to App, an error handler and a
 * HandlerCollection of contexts. The server and statistics handler fields are replaced together on
 * start and cleared together on stop. getInfo() and getStatus() read them under the same lock to
 * report state, request statistics and thread pool figures.
 */
package tangram.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import tangram.services.collector.CollectorRest;
import tangram.services.documents.DocumentsRest;
import tangram.services.eos.EosRest;
import tangram.services.files.FilesRest;
import tangram.services.food.FoodRest;
import tangram.services.root.RootRest;
import tangram.services.vending.VendingRest;

public final class WebServer {
    /**
     * Null while no server exists; set by start() and cleared in stop()'s finally block, even when
     * shutdown throws.
     */
    private Server server;
    /**
     * A new handler is created with each server, so its counters start from zero after every
     * start; it is null whenever the server field has been cleared.
     */
    private StatisticsHandler statisticsHandler;
    /**
     * Time of the last successful start. stop() sets it to null only when every shutdown step
     * succeeds, and getInfo() prints it only when it is non-null.
     */
    private Date started = new Date();

    /**
     * Synchronized with stop(), getInfo() and getStatus(), so a restart cannot interleave with
     * another lifecycle call or a status read.
     */
    public synchronized void start() throws Exception {
        // Stopping first lets start() act as a restart and releases the ports before the new
        // connectors bind them.
        stop();
        try {
            server = createServer();
            server.start();
            started = new Date();
        } catch (Throwable e) {
            // e.toString() begins with the exception's class name, so a BindException thrown
            // directly by start() matches and the caller gets the port-in-use message; any other
            // failure gets the general message. The original throwable is kept as the cause in
            // both cases. If server.start() fails, the server field still holds that instance, so
            // the next start() or stop() tears it down.
            String message = e.toString();
            if (message.contains("java.net.BindException")) {
                throw new Exception("Nie je možné spustiť server, HTTP alebo HTTPS port už je použitý", e);
            } else {
                throw new Exception("Nie je možné spustiť server", e);
            }
        }
    }

    /**
     * Does nothing when no server exists. Otherwise it stops the server, waits in join() for the
     * server threads to end, and then destroys the instance.
     */
    public synchronized void stop() throws Exception {
        if (server == null) {
            return;
        }
        try {
            server.stop();
            server.join();
            server.destroy();
            started = null;
        } finally {
            // The fields are cleared even when stop, join or destroy throws, so the next start()
            // builds a new server rather than reusing a half-stopped one; in that case started
            // keeps its old value.
            server = null;
            statisticsHandler = null;
        }
    }

    /**
     * Builds the server without starting it. Connectors are added only for the protocols enabled
     * in configuration.
     */
    private Server createServer() throws Exception {
        Server server = new Server();
        addConnectorHttp(server);
        addConnectorHttps(server);
        // The listener calls App on each lifecycle transition of this server: starting, started,
        // stopping, stopped and failure.
        server.addLifeCycleListener(new ServerStatusListener());
        // Added as a bean, so the error handler is managed together with the server's lifecycle.
        server.addBean(new ErrorLogHandler());

        ResourceHandler handlerWeb = new ResourceHandler();
        // This relative path resolves against the process working directory. Directory listing is
        // off, so a request for a folder does not show its contents.
        handlerWeb.setResourceBase("web/resources");
        handlerWeb.setDirectoriesListed(false);

        // Requests under /res map into web/resources; for example, /res/img/favicon.ico is served
        // from web/resources/img/favicon.ico.
        ContextHandler contextWeb = new ContextHandler("/res");
        contextWeb.setHandler(handlerWeb);


        ResourceHandler handlerFiles = new ResourceHandler();
        // For example, /items/a.pdf is served from documents/ITEMS/a.pdf inside the configured
        // files path.
        File dirItems = new File(App.getConfig().getFilesPath(), "documents/ITEMS");
        handlerFiles.setResourceBase(dirItems.getAbsolutePath());
        handlerFiles.setDirectoriesListed(false);

        ContextHandler contextFiles = new ContextHandler("/items");
        contextFiles.setHandler(handlerFiles);


        ResourceHandler handlerImkarty = new ResourceHandler();
        // Follows the same pattern as /items, mapping /imkarty onto documents/IMKARTY.
        File dirImkarty = new File(App.getConfig().getFilesPath(), "documents/IMKARTY");
        handlerImkarty.setResourceBase(dirImkarty.getAbsolutePath());
        handlerImkarty.setDirectoriesListed(false);

        ContextHandler contextImkarty = new ContextHandler("/imkarty");
        contextImkarty.setHandler(handlerImkarty);


        // All REST resources registered here are served by one Jersey servlet.
        ResourceConfig config = new ResourceConfig();

        // configure REST services
        config.register(RootRest.class);
        config.register(FilesRest.class);
        config.register(EosRest.class);
        config.register(FoodRest.class);
        config.register(VendingRest.class);
        config.register(CollectorRest.class);
        config.register(DocumentsRest.class);

        ServletHolder servlet = new ServletHolder(new ServletContainer(config));
        // Passing server as the parent attaches this context to it. The later
        // server.setHandler(handlers) replaces the server's handler, so requests reach this
        // context only through the collection.
        ServletContextHandler contextRest = new ServletContextHandler(server, "/tangram");
        contextRest.addServlet(servlet, "/*");


        statisticsHandler = new StatisticsHandler();

        // A HandlerCollection calls each handler in order even after one of them has handled the
        // request, so the order matters. The four contexts run first. UnhandledHandler then
        // answers only the requests none of them marked as handled. The statistics handler and the
        // optional request log run after it.
        HandlerCollection handlers = new HandlerCollection();
        handlers.addHandler(contextWeb);
        handlers.addHandler(contextFiles);
        handlers.addHandler(contextImkarty);
        handlers.addHandler(contextRest);
        handlers.addHandler(new UnhandledHandler());
        handlers.addHandler(statisticsHandler);
        addHandlerRequestLog(handlers);

        server.setHandler(handlers);

        return server;
    }

    private void addConnectorHttp(Server server) throws Exception {
        if (!App.getConfig().getHttpEnabled()) {
            return;
        }

        int port = App.getConfig().getHttpPort();

        HttpConfiguration http_config = new HttpConfiguration();
        // Each response uses an output buffer of 32768 bytes.
        http_config.setOutputBufferSize(32768);

        ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(http_config));

        // Connections that stay idle for 60000 ms (60 s) are closed.
        http.setIdleTimeout(60000);
        http.setPort(port);

        server.addConnector(http);
    }

    private void addConnectorHttps(Server server) throws Exception {
        if (!App.getConfig().getHttpsEnabled()) {
            return;
        }

        // The keystore is a file named keystore in the working directory. If it is missing, the
        // exception thrown here makes start() fail with the general start message, with this
        // exception as the cause.
        File keystoreFile = new File("keystore");
        if (!keystoreFile.isFile()) {
            throw new Exception("Neexistuje súbor HTTPS certifikátu " + keystoreFile.getAbsolutePath());
        }

        int port = App.getConfig().getHttpsPort();
        // The same decrypted password unlocks both the key store and the key inside it.
        String pswd = App.getConfig().getHttpsPswdDecrypted();

        HttpConfiguration https_config = new HttpConfiguration();
        https_config.setOutputBufferSize(32768);
        // SecureRequestCustomizer marks requests from this connector as secure and exposes the TLS
        // session details to request handling.
        https_config.addCustomizer(new SecureRequestCustomizer());

        SslContextFactory sslContextFactory = new SslContextFactory();
        sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
        sslContextFactory.setKeyStorePassword(pswd);
        sslContextFactory.setKeyManagerPassword(pswd);

        // The SSL factory decrypts the TLS stream and hands it to the next protocol, HTTP/1.1,
        // which the HttpConnectionFactory serves with the same buffer size and idle timeout as the
        // plain HTTP connector.
        ServerConnector https = new ServerConnector(server,
                new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(https_config));

        https.setIdleTimeout(60000);
        https.setPort(port);

        server.addConnector(https);
    }

    /**
     * When logging is enabled, the log handler is appended after every other handler in the
     * collection.
     */
    private void addHandlerRequestLog(HandlerCollection handlers) {
        if (!App.getConfig().getLogEnabled()) {
            return;
        }

        NCSARequestLog requestLog = new NCSARequestLog();

        // Jetty replaces the yyyy_mm_dd part of the name with the date formatted as yyyyMMdd,
        // producing one file per day. Files older than 30 days are deleted, append keeps earlier
        // lines across restarts, and latency adds each request's duration to its line.
        requestLog.setFilename("log/requests_yyyy_mm_dd.log");
        requestLog.setFilenameDateFormat("yyyyMMdd");
        requestLog.setRetainDays(30);
        requestLog.setAppend(true);
        requestLog.setExtended(false);
        requestLog.setLogCookies(false);
        requestLog.setLogLatency(true);

        RequestLogHandler requestLogHandler = new RequestLogHandler();
        requestLogHandler.setRequestLog(requestLog);
        handlers.addHandler(requestLogHandler);
    }

    /**
     * Returns true while a created server is starting or started, and false when none exists or it
     * has stopped or failed.
     */
    public boolean needStop() {
        return server != null
                && server.isRunning();
    }

    /**
     * Without a server, the report holds only the header and the UNCREATED status. A created
     * server always has a statistics handler, so the statistics section follows.
     */
    public synchronized String getInfo() throws Exception {
        StringBuilder info = new StringBuilder();
        info.append("SERVER");

        info.append("\nStatus: ").append(getStatus());

        if (server == null) {
            return info.toString();
        }

        if (started != null) {
            info.append("\nStarted on: ").append(Utils.dateTimeToStr(started));
        }

        addStatisticInfo(info);

        info.append("\n\nTHREAD POOL");
        // Thread counts are shown only for a QueuedThreadPool; other pool types print just their
        // class name.
        info.append("\nType: ").append(server.getThreadPool().getClass().getSimpleName());

        if (server.getThreadPool() instanceof QueuedThreadPool) {
            QueuedThreadPool tp = (QueuedThreadPool) server.getThreadPool();
            info.append("\nMinimum threads: ").append(tp.getMinThreads());
            info.append("\nMaximum threads: ").append(tp.getMaxThreads());
            info.append("\nCurrent threads: ").append(tp.getThreads());
            // The idle timeout is in milliseconds, and integer division gives whole seconds; for
            // example, 60000 becomes 60.
            info.append("\nIdle timeout: ").append(tp.getIdleTimeout() / 1000).append(" seconds");
        }

        return info.toString();
    }

    private void addStatisticInfo(StringBuilder info) {
        if (statisticsHandler == null) {
            return;
        }

        info.append("\n\nSTATISTICS");
        info.append("\nTotal requests: ").append(statisticsHandler.getRequests());
        info.append("\nActive requests: ").append(statisticsHandler.getRequestsActive());
        info.append("\nMax active requests: ").append(statisticsHandler.getRequestsActiveMax());

        info.append("\nTotal requests time: ").append(ms(statisticsHandler.getRequestTimeTotal()));
        info.append("\nMean request time: ").append(ms(statisticsHandler.getRequestTimeMean()));
        info.append("\nMax request time: ").append(ms(statisticsHandler.getRequestTimeMax()));
        info.append("\nRequest time standard deviation: ").append(ms(statisticsHandler.getRequestTimeStdDev()));

        info.append("\n");

        info.append("\nTotal dispatched: ").append(statisticsHandler.getDispatched());
        info.append("\nActive dispatched: ").append(statisticsHandler.getDispatchedActive());
        info.append("\nMax active dispatched: ").append(statisticsHandler.getDispatchedActiveMax());

        info.append("\nTotal dispatched time: ").append(ms(statisticsHandler.getDispatchedTimeTotal()));
        info.append("\nMean dispatched time: ").append(ms(statisticsHandler.getDispatchedTimeMean()));
        info.append("\nMax dispatched time: ").append(ms(statisticsHandler.getDispatchedTimeMax()));
        info.append("\nDispatched time standard deviation: ").append(ms(statisticsHandler.getDispatchedTimeStdDev()));

        info.append("\nTotal requests suspended: ").append(statisticsHandler.getAsyncRequests());
        info.append("\nTotal requests expired: ").append(statisticsHandler.getExpires());
        info.append("\nTotal requests resumed: ").append(statisticsHandler.getAsyncDispatches());

        info.append("\nBytes sent total: ").append(statisticsHandler.getResponsesBytesTotal());
    }

    /**
     * Mean and standard deviation are NaN before any sample, and are printed as ---. Other values
     * are rounded to whole milliseconds; for example, 12.5 becomes "13 ms".
     */
    private String ms(double ms) {
        if (Double.isNaN(ms)) {
            return "---";
        }

        return Math.round(ms) + " ms";
    }

    /**
     * Returns the Jetty lifecycle state string, such as STARTED or FAILED, or UNCREATED when no
     * server exists.
     */
    public synchronized String getStatus() {
        return server == null ? "UNCREATED" : server.getState();
    }


    /**
     * Passes neither the event nor the cause on to App, so the new state has to be read back, for
     * example through getStatus().
     */
    private static class ServerStatusListener extends AbstractLifeCycle.AbstractLifeCycleListener {
        @Override
        public void lifeCycleFailure(LifeCycle event, Throwable cause) {
            App.serverStatusChanged();
        }

        @Override
        public void lifeCycleStarted(LifeCycle event) {
            App.serverStatusChanged();
        }

        @Override
        public void lifeCycleStarting(LifeCycle event) {
            App.serverStatusChanged();
        }

        @Override
        public void lifeCycleStopped(LifeCycle event) {
            App.serverStatusChanged();
        }

        @Override
        public void lifeCycleStopping(LifeCycle event) {
            App.serverStatusChanged();
        }
    }

    /**
     * Logs a warning with the status, client IP, method and full URL, then answers with a short
     * plain-text body.
     */
    private static class ErrorLogHandler extends ErrorPageErrorHandler {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
            StringBuilder text = new StringBuilder();
            text.append("HTTP error ").append(response.getStatus());
            text.append(", klient IP ").append(Rest.getIp(request));
            text.append(", požiadavka ").append(baseRequest.getMethod());
            text.append(" ");
            text.append(baseRequest.getRootURL());
            // When getUri() is null, only the root URL is logged.
            if (baseRequest.getUri() != null) {
                text.append(baseRequest.getUri());
            }
            App.logWarning(text.toString());

            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");

            // The builder is reset so the body carries only the status line, for example "HTTP
            // error 404", and not the IP or URL written to the log.
            text.setLength(0);
            text.append("HTTP error ").append(response.getStatus());
            response.getWriter().append(text);
        }
    }

    /**
     * Runs after the contexts in the collection: it serves the favicon from memory and answers
     * every other unhandled request with 404.
     */
    private static class UnhandledHandler extends AbstractHandler {
        private final long faviconModified;
        private final byte[] faviconData;

        public UnhandledHandler() {
            // Truncating to whole seconds makes the value comparable with a parsed
            // If-Modified-Since header; for example, 1234567 ms becomes 1234000.
            File faviconFile = new File("web/resources/img/favicon.ico");
            // HTTP date headers carry whole seconds only
            faviconModified = faviconFile.lastModified() / 1000L * 1000L;
            faviconData = loadFileDataSafe(faviconFile);
        }

        // ignoruj výnimky, ak súbor chýba alebo nie je dostupný
        private byte[] loadFileDataSafe(File file) {
            // A failure here does not stop createServer(); the handler then answers /favicon.ico
            // with 404 because faviconData is null.
            try (InputStream stream = file.toURI().toURL().openStream()) {
                return IO.readBytes(stream);
            } catch (Throwable e) {
                App.logWarning("Can't load " + file.getAbsolutePath());
                return null;
            }
        }

        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // This check is needed because the collection calls this handler even after an earlier
            // context has answered the request.
            if (response.isCommitted() || baseRequest.isHandled()) {
                return;
            }

            baseRequest.setHandled(true);

            String method = request.getMethod();
            String uri = request.getRequestURI();

            if (faviconData != null && "GET".equals(method) && "/favicon.ico".equals(uri)) {
                // getDateHeader returns -1 when the header is absent, which never equals the
                // truncated time of a loaded file, so such clients get the full icon; only an
                // exact match returns 304 with no body.
                if (request.getDateHeader("If-Modified-Since") == faviconModified) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                } else {
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.setContentType("image/x-icon");
                    response.setDateHeader("Last-Modified", faviconModified);
                    // A max-age of 86400 seconds lets clients and shared caches keep the icon for
                    // one day.
                    response.setHeader("Cache-Control", "max-age=86400,public");
                    response.setContentLength(faviconData.length);
                    response.getOutputStream().write(faviconData);
                }
            } else {
                // Every other request gets 404, including favicon requests when no icon data was
                // loaded.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }
}

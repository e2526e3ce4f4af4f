/*
 * Builds an Oracle data source with connection caching from the application config and hands out
 * SqlConnection objects from it. The first connection after the pool is created, or after any
 * failed attempt, logs the server banner and checks the configured schemas; the initialized flag
 * carries that state between calls. open() rebuilds the pool and tries up to 12 times, 10 seconds
 * apart, while getConnection() tries once; an Oracle login error stops the retries at once.
 */
package tangram.services;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

/**
 Database connections pool.
 */
public final class ConnectionPool {

    private String schemaEos;
    private String schemaFood;
    /**
     * Reset by createPool and by every failed attempt, so the next successful connection repeats
     * the server and schema checks.
     */
    private boolean initialized;
    private String serverVersion = "UNKNOWN";
    private String serverIdentInfo = "UNKNOWN";

    private static final String CACHE_NAME = "CACHE_POOL";

    private OracleDataSource pool;

    /**
     Creates connection pool.

     @throws Exception On error.
     */
    public synchronized void open() throws Exception {
        // Closing first lets open() be called again to rebuild the pool from the current config.
        close();
        createPool();
        SqlConnection connection = null;
        try {
            // 12 attempts with 10-second pauses give the database about 110 seconds to come up;
            // the connection only drives initialization and is closed again.
            connection = connectAndInitialize(12);  // for startup app
        } finally {
            if (connection != null) {
                connection.closeConnectionSafe();
            }
        }
    }

    /**
     Closes connection pool.
     */
    public void close() {
        if (pool == null) {
            return;
        }
        try {
            pool.close();
        } catch (Throwable e) {
            App.logError(e);
        }
        pool = null;
    }

    /**
     Returns connection from pool.

     @return Oracle connection.
     @throws Exception On error.
     */
    public synchronized SqlConnection getConnection() throws Exception {
        // A single attempt, so a request fails at once instead of waiting.
        return connectAndInitialize(1);  // for normal work
    }

    /**
     * Keeps the last exception in a one-element array filled by getConnectionAndInitializeOrError.
     * For checkCount 3 with no database: attempt, log the waiting message, sleep; attempt, log a
     * dot, sleep; attempt, then throw the third error.
     */
    private SqlConnection connectAndInitialize(int checkCount) throws Exception {
        Exception[] error = new Exception[1];
        for (int i = 0; i < checkCount; i++) {
            SqlConnection conn = getConnectionAndInitializeOrError(error);
            if (conn != null) {
                return conn;
            }
            // chyba prihlásenia do Oracle -> ďalšie pokusy nemajú zmysel
            if (SqlConnection.isErrorLogin(error[0].getCause())) {
                // A login refused by Oracle will not succeed on retry, so the error is thrown now.
                break;
            }
            if (i + 1 < checkCount) {
                if (i == 0) {
                    App.logInfo("Čakanie na pripojenie Oracle");
                } else {
                    App.logWaitDot();
                }
                Thread.sleep(10000);  // 10 sekund
            }
        }
        throw error[0];
    }

    /**
     * Returns null after storing the exception in error[0]; a connection opened before
     * initialization failed is closed so it does not stay checked out of the pool.
     */
    private SqlConnection getConnectionAndInitializeOrError(Exception[] error) {
        SqlConnection connection = null;
        try {
            connection = new SqlConnection(pool, schemaEos, serverIdentInfo);
            if (!initialized) {
                initializeConnection(connection);
                initialized = true;
            }
            return connection;
        } catch (Exception e) {
            initialized = false;
            error[0] = e;
            if (connection != null) {
                connection.closeConnectionSafe();
            }
            return null;
        }
    }

    /**
     * The FOOD schema is checked only when its name differs ignoring case, so a shared schema is
     * checked once; each step logs its own errors and does not throw.
     */
    private void initializeConnection(SqlConnection connection) {
        loadServerInfo(connection);
        checkSchema(connection, schemaEos);
        if (! schemaFood.equalsIgnoreCase(schemaEos)) {
            checkSchema(connection, schemaFood);
        }
    }

    private void loadServerInfo(SqlConnection connection) {
        // Reset first, so a failed query leaves UNKNOWN rather than the value from an earlier
        // pool.
        serverVersion = "UNKNOWN";
        PreparedStatement st = null;
        try {
            st = connection.prepareStatement("SELECT banner FROM V$VERSION");
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                String banner = rs.getString(1);
                App.logInfo("Databáza: " + banner);
                serverVersion = banner;
            }
        } catch (Throwable e) {
            App.logError(connection.extendException("Nie je možné zistiť verziu Oracle servera", e));
        } finally {
            connection.closeSafe(st);
        }
    }

    public String getServerVersion() {
        return serverVersion;
    }

    private void checkSchema(SqlConnection connection, String schema) {
        try {
            SchemaInfo schemaInfo = new SchemaInfo();
            String warning = schemaInfo.check(connection, schema, "EKO", AppInfo.VERSION);
            if (warning != null) {
                App.logWarning(warning);
            } else {
                App.logInfo(schemaInfo.getInfo());
            }
        } catch (Throwable e) {
            App.logError(e);
        }
    }

    /**
     * Same check as checkSchema but without an expected version; returns the schema version, or
     * null on a warning or error, which are logged, not thrown.
     */
    public BigDecimal loadVersionSchemaEosSafe(SqlConnection connection) {
        try {
            SchemaInfo schemaInfo = new SchemaInfo();
            String warning = schemaInfo.check(connection, schemaEos, "EKO", null);
            if (warning != null) {
                App.logWarning(warning);
                return null;
            } else {
                return schemaInfo.getVersion();
            }
        } catch (Throwable e) {
            App.logError(e);
        }
        return null;
    }

    private void createPool() throws Exception {
        pool = new OracleDataSource();
        // With caching on under a named cache, this data source hands out pooled connections, at
        // most 50.
        pool.setConnectionCachingEnabled(true);
        pool.setConnectionCacheName(CACHE_NAME);

        Properties cacheProps = new Properties();
        cacheProps.setProperty("MaxLimit",    Integer.toString(50));
        pool.setConnectionCacheProperties(cacheProps);

        Config config = App.getConfig();
        pool.setDriverType("thin");
        pool.setPortNumber(config.getPort());
        pool.setServerName(config.getHost());
        pool.setServiceName(config.getService());
        pool.setUser(config.getUser());
        pool.setPassword(config.getUserPswdDecrypted());

        schemaEos = config.getSchemaEos();
        schemaFood = config.getSchemaFood();
        serverIdentInfo = createPortsInfo(config);
        // Forces the next connection to rerun initialization against the new pool.
        initialized = false;
    }

    /**
     * With HTTP on port 8080 and HTTPS off, the result is "API ports: 8080, none".
     */
    private String createPortsInfo(Config config) {
        StringBuilder info = new StringBuilder();
        info.append("API ports: ");
        info.append(config.getHttpEnabled() ? config.getHttpPort() : "none");
        info.append(", ");
        info.append(config.getHttpsEnabled() ? config.getHttpsPort() : "none");
        return info.toString();
    }

    /**
     Returns information about connection pool.

     @return Info.
     @throws Exception On error.
     */
    public synchronized String getInfo() throws Exception {
        StringBuilder info = new StringBuilder();
        info.append("CONNECTION POOL");

        // Before open() or after close() there is no pool to describe.
        if (pool == null) {
            info.append("\nStatus: UNCREATED");
            return info.toString();
        }

        info.append("\nType: ");
        info.append(pool.getClass().getSimpleName());

        Properties cacheProps = pool.getConnectionCacheProperties();
        info.append("\nMinimum connections: ");
        info.append(cacheProps.getProperty("MinLimit"));
        info.append("\nMaximum connections: ");
        info.append(cacheProps.getProperty("MaxLimit"));

        // Active and available counts come from the driver's cache manager, looked up by
        // CACHE_NAME.
        OracleConnectionCacheManager occm = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
        info.append("\nActive connections: ");
        info.append(occm.getNumberOfActiveConnections(CACHE_NAME));
        info.append("\nAvailable connections: ");
        info.append(occm.getNumberOfAvailableConnections(CACHE_NAME));
        return info.toString();
    }

}

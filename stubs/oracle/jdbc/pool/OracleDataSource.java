// Stand-in for Oracle's JDBC driver class oracle.jdbc.pool.OracleDataSource (thin driver, implicit connection cache),
// backed by H2 in Oracle mode over TCP: the connections it hands out translate what H2 lacks (see OracleH2).
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class OracleDataSource {

    static final Map<String, OracleDataSource> CACHES = Collections.synchronizedMap(new HashMap<>());

    private String serverName;
    private int portNumber;
    private String serviceName;
    private String user;
    private String password;
    private boolean cachingEnabled;
    private String cacheName;
    private Properties cacheProperties = new Properties();

    private final Set<Connection> active = new HashSet<>();
    private final Deque<Connection> idle = new ArrayDeque<>();

    /**
     * The driver type is ignored in this stub; Oracle's OracleDataSource uses it to pick the thin
     * or OCI driver.
     */
    public void setDriverType(String driverType) {
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConnectionCachingEnabled(boolean cachingEnabled) throws SQLException {
        this.cachingEnabled = cachingEnabled;
    }

    public void setConnectionCacheName(String cacheName) throws SQLException {
        this.cacheName = cacheName;
    }

    public void setConnectionCacheProperties(Properties cacheProperties) throws SQLException {
        this.cacheProperties = cacheProperties;
    }

    public Properties getConnectionCacheProperties() throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("MinLimit", "0");
        properties.putAll(cacheProperties);
        return properties;
    }

    public Connection getConnection() throws SQLException {
        if (cachingEnabled) {
            CACHES.put(cacheName, this);
        }
        Connection physical = takeIdle();
        if (physical == null) {
            // Connects to an H2 server over TCP in Oracle mode, not to an Oracle database as
            // Oracle's class does.
            String url = "jdbc:h2:tcp://" + serverName + ":" + portNumber + "/" + serviceName
                    + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
            try {
                physical = DriverManager.getConnection(url, user, password);
            } catch (SQLException e) {
                throw OracleH2.oracleError(e);
            }
        }
        if (cachingEnabled) {
            synchronized (this) {
                active.add(physical);
            }
        }
        return OracleH2.connection(physical, this);
    }

    private synchronized Connection takeIdle() {
        return idle.poll();
    }

    /** A handed-out connection was closed: back to the idle cache, or closed when there is no room. */
    synchronized void release(Connection physical) {
        // MaxLimit here only caps how many closed connections are kept idle; the number handed out
        // is never limited, unlike Oracle's cache.
        int maxLimit = Integer.parseInt(cacheProperties.getProperty("MaxLimit", Integer.toString(Integer.MAX_VALUE)));
        if (active.remove(physical) && idle.size() < maxLimit) {
            idle.push(physical);
        } else {
            closeQuietly(physical);
        }
    }

    synchronized int getActiveCount() {
        return active.size();
    }

    synchronized int getAvailableCount() {
        return idle.size();
    }

    public void close() throws SQLException {
        List<Connection> all;
        synchronized (this) {
            all = new ArrayList<>(idle);
            all.addAll(active);
            idle.clear();
            active.clear();
        }
        CACHES.remove(cacheName, this);
        for (Connection c : all) {
            closeQuietly(c);
        }
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            // already gone
        }
    }
}

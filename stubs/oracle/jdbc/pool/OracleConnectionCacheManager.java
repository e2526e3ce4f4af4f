// Stand-in for Oracle's JDBC driver class oracle.jdbc.pool.OracleConnectionCacheManager, backed by H2 (see OracleDataSource).
package oracle.jdbc.pool;

import java.sql.SQLException;

public class OracleConnectionCacheManager {

    private static final OracleConnectionCacheManager INSTANCE = new OracleConnectionCacheManager();

    public static OracleConnectionCacheManager getConnectionCacheManagerInstance() throws SQLException {
        return INSTANCE;
    }

    public int getNumberOfActiveConnections(String cacheName) throws SQLException {
        OracleDataSource cache = OracleDataSource.CACHES.get(cacheName);
        return cache == null ? 0 : cache.getActiveCount();
    }

    public int getNumberOfAvailableConnections(String cacheName) throws SQLException {
        OracleDataSource cache = OracleDataSource.CACHES.get(cacheName);
        return cache == null ? 0 : cache.getAvailableCount();
    }
}

// Stand-in for the internals of Oracle's JDBC driver, backed by H2: the connection and statements that OracleDataSource
// hands out wrap H2's and translate what H2 lacks of the program's Oracle SQL, and H2's error codes into Oracle's.
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OraclePreparedStatement;

final class OracleH2 {

    private static final Pattern BLOCK = Pattern.compile("(?is)\\s*BEGIN\\s(.*)\\bEND\\s*;\\s*");
    private static final Pattern APPLICATION_INFO =
            Pattern.compile("(?is)dbms_application_info\\.set_(module|client_info)\\s*\\(\\s*'((?:[^']|'')*)'.*");
    private static final Pattern EXECUTE_IMMEDIATE = Pattern.compile("(?is)EXECUTE\\s+IMMEDIATE\\s+'(.*)'");
    private static final Pattern ALTER_SCHEMA =
            Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\\w+).*");
    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");
    private static final Pattern MASKED = Pattern.compile("\uE000(\\d+)\uE000");
    private static final Pattern V_VERSION = Pattern.compile("(?i)\\bV\\$VERSION\\b");
    private static final Pattern KEEP_AGGREGATE = Pattern.compile("(?i)\\b(MAX|MIN)\\s*\\(");
    private static final Pattern KEEP = Pattern.compile("(?i)\\s*KEEP\\s*\\(\\s*DENSE_RANK\\s+FIRST\\s+ORDER\\s+BY\\s");
    private static final Pattern TRUNC = Pattern.compile("(?i)\\bTRUNC\\s*\\(");
    private static final Pattern YEAR_FORMAT = Pattern.compile("(?i)'(Y{1,4}|YEAR)'");
    private static final Pattern INTEGER_DIVISION =
            Pattern.compile("(?<![\\w.\uE000])(\\d+)\\s*/\\s*(\\d+)(?![\\w.\uE000])");
    private static final Pattern RETURNING =
            Pattern.compile("(?is)\\s*(INSERT\\s.*?)\\s+RETURNING\\s+(.+?)\\s+INTO\\s+\\?(?:\\s*,\\s*\\?)*\\s*");

    private OracleH2() {
    }

    static Connection connection(Connection physical, OracleDataSource pool) {
        return proxy(Connection.class, new ConnectionHandler(physical, pool));
    }

    /**
     * Only these H2 codes are turned into Oracle vendor codes; any other error keeps H2's code,
     * which Oracle's driver would never report.
     */
    static SQLException oracleError(SQLException e) {
        switch (e.getErrorCode()) {
            case 23505:
                return new SQLException(e.getMessage(), e.getSQLState(), 1, e);
            case 42102:
            case 42103:
            case 42104:
                return new SQLException(e.getMessage(), e.getSQLState(), 942, e);
            case 28000:
                return new SQLException(e.getMessage(), e.getSQLState(), 1017, e);
            case 90022:
                return new SQLException("PLS-00201: " + e.getMessage(), e.getSQLState(), 6550, e);
            default:
                return e;
        }
    }

    /** Oracle SQL to H2 SQL, string literals left as they are. */
    static String translate(String sql) {
        // Oracle's driver sends SQL as written. Here ALTER SESSION SET CURRENT_SCHEMA becomes SET
        // SCHEMA, and otherwise only V$VERSION, MAX/MIN KEEP (DENSE_RANK FIRST ...), TRUNC with a
        // year format, division of two integer literals and INSERT ... RETURNING ... INTO ? are
        // rewritten, with string literals masked so their contents stay untouched.
        Matcher alter = ALTER_SCHEMA.matcher(sql);
        if (alter.matches()) {
            return "SET SCHEMA " + alter.group(1);
        }
        List<String> literals = new ArrayList<>();
        String s = LITERAL.matcher(sql).replaceAll(r -> {
            literals.add(r.group());
            return "\uE000" + (literals.size() - 1) + "\uE000";
        });
        s = V_VERSION.matcher(s).replaceAll("(SELECT 'H2 Database Engine ' || H2VERSION() BANNER FROM DUAL)");
        s = keepDenseRankFirst(s);
        s = truncYear(s, literals);
        // Oracle divides integer literals exactly, e.g. 7/2 gives 3.5; the cast makes H2 give the
        // same.
        s = INTEGER_DIVISION.matcher(s).replaceAll("CAST($1 AS DECFLOAT(38))/$2");
        Matcher returning = RETURNING.matcher(s);
        if (returning.matches()) {
            s = "SELECT " + returning.group(2) + " FROM FINAL TABLE (" + returning.group(1) + ")";
        }
        return MASKED.matcher(s).replaceAll(r -> Matcher.quoteReplacement(literals.get(Integer.parseInt(r.group(1)))));
    }

    // MAX(x) KEEP (DENSE_RANK FIRST ORDER BY o) -> ARRAY_AGG(x ORDER BY o, x DESC NULLS LAST)[1]; MIN with x ascending
    private static String keepDenseRankFirst(String s) {
        Matcher f = KEEP_AGGREGATE.matcher(s);
        int from = 0;
        while (f.find(from)) {
            from = f.end();
            int argEnd = closing(s, f.end() - 1);
            Matcher keep = argEnd < 0 ? null : KEEP.matcher(s).region(argEnd + 1, s.length());
            if (keep == null || !keep.lookingAt()) {
                continue;
            }
            int keepEnd = closing(s, s.indexOf('(', argEnd + 1));
            if (keepEnd < 0) {
                continue;
            }
            String x = s.substring(f.end(), argEnd).trim();
            String aggregate = "ARRAY_AGG(" + x + " ORDER BY " + s.substring(keep.end(), keepEnd).trim() + ", " + x
                    + (f.group(1).equalsIgnoreCase("MAX") ? " DESC" : "") + " NULLS LAST)[1]";
            s = s.substring(0, f.start()) + aggregate + s.substring(keepEnd + 1);
            from = f.start() + aggregate.length();
            f = KEEP_AGGREGATE.matcher(s);
        }
        return s;
    }

    // TRUNC(d, 'y') -> DATE_TRUNC('YEAR', d)
    private static String truncYear(String s, List<String> literals) {
        Matcher t = TRUNC.matcher(s);
        int from = 0;
        while (t.find(from)) {
            from = t.end();
            int end = closing(s, t.end() - 1);
            int comma = -1;
            for (int i = t.end(), depth = 0; i < end; i++) {
                char c = s.charAt(i);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (c == ',' && depth == 0) {
                    comma = i;
                    break;
                }
            }
            Matcher format = MASKED.matcher(comma < 0 ? "" : s.substring(comma + 1, end).trim());
            if (format.matches() && YEAR_FORMAT.matcher(literals.get(Integer.parseInt(format.group(1)))).matches()) {
                s = s.substring(0, t.start()) + "DATE_TRUNC('YEAR', " + s.substring(t.end(), comma).trim() + ")"
                        + s.substring(end + 1);
                t = TRUNC.matcher(s);
            }
        }
        return s;
    }

    private static int closing(String s, int open) {
        for (int i = open, depth = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(OracleH2.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** Delegates to the H2 object, with Oracle's error codes. */
    private abstract static class Handler implements InvocationHandler {
        final Object target;

        Handler(Object target) {
            this.target = target;
        }

        @Override
        public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "Oracle stand-in for " + target;
                }
            }
            try {
                return handle(method, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof SQLException ? oracleError((SQLException) e.getCause()) : e.getCause();
            } catch (SQLException e) {
                throw oracleError(e);
            }
        }

        abstract Object handle(Method method, Object[] args) throws Exception;
    }

    private static final class ConnectionHandler extends Handler {
        private final OracleDataSource pool;
        private boolean closed;

        ConnectionHandler(Connection physical, OracleDataSource pool) {
            super(physical);
            this.pool = pool;
        }

        @Override
        Object handle(Method method, Object[] args) throws Exception {
            Connection physical = (Connection) target;
            String name = method.getName();
            if (name.equals("close")) {
                if (!closed) {
                    closed = true;
                    pool.release(physical);
                }
                return null;
            }
            if (name.equals("isClosed")) {
                return closed || physical.isClosed();
            }
            if (closed) {
                throw new SQLException("Closed Connection", "08003", 17008);
            }
            // Only the one-argument prepareStatement and prepareCall translate SQL; other
            // overloads and createStatement reach H2 unchanged.
            if (name.equals("prepareStatement") && args.length == 1) {
                return prepare(physical, (String) args[0]);
            }
            if (name.equals("prepareCall") && args.length == 1) {
                String sql = translate((String) args[0]);
                return proxy(CallableStatement.class, new StatementHandler(physical.prepareCall(sql), null, false));
            }
            return method.invoke(physical, args);
        }

        private static OraclePreparedStatement prepare(Connection physical, String sql) throws SQLException {
            Matcher block = BLOCK.matcher(sql);
            if (block.matches()) {
                return proxy(OraclePreparedStatement.class,
                        new StatementHandler(physical.createStatement(), block.group(1), false));
            }
            boolean returning = RETURNING.matcher(sql).matches();
            PreparedStatement st = returning
                    ? physical.prepareStatement(translate(sql), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                    : physical.prepareStatement(translate(sql));
            return proxy(OraclePreparedStatement.class, new StatementHandler(st, null, returning));
        }
    }

    private static final class StatementHandler extends Handler {
        private final String block;
        private final boolean returning;
        private ResultSet returned;

        StatementHandler(Statement st, String block, boolean returning) {
            super(st);
            this.block = block;
            this.returning = returning;
        }

        @Override
        Object handle(Method method, Object[] args) throws Exception {
            String name = method.getName();
            boolean execute = (name.equals("execute") || name.equals("executeUpdate")) && method.getParameterCount() == 0;
            // Ignored here, unlike Oracle's driver; getReturnResultSet instead gives the rows of
            // the FINAL TABLE query run by a no-argument execute or executeUpdate, and null before
            // one.
            if (name.equals("registerReturnParameter")) {
                return null;
            }
            if (name.equals("getReturnResultSet")) {
                return returned;
            }
            int rows = 0;
            if (execute && block != null) {
                runBlock();
            } else if (execute && returning) {
                returned = ((PreparedStatement) target).executeQuery();
                rows = returned.last() ? returned.getRow() : 0;
                returned.beforeFirst();
            } else {
                return method.invoke(target, args);
            }
            return name.equals("execute") ? (Object) false : rows;
        }

        // the session block: its statements one by one
        private void runBlock() throws SQLException {
            // Oracle runs the block as PL/SQL on the server. Here it is split on semicolons
            // outside quotes and each part runs as its own statement, recognising only
            // dbms_application_info.set_module/set_client_info, mapped to client info, and EXECUTE
            // IMMEDIATE of one literal. Anything else goes to H2 as SQL, so PL/SQL variables,
            // control flow and exception handlers are not available.
            Statement st = (Statement) target;
            List<String> parts = new ArrayList<>();
            boolean quoted = false;
            for (int i = 0, start = 0; i <= block.length(); i++) {
                char c = i < block.length() ? block.charAt(i) : ';';
                quoted ^= c == '\'';
                if (c == ';' && !quoted) {
                    parts.add(block.substring(start, i).trim());
                    start = i + 1;
                }
            }
            for (String part : parts) {
                Matcher m;
                if (part.isEmpty()) {
                    continue;
                } else if ((m = APPLICATION_INFO.matcher(part)).matches()) {
                    st.getConnection().setClientInfo("OCSID." + m.group(1).toUpperCase(), m.group(2).replace("''", "'"));
                } else if ((m = EXECUTE_IMMEDIATE.matcher(part)).matches()) {
                    st.execute(translate(m.group(1).replace("''", "'")));
                } else {
                    st.execute(translate(part));
                }
            }
        }
    }
}

/*
 * Writes a JDBC result set to a stream as UTF-8 XML. Each row becomes one row element, holding one
 * element for each non-NULL column after the first, named by that column's lower-cased label.
 * Column 1 of the first row gives the root's count attribute, or 0 when there are no rows. The
 * writer is flushed but not closed.
 */
package tangram.services;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

/**
 Streams a ResultSet whose first column is COUNT(*) OVER() as
 {@code <rows count="n"><row><column>value</column>...</row>...</rows>}; NULL columns are left out.
 */
public final class XmlResultExport {

    private XmlResultExport() {
    }

    public static void export(OutputStream stream, ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        // Indexed by JDBC column number, which starts at 1; slots 0 and 1 stay unused because
        // column 1 carries the count, not data.
        String[] names = new String[count + 1];
        int[] types = new int[count + 1];
        for (int i = 2; i <= count; i++) {
            names[i] = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
            types[i] = md.getColumnType(i);
        }
        Writer w = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8), 32768);
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // This first next() decides whether any row exists and also positions on the row whose
        // column 1 gives the count, so the header can be written before the loop starts.
        boolean hasRow = rs.next();
        w.write("<rows count=\"" + (hasRow ? rs.getLong(1) : 0L) + "\">\n");
        while (hasRow) {
            w.write("<row>");
            for (int i = 2; i <= count; i++) {
                String value = getValue(rs, i, types[i]);
                // A NULL column writes no element, so a row of all NULLs comes out as an empty row
                // element.
                if (value == null) {
                    continue;
                }
                w.write('<');
                w.write(names[i]);
                w.write('>');
                writeEscaped(w, value);
                w.write("</");
                w.write(names[i]);
                w.write('>');
            }
            w.write("</row>\n");
            hasRow = rs.next();
        }
        w.write("</rows>\n");
        w.flush();
    }

    /**
     Column value as text: dates yyyy-MM-dd HH:mm:ss, numbers plain.
     */
    static String getValue(ResultSet rs, int column, int type) throws SQLException {
        // Numeric types are read as BigDecimal and stripped, so 12.500 gives 12.5 and 100 gives
        // 100 rather than 1E+2; date types go through Rest.formatDateTime, and everything else is
        // the driver's string.
        switch (type) {
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Rest.formatDateTime(rs.getTimestamp(column));
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                BigDecimal number = rs.getBigDecimal(column);
                return number == null ? null : number.stripTrailingZeros().toPlainString();
            default:
                return rs.getString(column);
        }
    }

    /**
     * Escapes &, < and > as entities and carriage return as a character reference, which an XML
     * parser keeps instead of normalising line ends; tab and newline pass as they are.
     */
    private static void writeEscaped(Writer w, String value) throws Exception {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    w.write("&amp;");
                    break;
                case '<':
                    w.write("&lt;");
                    break;
                case '>':
                    w.write("&gt;");
                    break;
                case '\r':
                    w.write("&#13;");
                    break;
                case '\t':
                case '\n':
                    w.write(c);
                    break;
                default:
                    // znaky nepovolené v XML 1.0 sa vynechajú
                    if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) {
                        w.write(c);
                    }
            }
        }
    }
}

/*
 * Streams a JDBC result as JSON row by row through a 32 KB buffered UTF-8 writer. Column 1 of the
 * first row gives the count; the other columns become fields named by their lowercased labels,
 * with values from XmlResultExport.getValue. The writer is flushed, not closed, so the caller
 * keeps the stream.
 */
package tangram.services;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Locale;

/**
 Streams a ResultSet whose first column is COUNT(*) OVER() as
 {@code {"count":n,"rows":[{"column":"value",...},...]}}; values are strings.
 */
public final class JsonResultExport {

    private JsonResultExport() {
    }

    /**
     @param needStructure True: NULL columns are written as "", otherwise they are left out.
     */
    public static void export(OutputStream stream, ResultSet rs, boolean needStructure) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        // Sized count + 1 to use JDBC's 1-based indexes directly. Slots 0 and 1 stay empty because
        // column 1 is the count.
        String[] names = new String[count + 1];
        int[] types = new int[count + 1];
        for (int i = 2; i <= count; i++) {
            // Locale.ROOT lowercases "TITLE" to "title" whatever the default locale is.
            names[i] = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
            types[i] = md.getColumnType(i);
        }
        Writer w = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8), 32768);
        // An empty result still gives {"count":0,"rows":[]}.
        boolean hasRow = rs.next();
        w.write("{\"count\":" + (hasRow ? rs.getLong(1) : 0L) + ",\"rows\":[");
        boolean firstRow = true;
        while (hasRow) {
            // Each row starts on its own line, with a comma before every row after the first.
            w.write(firstRow ? "\n{" : ",\n{");
            firstRow = false;
            boolean first = true;
            for (int i = 2; i <= count; i++) {
                String value = XmlResultExport.getValue(rs, i, types[i]);
                // For columns a and b with b NULL, a row becomes {"a":"1"}, or {"a":"1","b":""}
                // when needStructure is set.
                if (value == null) {
                    if (!needStructure) {
                        continue;
                    }
                    value = "";
                }
                // first counts written fields, not columns, so a skipped NULL never leaves a
                // leading comma.
                if (!first) {
                    w.write(',');
                }
                first = false;
                writeString(w, names[i]);
                w.write(':');
                writeString(w, value);
            }
            w.write('}');
            hasRow = rs.next();
        }
        // The closing bracket goes on a new line only when rows were written.
        w.write(firstRow ? "]}" : "\n]}");
        w.flush();
    }

    private static void writeString(Writer w, String value) throws Exception {
        w.write('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    w.write("\\\"");
                    break;
                case '\\':
                    w.write("\\\\");
                    break;
                case '\n':
                    w.write("\\n");
                    break;
                case '\r':
                    w.write("\\r");
                    break;
                case '\t':
                    w.write("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        w.write(String.format("\\u%04x", (int) c));
                    } else {
                        w.write(c);
                    }
            }
        }
        w.write('"');
    }
}

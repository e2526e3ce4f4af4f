/*
 * Reads a raw parameter string for a key from the tn_cfg table and extracts values from strings
 * made of key{value} entries separated by spaces, where a value may contain nested braces.
 * getString walks the entries in order: findBegin skips spaces to the start of the next entry, and
 * findEnd jumps past that entry's matching closing brace. getBoolean reads a 1/0 value on top of
 * getString and falls back to a default.
 */
package tangram.services.eos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.services.SqlConnection;

public final class TngPrm {
    /**
     * Returns the hodnota column of the first matching row, or null when no row matches; the
     * statement is closed in finally even if the query throws.
     */
    public static String loadValueFromTn_cfg(SqlConnection con, String kluc) throws Exception {
        PreparedStatement ps = con.prepareStatement("SELECT hodnota FROM tn_cfg WHERE kluc=?");
        try {
            ps.setString(1, kluc);
            ResultSet rs = ps.executeQuery();
            String prm = null;
            if (rs.next()) {
                prm = rs.getString(1);
            }
            return prm;
        } finally {
            con.closeSafe(ps);
        }
    }

    /**
     * Example: for prm "a{1} b{x{2}}" and key "b", the entry at 0 is not "b{", so findEnd jumps to
     * 3 and findBegin lands on 5, which matches. The value runs from 7 to the brace at 11 that
     * closes depth one, giving "x{2}". A null, empty or all-space prm, or a missing key, yields
     * null.
     */
    public static String getString(String prm, String key) {
        if (prm == null) {
            return null;
        }
        key += "{";
        int b = findBegin(prm, 0);
        while (!(prm.startsWith(key, b))) {
            if (b < 0) {
                return null;
            }
            b = findEnd(prm, b);
            if (b < 0) {
                return null;
            }
            b = findBegin(prm, b + 1);
        }
        b = b + key.length();
        int e = findEnd(prm, b - key.length());
        if (e < 0) {
            return null;
        }
        return prm.substring(b, e);
    }

    /**
     * Only the exact strings "1" and "0" are read; anything else, including a missing key, gives
     * defValue.
     */
    public static boolean getBoolean(String prm, String key, boolean defValue) {
        String h = getString(prm, key);
        if (h == null || h.isEmpty()) {
            return defValue;
        }
        if ("1".equals(h)) {
            return true;
        }
        if ("0".equals(h)) {
            return false;
        }
        return defValue;
    }

    /**
     * Returns the index of the '}' that brings the brace depth counted from b back to zero, or -1
     * if no brace does.
     */
    private static int findEnd(String prm, int b) {
        int level = 0;
        for (int i = b; i < prm.length(); i++) {
            char c = prm.charAt(i);
            if (c == '}') {
                level--;
                if (level == 0) {
                    return i;
                }
            } else if (c == '{') {
                level++;
            }
        }
        return -1;
    }

    private static int findBegin(String prm, int b) {
        for (int i = b; i < prm.length(); i++) {
            char c = prm.charAt(i);
            if (c != ' ') {
                return i;
            }
        }
        return -1;
    }

}

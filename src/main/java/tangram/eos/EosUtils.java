/*
 * Static helpers for the EOS code. Two queries run through SqlConnection: one checks whether a
 * stock document exists, the other fetches a currency rate. The rest is plain computation:
 * choosing the home currency from the tn_cfg locale setting, tax and currency arithmetic on
 * BigDecimal, digit filtering and list splitting of strings, building an SQL equality or IN
 * condition, and rounding by the Dm.ROUND2_ codes. The helpers share no state. round2 hands its
 * fixed steps to roundStep, and a missing rate from loadKurz makes calcWithRate return null.
 */
package tangram.eos;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.eos.TngPrm;

/**
 *
 * Spolocne funkcie pre EOS.
 */
public final class EosUtils{
    /**
     * Private constructor, so the class cannot be instantiated from outside and only its static
     * helpers are used.
     */
    private EosUtils(){
    }
    
    /**
     * Kontroluje existenciu dokladu na sklade.
     * @param connection
     * @param dlxx
     * @return
     * @throws Exception
     */
    public static boolean existsDl(final SqlConnection connection, final String dlxx) throws Exception {
        // Selects null because only the presence of a row matters; the first rs.next() decides the
        // result.
        PreparedStatement st = connection.prepareStatement("SELECT null FROM skladh WHERE xx=?");
        st.setString(1, dlxx);
        ResultSet rs = st.executeQuery();
        boolean exists = rs.next();
        connection.closeSafe(st);
        return exists;
    }    
    
    /**
     * Nastavenie meny.
     * @param connection
     * @return
     * @throws Exception
     */
    public static String loadCfgCurrencyCode(final SqlConnection connection) throws Exception {
        // A locale value equal to LOCALE_CZ ("C") selects CZK; any other value, including null,
        // falls back to EUR.
        String locale = TngPrm.loadValueFromTn_cfg(connection, Dm.TN_CFG_LOCALE_KLUC);
        return Dm.LOCALE_CZ.equals(locale) ? Dm.CURRENCY_CODE_CZK : Dm.CURRENCY_CODE_EUR;
    }

    /**
     * Zisti kurz k mene.
     * @param connection
     * @param date
     * @param currency
     * @param currencyCodeHome
     * @return
     * @throws Exception
     */
    public static BigDecimal loadKurz(final SqlConnection connection, final Date date, final String currency, final String currencyCodeHome) throws Exception {
        // When the currency is the home one, no lookup is needed and the rate is exactly 1.
        // currencyCodeHome must not be null; currency may be.
        if(currencyCodeHome.equals(currency)){
            return BigDecimal.ONE;
        }
        // A rate must exist for that exact datum, with the date passed through
        // Utils.getSqlDateOnly. When no row is found the method returns null.
        PreparedStatement st = connection.prepareStatement("SELECT kurz FROM kurzlist WHERE kod=? AND datum=?");
        st.setString(1, currency);
        st.setDate(2, Utils.getSqlDateOnly(date));
        ResultSet rs = st.executeQuery();
        BigDecimal kurz = null;
        if(rs.next()){
            kurz = rs.getBigDecimal(1);
        }
        connection.closeSafe(st);
        return kurz;
    }

    /**
     * Keeps only ASCII digits, e.g. "+421 905-12" gives "42190512". Input that Utils.isEmpty
     * reports empty returns null, while input with no digits at all returns an empty string.
     */
    public static String strDigitsOnly(final String value) {
        if(Utils.isEmpty(value)){
            return null;
        }
        StringBuilder h = new StringBuilder(value.length());
        for(int i=0; i < value.length(); i++){
            char c = value.charAt(i);
            if(c >= 48 && c <= 57){ // 0..9
                h.append(c);
            }
        } // for
        return h.toString();
    }

    /**
     * Ziska prvu polozku - ak su v retazci polozky oddelene znakom div, vrati prvu.
     *
     * @param items
     * @param div
     * @return
     */
    public static String getFirstItem(final String items, final char div){
        // Without the divider the whole string comes back untrimmed. With it, the part before the
        // first divider is trimmed, e.g. " 12 ;34" with ';' gives "12", and a blank first part
        // such as ";34" gives null.
        if(Utils.isEmpty(items)){
            return null;
        }
        int p = items.indexOf(div);
        if(p < 0){
            return items;
        }
        String h = items.substring(0, p).trim();
        return h.isEmpty() ? null : h;
    }

    /**
     * Tax from a base and a percentage rate. movePointLeft(2) divides sadzba by 100, the result is
     * multiplied by bdph and rounded half-up, e.g. base 100.00 at rate 20 gives 0.20*100.00 =
     * 20.0000, then 20.00 at scale 2. A zero base or rate returns BigDecimal.ZERO without the
     * requested scale.
     */
    public static BigDecimal calcSdph(final BigDecimal bdph, final BigDecimal sadzba, final int scale) {
        if(bdph == null || sadzba == null){
            return null;
        }
        if(bdph.signum() == 0 || sadzba.signum() == 0){
            return BigDecimal.ZERO;
        } else{
            BigDecimal ret = sadzba.movePointLeft(2);
            ret = ret.multiply(bdph);
            ret = ret.setScale(scale, BigDecimal.ROUND_HALF_UP);
            return ret;
        }
    }

    /**
     * compareTo is used, so 1.00 also counts as a rate of one, which only rescales. With EUR as
     * the destination the amount is divided by the rate; for any other destination it is
     * multiplied. E.g. 250 at kurz 25 to EUR gives 10.00 at scale 2, and 10 to CZK gives 250.00.
     */
    public static BigDecimal calcWithRate(final BigDecimal suma, final String currencyCodeDest, final BigDecimal kurz, final int scale) {
        if(suma == null || kurz == null || currencyCodeDest == null){
            return null; // v tomto pripade nevieme spocitat...
        }
        if(kurz.compareTo(BigDecimal.ONE) == 0){
            return suma.setScale(scale, BigDecimal.ROUND_HALF_UP);
        } else if(Dm.CURRENCY_CODE_EUR.equals(currencyCodeDest)){
            return suma.divide(kurz, scale, BigDecimal.ROUND_HALF_UP);
        } else{
            BigDecimal ret = suma.multiply(kurz);
            ret = ret.setScale(scale, BigDecimal.ROUND_HALF_UP);
            return ret;
        }
    }

    /**
     * Builds a condition with quoted values, e.g. column kod and ["EUR","CZK"] give kod
     * IN('EUR','CZK'). A single item is not checked for emptiness. With several items, empty ones
     * are skipped.
     */
    public static String filterIn(final String column, final List<String> items) {
        // vygeneruje podmienku column='x' alebo column IN('x','y',...)
        if(items == null || items.isEmpty()){
            return null;
        } else if(items.size() == 1){
            return column + "='" + quoteSql(items.get(0)) + "'";
        } else{
            StringBuilder h = new StringBuilder();
            h.append(column);
            h.append(" IN(");
            int count = 0;
            for(String item : items){
                if(!Utils.isEmpty(item)){
                    // count decides the comma, not the loop position, so skipped empty items leave
                    // no stray separators.
                    if(count != 0){
                        h.append(',');
                    }
                    h.append('\'');
                    h.append(quoteSql(item));
                    h.append('\'');
                    count++;
                }
            }
            // Every item was empty, so null is returned instead of an empty IN() list.
            if(count == 0){
                return null;
            }
            h.append(")");
            return h.toString();
        }
    }

    // zdvoji apostrofy, aby hodnota neukoncila SQL retazec
    private static String quoteSql(final String value){
        // Doubles each apostrophe, e.g. it's becomes it''s, so the value stays inside its quoted
        // SQL literal.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Step sizes handed to roundStep by round2.
     */
    public static final BigDecimal NUM_5 = new BigDecimal("5");
    public static final BigDecimal NUM_0_50 = new BigDecimal("0.50");
    public static final BigDecimal NUM_0_05 = new BigDecimal("0.05");

    /**
     * Zaokruhlenie.
     * @param value
     * @param type - typ, viz konstanty Dm.ROUND2_
     * @return
     */
    public static BigDecimal round2(final BigDecimal value, final String type){
        // Null and zero come back unchanged. Each Dm.ROUND2_ code picks a scale or step and a
        // mode. Any type matched by none of the checks below, such as X or null, ends in the
        // two-decimal half-up default.
        if(value == null || value.signum() == 0){
            return value;
        }
        if(Dm.ROUND2_A_0_10_UP.equals(type)){
            // ROUND_UP rounds away from zero, so 12.31 becomes 12.4 and -12.31 becomes -12.4.
            return value.setScale(1, BigDecimal.ROUND_UP);
        }
        if(Dm.ROUND2_B_0_10_MID.equals(type)){
            return value.setScale(1, BigDecimal.ROUND_HALF_UP);
        }
        if(Dm.ROUND2_C_0_10_DOWN.equals(type)){
            return value.setScale(1, BigDecimal.ROUND_DOWN);
        }
        if(Dm.ROUND2_D_1_UP.equals(type)){
            return value.setScale(0, BigDecimal.ROUND_UP);
        }
        if(Dm.ROUND2_E_1_MID.equals(type)){
            return value.setScale(0, BigDecimal.ROUND_HALF_UP);
        }
        if(Dm.ROUND2_F_1_DOWN.equals(type)){
            return value.setScale(0, BigDecimal.ROUND_DOWN);
        }
        if(Dm.ROUND2_G_0_50_UP.equals(type)){
            return roundStep(value, NUM_0_50, BigDecimal.ROUND_UP);
        }
        if(Dm.ROUND2_H_0_50_MID.equals(type)){
            return roundStep(value, NUM_0_50, BigDecimal.ROUND_HALF_UP);
        }
        if(Dm.ROUND2_I_0_50_DOWN.equals(type)){
            return roundStep(value, NUM_0_50, BigDecimal.ROUND_DOWN);
        }
        if(Dm.ROUND2_J_5_UP.equals(type)){
            return roundStep(value, NUM_5, BigDecimal.ROUND_UP);
        }
        if(Dm.ROUND2_K_5_MID.equals(type)){
            return roundStep(value, NUM_5, BigDecimal.ROUND_HALF_UP);
        }
        if(Dm.ROUND2_L_5_DOWN.equals(type)){
            return roundStep(value, NUM_5, BigDecimal.ROUND_DOWN);
        }
        if(Dm.ROUND2_M_10_UP.equals(type)){
            // Rounds to tens by shifting the point: 1234.5 becomes 123.45, rounds up to 124, then
            // shifts back to 1240.
            return value.movePointLeft(1).setScale(0, BigDecimal.ROUND_UP).movePointRight(1);
        }
        if(Dm.ROUND2_N_10_MID.equals(type)){
            return value.movePointLeft(1).setScale(0, BigDecimal.ROUND_HALF_UP).movePointRight(1);
        }
        if(Dm.ROUND2_O_10_DOWN.equals(type)){
            return value.movePointLeft(1).setScale(0, BigDecimal.ROUND_DOWN).movePointRight(1);
        }
        if(Dm.ROUND2_P_0_05_UP.equals(type)){
            return roundStep(value, NUM_0_05, BigDecimal.ROUND_UP);
        }
        if(Dm.ROUND2_Q_0_05_MID.equals(type)){
            return roundStep(value, NUM_0_05, BigDecimal.ROUND_HALF_UP);
        }
        if(Dm.ROUND2_R_0_05_DOWN.equals(type)){
            return roundStep(value, NUM_0_05, BigDecimal.ROUND_DOWN);
        }

        // zakladne
        return value.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal roundStep(final BigDecimal value, final BigDecimal step, final int roundingMode) {
        if(value == null || value.signum() == 0){
            return value;
        }
        // Counts whole steps with the given mode and multiplies back. E.g. 12.37 with step 0.05
        // and ROUND_HALF_UP: 247.4 steps round to 247, giving 12.35; with ROUND_UP it is 248 steps
        // and 12.40. The result takes the step's scale.
        BigDecimal divided = value.divide(step, 0, roundingMode);
        BigDecimal result = divided.multiply(step);
        return result;
    }

}

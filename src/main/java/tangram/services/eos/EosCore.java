/*
 * Static entry points over one SqlConnection that turn incoming XML or plain parameters into
 * database reads and writes, plus a few pure helpers for price arithmetic and picture URLs. Each
 * XML handler follows the same path: parse the stream into an XmlNode tree, demand one expected
 * child, run checkRequiredValues and checkForbiddenValues, fill defaults or derived values, write
 * through XmlNodeUtils insert or update helpers, commit, and return the record key. The
 * state-change methods update a header row and append a tn_msg row before one commit. The only
 * shared mutable coordination is lockObp, which serialises order creation inside this process.
 */
package tangram.services.eos;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

import tangram.eos.fav.Cfg;
import tangram.eos.fav.Fav;
import tangram.services.App;
import tangram.services.AppInfo;
import tangram.services.CenaTovaru;
import tangram.services.FreeMarker;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.XmlNode;
import tangram.services.XmlNodeUtils;
import tangram.services.documents.DocumentsCore;
import tangram.services.eos.data.Info;
import tangram.services.eos.data.PriceCheckerItem;
import tangram.services.eos.data.ResultCheckRetpck;
import tangram.services.files.FilesCore;

public final class EosCore
{
    /**
     * Private constructor, so the class is used only through its static members.
     */
    private EosCore() { }

    /**
     * Pairs the application version constant with the database's own SYSDATE, so the returned time
     * comes from the database server rather than the local clock.
     */
    public static Info loadInfo(SqlConnection connection) throws Exception {
        PreparedStatement st = connection.prepareStatement("SELECT SYSDATE FROM DUAL");
        ResultSet rs = st.executeQuery();
        // SELECT ... FROM DUAL yields exactly one row, so the result of next() is not checked
        // before reading column 1.
        rs.next();
        Info info = new Info();
        info.version = AppInfo.VERSION;
        info.time = rs.getTimestamp(1);
        connection.closeSafe(st);
        return info;
    }

    /**
     * Builds a query whose first column is COUNT(*) OVER(), so every returned row also carries the
     * total row count of the result. For example name "tovary", empty columns, filter "a=1" and
     * order "b" give "SELECT COUNT(*) OVER(),X.*", then "FROM tovary X", "WHERE a=1" and "ORDER BY
     * b" on separate lines. The filter and order strings are appended verbatim, so callers must
     * pass ready SQL fragments.
     */
    public static String getSelect(String name, String columns, String filter, String order) throws Exception {
        StringBuilder h = new StringBuilder();
        h.append("SELECT COUNT(*) OVER(),");
        if (Utils.isEmpty(columns)) {
            h.append("X.*");
        } else {
            h.append(columns);
        }
        h.append("\nFROM ");
        h.append(name);
        // The alias X is added only when no column list was given, because the default column list
        // "X.*" refers to it; with explicit columns the table stays unaliased.
        if (Utils.isEmpty(columns))
            h.append(" X");
        if (!Utils.isEmpty(filter)) {
            h.append("\nWHERE ");
            h.append(filter);
        }
        if (!Utils.isEmpty(order)) {
            h.append("\nORDER BY ");
            h.append(order);
        }
        return h.toString();
    }

    /**
     * Renders the FreeMarker template "<name>.sel" from the given folder with the data map and
     * wraps its output as subquery X, so any template gains the same leading COUNT(*) OVER()
     * column as the other getSelect overload.
     */
    public static String getSelect(String name, String folder, Map<String, Object> data) throws Exception {
        File file = FilesCore.getFile(folder, name + ".sel");
        String macro = FreeMarker.getMacro(file, data);
        // An empty render is rejected with the file's absolute path in the message rather than
        // producing "SELECT ... FROM ( ) X".
        if (macro.isEmpty()) throw new Exception("Prázdny SEL súbor " + file.getAbsolutePath());
        StringBuilder h = new StringBuilder();
        h.append("SELECT COUNT(*) OVER(),X.* FROM (\n");
        h.append(macro);
        h.append("\n) X");
        return h.toString();
    }

    /**
     * Renders "<name>.sql" through FreeMarker, executes it as a single update statement, commits,
     * and returns the affected row count reported by executeUpdate.
     */
    public static int runSql(SqlConnection connection, String name, String folder, Map<String, Object> data) throws Exception {
        File file = FilesCore.getFile(folder, name + ".sql");
        String sql = FreeMarker.getMacro(file, data);
        if (sql.isEmpty()) throw new Exception("Prázdny SQL súbor " + file.getAbsolutePath());
        PreparedStatement st = connection.prepareStatement(sql);
        int updated = st.executeUpdate();
        connection.closeSafe(st);
        connection.commit();
        return updated;
    }

    /**
     * Vypočíta cenu s DPH, z ceny bez DPH a DPH v percentách
     */
    public static BigDecimal calcCenaSd5(BigDecimal bdph, BigDecimal dph) {
        // A null amount or rate yields null; a zero amount or zero rate returns the input
        // unchanged and therefore unscaled, so only the general path produces five decimals.
        if (bdph == null || dph == null) { return null; }
        if (bdph.signum() == 0 || dph.signum() == 0) { return bdph; }
        // The rate is a percentage: movePointLeft(2) turns 20 into 0.20 and adding one gives 1.20.
        // With bdph 100 the product is 120.00, scaled to 120.00000.
        BigDecimal ret = dph.movePointLeft(2);
        ret = ret.add(BigDecimal.ONE);
        ret = bdph.multiply(ret);
        ret = ret.setScale(5, BigDecimal.ROUND_HALF_UP);
        return ret;
    }

    /**
     * Vypočíta cenu bez DPH, z ceny s DPH a DPH v percentách
     */
    public static BigDecimal calcCenaBd5(BigDecimal sdph, BigDecimal dph) {
        // Same null and zero rules as calcCenaSd5, and again the zero cases come back unscaled.
        if (sdph == null || dph == null) { return null; }
        if (sdph.signum() == 0 || dph.signum() == 0) { return sdph; }
        // Divisor is (rate + 100) / 100, for example 20 gives 1.20; sdph 120 divided by 1.20 at
        // five decimals with HALF_UP gives 100.00000. Dividing with an explicit scale avoids the
        // exception a non-terminating quotient would raise.
        BigDecimal ret = dph.add(new BigDecimal(100));
        ret = ret.movePointLeft(2);
        ret = sdph.divide(ret, 5, BigDecimal.ROUND_HALF_UP);
        return ret;
    }

    /**
     * Vypočíta sumu z množstva a ceny
     */
    public static BigDecimal calcSuma2(BigDecimal mn, BigDecimal cena) {
        // Multiplies quantity by unit price and rounds to two decimals with HALF_UP, for example 3
        // × 1.235 = 3.705 becomes 3.71; either argument null gives null.
        if (mn == null || cena == null) { return null; }
        BigDecimal ret = mn.multiply(cena);
        ret = ret.setScale(2, BigDecimal.ROUND_HALF_UP);
        return ret;
    }

    /**
     * Zapíše dáta z XML do tabuľky FIRMY
     */
    public static String updateFirma(SqlConnection connection, InputStream xml) throws Exception {
        // The stream is parsed once into an XmlNode tree; getChildAloneOrException demands a
        // single "firma" element under the root.
        XmlNode nodeRoot  = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodeFirma = XmlNodeUtils.getChildAloneOrException(nodeRoot, "firma");
        XmlNodeUtils.checkRequiredValues(nodeFirma, "firma", "nazov1");
        // pobocka is among the forbidden values, which keeps this path to the row with no pobocka
        // that findFirmaXx looks up; updatePobocka handles the other rows.
        XmlNodeUtils.checkForbiddenValues(nodeFirma, "xx", "xc", "xio", "xid", "xuo", "xud", "pobocka");
        XmlNodeUtils.changeValueToCenturaCRLF(nodeFirma, "adresa");
        XmlNodeUtils.changeValueToCenturaCRLF(nodeFirma, "poznamka");
        // The firma value is the lookup key; when no row exists it also becomes the new xx,
        // otherwise the stored xx is reused for the update.
        String firma = nodeFirma.getValue("firma");
        String xx = findFirmaXx(connection, firma);
        if (xx == null) {
            xx = firma;
            // Defaults are filled only for a new row and only where the XML left the field empty,
            // so an update never overwrites stored values with these defaults.
            XmlNodeUtils.setValueIfEmpty(nodeFirma, "zlavatyp", "A");
            XmlNodeUtils.setValueIfEmpty(nodeFirma, "f", "F");
            XmlNodeUtils.setValueIfEmpty(nodeFirma, "do", "O");
            XmlNodeUtils.setValueIfEmpty(nodeFirma, "druh_statu", "A");
            // New records get ICDPH_NEPLATCA as icdph unless the XML supplies one.
            XmlNodeUtils.setValueIfEmpty(nodeFirma, "icdph", ICDPH_NEPLATCA);
            XmlNodeUtils.insertStd(connection, "firmy", xx, nodeFirma);
        } else {
            XmlNodeUtils.updateStd(connection, "firmy", xx, nodeFirma);
        }
        // Insert or update and the commit share the caller's connection; the returned key is the
        // xx actually written.
        connection.commit();
        return xx;
    }

    /**
     * Zapíše dáta z XML do tabuľky FIRMY
     */
    public static String updatePobocka(SqlConnection connection, InputStream xml) throws Exception {
        // Mirrors updateFirma for rows keyed by firma plus pobocka in the same firmy table;
        // pobocka is required here instead of forbidden.
        XmlNode nodeRoot    = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodePobocka = XmlNodeUtils.getChildAloneOrException(nodeRoot, "pobocka");
        XmlNodeUtils.checkRequiredValues(nodePobocka, "firma", "pobocka", "nazov1");
        XmlNodeUtils.checkForbiddenValues(nodePobocka, "xx", "xc", "xio", "xid", "xuo", "xud");
        XmlNodeUtils.changeValueToCenturaCRLF(nodePobocka, "adresa");
        XmlNodeUtils.changeValueToCenturaCRLF(nodePobocka, "poznamka");
        String firma = nodePobocka.getValue("firma");
        String pobocka = nodePobocka.getValue("pobocka");
        String xx = findPobockaXx(connection, firma, pobocka);
        if (xx == null) {
            // A new xx is built as firma, a dot, and pobocka, so firma "F1" with pobocka "02"
            // gives "F1.02". Only zlavatyp gets a default on this path.
            xx = firma + "." + pobocka;
            XmlNodeUtils.setValueIfEmpty(nodePobocka, "zlavatyp", "A");
            XmlNodeUtils.insertStd(connection, "firmy", xx, nodePobocka);
        } else {
            XmlNodeUtils.updateStd(connection, "firmy", xx, nodePobocka);
        }
        connection.commit();
        return xx;
    }

    /**
     * Returns the xx of the row with this firma and a null pobocka, or null when none matches;
     * only the first row is read if several match.
     */
    private static String findFirmaXx(SqlConnection connection, String firma) throws Exception {
        String sql = "SELECT xx FROM firmy WHERE firma=? AND pobocka IS NULL";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, firma);
        ResultSet rs = st.executeQuery();
        String xx = null;
        if (rs.next()) {
            xx = rs.getString(1);
        }
        connection.closeSafe(st);
        return xx;
    }

    /**
     * Same lookup as findFirmaXx but matching a specific pobocka; a null result tells
     * updatePobocka to insert.
     */
    private static String findPobockaXx(SqlConnection connection, String firma, String pobocka) throws Exception {
        String sql = "SELECT xx FROM firmy WHERE firma=? AND pobocka=?";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, firma);
        st.setString(2, pobocka);
        ResultSet rs = st.executeQuery();
        String xx = null;
        if (rs.next()) {
            xx = rs.getString(1);
        }
        connection.closeSafe(st);
        return xx;
    }

    /**
     * Zapíše XML dáta do tabuľky ECR_ZAK
     */
    public static String updateKarta(SqlConnection connection, InputStream xml) throws Exception {
        // Upsert into ecr_zak keyed by the client-supplied xx: exists means update, otherwise
        // insert.
        XmlNode nodeRoot  = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodeKarta = XmlNodeUtils.getChildAloneOrException(nodeRoot, "karta");
        XmlNodeUtils.checkRequiredValues(nodeKarta, "xx");
        XmlNodeUtils.checkForbiddenValues(nodeKarta, "xc", "xid", "xud");
        String xx = nodeKarta.getValue("xx");
        if (existsKartaXx(connection, xx)) {
            // xx is removed from the node before updateExt, which receives the key as a separate
            // argument, so the key column is not part of the SET values.
            nodeKarta.removeValue("xx");
            // The connection's client name fills xuo on update and xio on insert, but only when
            // the XML did not supply them.
            XmlNodeUtils.setValueIfEmpty(nodeKarta, "xuo", connection.getClient());
            // The extra assignment string sets xc to 1 and xud to SYSDATE on every update,
            // alongside the XML values.
            XmlNodeUtils.updateExt(connection, "ecr_zak", xx, nodeKarta, "xc=1,xud=SYSDATE");
        } else {
            XmlNodeUtils.setValueIfEmpty(nodeKarta, "xio", connection.getClient());
            // Insert adds fixed xc=1 and xid=SYSDATE through the column and bind lists; no extra
            // bind values are needed, hence null.
            XmlNodeUtils.insertExt(connection, "ecr_zak", nodeKarta, "xc,xid", "1,SYSDATE", null);
        }
        connection.commit();
        return xx;
    }

    /**
     * Returns true when at least one ecr_zak row has this xx; the selected value itself is never
     * read.
     */
    private static boolean existsKartaXx(SqlConnection connection, String xx) throws Exception {
        String sql = "SELECT null FROM ecr_zak WHERE xx=?";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, xx);
        ResultSet rs = st.executeQuery();
        boolean exists = rs.next();
        connection.closeSafe(st);
        return exists;
    }

    /**
     * Monitor held by createObp while it takes a new xx, computes the next cdok and inserts the
     * order, so two calls in this JVM cannot read the same MAX(cdok); it does not coordinate with
     * other processes using the same tables.
     */
    private static final Object lockObp = new Object();
    /**
     * Module and brand names passed to DocumentsCore.getFirstDocumentFile by the two picture URL
     * builders.
     */
    private static final String DOCUMENTS_MODULE_ITEMS = "ITEMS";
    private static final String DOCUMENTS_MODULE_IMKARTY = "IMKARTY";
    private static final String DOCUMENTS_BRAND_VIEW = "VIEW";

    /**
     * Vytvorí objednávku
     */
    public static String createObp(SqlConnection connection, InputStream xml) throws Exception {
        XmlNode nodeRoot;
        // With logging on, the body is first read fully into a string so it can be logged and then
        // parsed from that string, since the input stream can be consumed only once.
        if (App.getConfig().getLogEnabled()) {
            String xmlBody = Utils.readString(xml, StandardCharsets.UTF_8);
            App.logInfo(xmlBody);
            InputSource stream = new InputSource(new StringReader(xmlBody));
            nodeRoot = XmlNodeUtils.xmlToNode(stream);
        } else {
            nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        }
        XmlNode nodeObp = XmlNodeUtils.getChildAloneOrException(nodeRoot, "obp");
        XmlNodeUtils.checkRequiredValues(nodeObp, "datum", "druhdok");
        XmlNodeUtils.checkForbiddenValues(nodeObp, "xx", "xc", "xio", "xid", "xuo", "xud");
        XmlNode nodeRows = XmlNodeUtils.getChildAloneOrException(nodeObp, "rows");
        // Row validation runs before any insert and also rewrites each row's price fields, so the
        // rows inserted later already carry the derived values.
        validateObpRows(nodeRows);
        XmlNodeUtils.changeValueToCenturaCRLF(nodeObp, "popis");
        XmlNodeUtils.changeValueToCenturaCRLF(nodeObp, "text");
        String datum = nodeObp.getValue("datum");
        String druhdok = nodeObp.getValue("druhdok");
        // Whether cdok must be generated is decided before defaults are filled, from the raw XML.
        boolean needCdok = nodeObp.isValueEmpty("cdok");
        // d_termin defaults to the order date and rsstav to "0" when the XML leaves them empty.
        XmlNodeUtils.setValueIfEmpty(nodeObp, "d_termin", datum);
        XmlNodeUtils.setValueIfEmpty(nodeObp, "rsstav", "0");
        String xx;
        synchronized(lockObp) {
            xx = connection.getNewXx();
            if (needCdok) {
                Date d = XmlNodeUtils.getDateOnly(nodeObp, "datum");
                Date yearBegin = Utils.dateYearBegin(d);
                Date yearEnd = Utils.dateYearEnd(d);
                String fixcols = "xx,xc,xio,xid,cdok";
                // cdok is computed in the INSERT itself as the highest cdok for the same druhdok
                // within the calendar year of datum, plus one; NVL makes the first order of a year
                // get 1. Example: existing 1..41 in that year gives 42. The year bounds are bound
                // as the fourth and fifth values.
                String fixBinds = "?,1,?,SYSDATE,(SELECT NVL(MAX(cdok),0)+1 FROM obph WHERE druhdok=? AND datum BETWEEN ? AND ?)";
                Object[] fixValues = new Object[] { xx, connection.getClient(), druhdok, yearBegin, yearEnd };
                XmlNodeUtils.insertExt(connection, "obph", nodeObp, fixcols, fixBinds, fixValues);
            } else {
                String fixcols = "xx,xc,xio,xid";
                String fixBinds = "?,1,?,SYSDATE";
                Object[] fixValues = new Object[] { xx, connection.getClient() };
                XmlNodeUtils.insertExt(connection, "obph", nodeObp, fixcols, fixBinds, fixValues);
            }
            // Rows go to obpr under the header xx; header and rows are committed together while
            // the lock is still held.
            XmlNodeUtils.insertStdRows(connection, "obpr", xx, nodeRows);
            connection.commit();
        }
        return xx;
    }

    /**
     * Validates and completes every order row in place; an empty rows element passes with nothing
     * to do.
     */
    private static void validateObpRows(XmlNode nodeRows) throws Exception {
        if (nodeRows.noneChildren()) return;
        for(XmlNode nodeRow : nodeRows.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeRow, "kod","sklad","mn");
            XmlNodeUtils.checkForbiddenValues(nodeRow, "xh","xn","xx","xc","xio","xid","xuo","xud");
            // Dependency chain: a zavazna value requires cm_sdph, any cm_sdph requires sadzba_dph,
            // and a zlava value requires both cm_jedn and cm_bdph.
            if (!nodeRow.isValueEmpty("zavazna"))
            	XmlNodeUtils.checkRequiredValues(nodeRow, "cm_sdph");
            if (!nodeRow.isValueEmpty("cm_sdph"))
            	XmlNodeUtils.checkRequiredValues(nodeRow, "sadzba_dph");
            if (!nodeRow.isValueEmpty("zlava"))
            	XmlNodeUtils.checkRequiredValues(nodeRow, "cm_jedn", "cm_bdph");
            XmlNodeUtils.changeValueToCenturaCRLF(nodeRow, "popis");
            BigDecimal mn = XmlNodeUtils.getDecimal(nodeRow, "mn");
            // When only one of cm_bdph and cm_sdph is present the other is derived from
            // sadzba_dph; with both or neither nothing is derived. Example: cm_sdph 12 at rate 20
            // gives cm_bdph 10.00000.
            if (nodeRow.isValueEmpty("cm_bdph") && !nodeRow.isValueEmpty("cm_sdph")) {
                BigDecimal cm_sdph = XmlNodeUtils.getDecimal(nodeRow, "cm_sdph");
                BigDecimal sadzba_dph = XmlNodeUtils.getDecimal(nodeRow, "sadzba_dph");
                BigDecimal cm_bdph = calcCenaBd5(cm_sdph, sadzba_dph);
                nodeRow.setValue("cm_bdph", cm_bdph.toString());
            } else if (!nodeRow.isValueEmpty("cm_bdph") && nodeRow.isValueEmpty("cm_sdph")) {
                BigDecimal cm_bdph = XmlNodeUtils.getDecimal(nodeRow, "cm_bdph");
                BigDecimal sadzba_dph = XmlNodeUtils.getDecimal(nodeRow, "sadzba_dph");
                BigDecimal cm_sdph = calcCenaSd5(cm_bdph, sadzba_dph);
                nodeRow.setValue("cm_sdph", cm_sdph.toString());
            }
            // cm_jedn defaults to cm_bdph and mnzost to mn, each only when empty.
            if (nodeRow.isValueEmpty("cm_jedn"))
            	nodeRow.setValue("cm_jedn",nodeRow.getValue("cm_bdph"));
            if (nodeRow.isValueEmpty("mnzost"))
            	nodeRow.setValue("mnzost",mn.toString());
            // cm_sdph is copied into cd_jedn and cd_cena and then removed, so it is not itself
            // written to the row; continuing the example, cd_jedn and cd_cena become "12".
            if (!nodeRow.isValueEmpty("cm_sdph")) {
                BigDecimal cm_sdph = XmlNodeUtils.getDecimal(nodeRow, "cm_sdph");
                nodeRow.setValue("cd_jedn", cm_sdph.toString());
                nodeRow.setValue("cd_cena", cm_sdph.toString());
                nodeRow.removeValue("cm_sdph");
            }
            // Line totals use calcSuma2: with mn 2 the example gives cm_suma 20.00 and cd_suma
            // 24.00. cd_suma also works when cd_cena came directly in the XML.
            if (!nodeRow.isValueEmpty("cm_bdph")) {
                BigDecimal cm_bdph = XmlNodeUtils.getDecimal(nodeRow, "cm_bdph");
                BigDecimal cm_suma = calcSuma2(mn, cm_bdph);
                nodeRow.setValue("cm_suma", cm_suma.toString());
            }
            if (!nodeRow.isValueEmpty("cd_cena")) {
                BigDecimal cd_cena = XmlNodeUtils.getDecimal(nodeRow, "cd_cena");
                BigDecimal cd_suma = calcSuma2(mn, cd_cena);
                nodeRow.setValue("cd_suma", cd_suma.toString());
            }
        }
    }

    /**
     * Vytvorí extdok
     */
    public static String createExtdok(SqlConnection connection, InputStream xml) throws Exception {
        // Header goes to extdokh and rows to extdokr under a freshly generated xx, committed
        // together; stav defaults to "1" and typ to "C".
        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodeExtdok = XmlNodeUtils.getChildAloneOrException(nodeRoot, "extdok");
        XmlNodeUtils.checkRequiredValues(nodeExtdok, "datum", "cislo");
        XmlNodeUtils.checkForbiddenValues(nodeExtdok, "xx", "xc", "xio", "xid", "xuo", "xud");
        XmlNode nodeRows = XmlNodeUtils.getChildAloneOrException(nodeExtdok, "rows");
        validateExtdokRows(nodeRows);
        XmlNodeUtils.setValueIfEmpty(nodeExtdok, "stav", "1");
        XmlNodeUtils.setValueIfEmpty(nodeExtdok, "typ", "C");
        String xx = connection.getNewXx();
        XmlNodeUtils.insertStd(connection, "extdokh", xx, nodeExtdok);
        XmlNodeUtils.insertStdRows(connection, "extdokr", xx, nodeRows);
        connection.commit();
        return xx;
    }

    /**
     * Only checks each row; no values are derived, unlike validateObpRows.
     */
    private static void validateExtdokRows(XmlNode nodeRows) throws Exception {
        if (nodeRows.noneChildren()) return;
        for(XmlNode nodeRow : nodeRows.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeRow, "kod","mn");
            XmlNodeUtils.checkForbiddenValues(nodeRow, "xh","xn","xx","xc","xio","xid","xuo","xud");
        }
    }

    /**
     * Vytvorí účtovný doklad
     */
    public static String createUct(SqlConnection connection, InputStream xml) throws Exception
    {
        // Accounting document: datum, druhdok and cdok must all come from the client, and uo is
        // forbidden because it is computed here from the date.
        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodeUct = XmlNodeUtils.getChildAloneOrException(nodeRoot, "uct");
        XmlNodeUtils.checkRequiredValues(nodeUct, "datum", "druhdok", "cdok");
        XmlNodeUtils.checkForbiddenValues(nodeUct, "xx", "xc", "xio", "xid", "xuo", "xud", "uo");
        XmlNode nodeRows = XmlNodeUtils.getChildAloneOrException(nodeUct, "rows");
        String datum = nodeUct.getValue("datum");
        // The header date is passed in so rows without their own datum inherit it.
        validateUctRows(nodeRows, datum);
        XmlNodeUtils.setValueIfEmpty(nodeUct, "kategoria", "B");
        XmlNodeUtils.changeValueToCenturaCRLF(nodeUct, "popis");
        Date d = XmlNodeUtils.getDateOnly(nodeUct, "datum");
        // uo is derived with Utils.dateToUo from the date part of datum and overwrites the node
        // value.
        nodeUct.setValue("uo", Utils.dateToUo(d));
        String xx = connection.getNewXx();
        XmlNodeUtils.insertStd(connection, "ucth", xx, nodeUct);
        XmlNodeUtils.insertStdRows(connection, "uctr", xx, nodeRows);
        connection.commit();
        return xx;
    }

    private static void validateUctRows(XmlNode nodeRows, String datum) throws Exception
    {
        if (nodeRows.noneChildren()) return;
        for(XmlNode nodeRow : nodeRows.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeRow, "md","suma","ucet");
            XmlNodeUtils.checkForbiddenValues(nodeRow, "xh","xn","xx","xc","xio","xid","xuo","xud");
            XmlNodeUtils.setValueIfEmpty(nodeRow, "datum", datum);
        }
    }

    /**
     * Vytvorí PCKASA doklad kompletne so všetkými zápismi
     */
    public static String createPckasa(SqlConnection connection, InputStream xml) throws Exception
    {
        // Unlike the other creators the client supplies xx, which makes resending the same
        // document harmless: a duplicate key on the header is treated as already stored.
        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodePckasa = XmlNodeUtils.getChildAloneOrException(nodeRoot, "pckasa");
        XmlNodeUtils.checkRequiredValues(nodePckasa, "xx","kasa","sklad","typdokladu","datum","cas","cdok","suma");
        // rows, vats and pays use getChildOneOrException and may be null, which the validators and
        // the insert steps below both allow.
        XmlNode nodeRows = XmlNodeUtils.getChildOneOrException(nodePckasa, "rows");
        XmlNode nodeVats = XmlNodeUtils.getChildOneOrException(nodePckasa, "vats");
        XmlNode nodePays = XmlNodeUtils.getChildOneOrException(nodePckasa, "pays");
        validatePckasaRows(nodeRows);
        validatePckasaVats(nodeVats);
        validatePckasaPays(nodePays);
        String xx = nodePckasa.getValue("xx");
        try {
            // The header insert fixes only xc=1; all other columns come from the XML.
            XmlNodeUtils.insertExt(connection, "pckasadokh", nodePckasa, "xc", "1", null);
        } catch (Exception e) {
            // On a unique-key violation the method returns the xx without inserting child rows or
            // running the follow-up steps; any other error propagates.
            if (connection.isErrorUniqueViolation(e)) {
                // Ak doklad už je v db tak nič neinšertuj
                App.logInfo("Record '"+ xx +"' exists in table PCKASADOKH");
                return xx;
            }
            throw e;
        }
        // Each child table gets xc=1 and xh set to the header xx through one bind value.
        String fixCols = "xc,xh";
        String fixBinds = "1,?";
        Object[] fixValues = new Object[] { xx };
        if (nodeRows != null) XmlNodeUtils.insertExtRows(connection, "pckasadokr", nodeRows, fixCols, fixBinds, fixValues);
        if (nodeVats != null) XmlNodeUtils.insertExtRows(connection, "pckasadokd", nodeVats, fixCols, fixBinds, fixValues);
        if (nodePays != null) XmlNodeUtils.insertExtRows(connection, "pckasadokp", nodePays, fixCols, fixBinds, fixValues);
        // The document is committed before the two follow-up steps, so their failures, which they
        // log and swallow, never roll back the stored document.
        connection.commit();
        insertRepckFromPckasaDocSafe(connection, xx);
        runSqlProcedurePckasaInsertSafe(connection, xx);
        return xx;
    }

    private static void validatePckasaRows(XmlNode nodeRows) throws Exception
    {
        // Each validator accepts a missing or empty section and checks only that required fields
        // are present in each child.
        if (nodeRows == null || nodeRows.noneChildren()) return;
        for(XmlNode nodeRow : nodeRows.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeRow, "xx","xn","kod","mn","cena","suma");
        }
    }

    private static void validatePckasaVats(XmlNode nodeVats) throws Exception
    {
        if (nodeVats == null || nodeVats.noneChildren()) return;
        for(XmlNode nodeVat : nodeVats.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeVat, "xx","xn","dph","bdph","sdph","sadzba_dph");
        }
    }

    private static void validatePckasaPays(XmlNode nodePays) throws Exception
    {
        if (nodePays == null || nodePays.noneChildren()) return;
        for(XmlNode nodePay : nodePays.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodePay, "xx","xn","suma","platbadruh");
        }
    }

    /**
     * Vloží zápis do log tabuľky PCKASALOG
     */
    public static String createPckasaLog(SqlConnection connection, InputStream xml) throws Exception
    {
        // Log records use the client's xx and are idempotent the same way as createPckasa: a
        // duplicate key is logged and reported as success.
        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodePckasaLog = XmlNodeUtils.getChildAloneOrException(nodeRoot, "pckasalog");
        XmlNodeUtils.checkRequiredValues(nodePckasaLog, "xx","typ","kod","kasa","cas","operacia");
        String xx = nodePckasaLog.getValue("xx");
        try {
            // prijate is set to SYSDATE, recording when the database received the entry.
            XmlNodeUtils.insertExt(connection, "pckasalog", nodePckasaLog, "prijate", "SYSDATE", null);
        } catch (Exception e) {
            if (connection.isErrorUniqueViolation(e)) {
                // Ak log už je v db tak nič neinšertuj
                App.logInfo("Record '"+ xx +"' exists in table PCKASALOG");
                return xx;
            }
            throw e;
        }
        connection.commit();
        return xx;
    }

    /**
     * Vloží záznam do tabuľky PCKASATERMINAL
     */
    public static String createPckasaTerminal(SqlConnection connection, InputStream xml) throws Exception
    {
        // Same duplicate-tolerant insert as createPckasaLog but with no fixed columns at all.
        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodePckasaTerminal = XmlNodeUtils.getChildAloneOrException(nodeRoot, "pckasaterminal");
        XmlNodeUtils.checkRequiredValues(nodePckasaTerminal, "xx","dokument","kasa","cas","operacia");
        String xx = nodePckasaTerminal.getValue("xx");
        try {
            XmlNodeUtils.insertExt(connection, "pckasaterminal", nodePckasaTerminal, null, null, null);
        } catch (Exception e) {
            if (connection.isErrorUniqueViolation(e)) {
                // Ak záznam už je v db tak nič neinšertuj
                App.logInfo("Record '"+ xx +"' exists in table PCKASATERMINAL");
                return xx;
            }
            throw e;
        }
        connection.commit();
        return xx;
    }

    /**
     * Vloží chybový záznam z pokladne do TN_MSG
     */
    public static void createPckasaError(SqlConnection connection, String text, Date time) throws Exception
    {
        // The message text is prefixed with the client name and formatted time, separated from the
        // body by CR LF, then cut to 2000 characters before binding.
        String datain = "PCKASA: " + connection.getClient() + ", ČAS: " + Utils.dateTimeToStr(time) + "\r\n" + text;
        String sql = "INSERT INTO TN_MSG(xx,code,datain) VALUES(?,?,?)";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, connection.getNewXx());
        st.setString(2, "PCKASA_ERROR");
        st.setString(3, Utils.strTruncate(datain, 2000));
        st.executeUpdate();
        connection.closeSafe(st);
        connection.commit();
    }

    /**
     * Inserts a tovary row under the client-supplied xx, then its barcodes, in one commit;
     * kategoria defaults to "T". There is no duplicate handling here, so an existing xx makes the
     * insert fail.
     */
    public static String createTovar(SqlConnection connection, InputStream xml) throws Exception {
        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodeTovar = XmlNodeUtils.getChildAloneOrException(nodeRoot, "tovar");
        XmlNodeUtils.checkRequiredValues(nodeTovar, "xx", "nazov");
        XmlNodeUtils.checkForbiddenValues(nodeTovar, "xc", "xio", "xid", "xuo", "xud");
        // The eany section is optional and may be null; insertBarcodes and the validator both skip
        // it in that case.
        XmlNode nodeBarcodes = XmlNodeUtils.getChildOneOrException(nodeTovar, "eany");
        validateTovarBarcodes(nodeBarcodes);
        XmlNodeUtils.setValueIfEmpty(nodeTovar, "kategoria", "T");
        XmlNodeUtils.changeValueToCenturaCRLF(nodeTovar, "pozn");
        String xx = nodeTovar.getValue("xx");
        String fixcols  = "xc,xio,xid";
        String fixBinds = "1,?,SYSDATE";
        Object[] fixValues = new Object[] { connection.getClient() };
        XmlNodeUtils.insertExt(connection, "tovary", nodeTovar, fixcols, fixBinds, fixValues);
        insertBarcodes(connection, xx, nodeBarcodes);
        connection.commit();
        return xx;
    }

    private static void validateTovarBarcodes(XmlNode nodeBarcodes) throws Exception {
        if (nodeBarcodes == null || nodeBarcodes.noneChildren()) return;
        for(XmlNode nodeBarcode : nodeBarcodes.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeBarcode, "barcode");
            // kod and xx are forbidden on barcode rows because insertBarcodes fills them from the
            // item key and a generated id.
            XmlNodeUtils.checkForbiddenValues(nodeBarcode, "kod", "xx", "xc", "xio", "xid", "xuo", "xud");
            XmlNodeUtils.changeValueToCenturaCRLF(nodeBarcode, "poznamka");
        }
    }

    /**
     * One fixValues array is reused for all barcodes; only slot 1, the new xx, changes per row,
     * while kod and the client stay the same.
     */
    private static void insertBarcodes(SqlConnection connection, String kod, XmlNode nodeBarcodes) throws Exception {
        if (nodeBarcodes == null || nodeBarcodes.noneChildren()) return;
        String fixCols  = "kod,xx,xc,xio,xid";
        String fixBinds = "?,?,1,?,SYSDATE";
        Object[] fixValues = new Object[] { kod, null,connection.getClient() };
        for(XmlNode nodeBarcode : nodeBarcodes.getChildren()) {
            fixValues[1] = connection.getNewXx();
            XmlNodeUtils.insertExt(connection, "tovbarcode", nodeBarcode, fixCols, fixBinds, fixValues);
        }
    }

    /**
     * Calls the PCKASA_INSERT procedure after a document is stored. A missing procedure is ignored
     * silently, any other failure is logged; nothing is rethrown and no commit is issued here.
     */
    private static void runSqlProcedurePckasaInsertSafe(SqlConnection connection, String xx) {
        CallableStatement st = null;
        try {
            st = connection.callableStatement("{call PCKASA_INSERT(?)}");
            st.setString(1, xx);
            st.execute();
        } catch (Throwable e) {
            if (!connection.isErrorProcedureNotExists(e)) {
                App.logError(e);
            }
            return;
        } finally {
            connection.closeSafe(st);
        }
    }

    /**
     * Validates all entries before writing, so a missing field rejects the whole batch before any
     * delete.
     */
    public static String importMajetokStavy(SqlConnection connection, InputStream xml) throws Exception {
        XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
        XmlNode nodeStavy = XmlNodeUtils.getChildAloneOrException(nodeRoot, "stavy");
        if (nodeStavy.noneChildren()) throw new Exception("Nezaslané žiadne stavy");
        for(XmlNode nodeStav : nodeStavy.getChildren()) {
            XmlNodeUtils.checkRequiredValues(nodeStav, "xx", "karta", "stav");
        }
        // Each entry replaces any IMAINV row with the same xx by delete then insert, and the whole
        // batch is committed once at the end.
        PreparedStatement stDelete = connection.prepareStatement("DELETE IMAINV WHERE xx=?");
        PreparedStatement stInsert = connection.prepareStatement("INSERT INTO IMAINV(xc,xid,xio,xx,xh,stav,spracovane,str,miesto,zam,poznamka) VALUES(1,SYSDATE,?,?,?,?,?,?,?,?,?)");
        try {
            for(XmlNode nodeStav : nodeStavy.getChildren()) {
                String xx      = nodeStav.getValue("xx");
                String karta   = nodeStav.getValue("karta");
                String stav    = nodeStav.getValue("stav");
                String str     = nodeStav.getValue("str");
                String mst     = nodeStav.getValue("mst");
                String zam     = nodeStav.getValue("zam");
                String pozn    = nodeStav.getValue("pozn");
                stDelete.setString(1, xx);
                stDelete.executeUpdate();
                stInsert.setString(1, connection.getClient());
                stInsert.setString(2, xx);
                stInsert.setString(3, karta);
                stInsert.setString(4, stav);
                // spracovane becomes "A" only when stav is exactly "1"; any other stav leaves it
                // null.
                stInsert.setString(5, "1".equals(stav) ? "A" : null);
                stInsert.setString(6, str);
                stInsert.setString(7, mst);
                stInsert.setString(8, zam);
                stInsert.setString(9, pozn);
                stInsert.executeUpdate();
            }
            connection.commit();
        } finally {
            connection.closeSafe(stDelete);
            connection.closeSafe(stInsert);
        }
        return "SUCCESS";
    }

    /**
     * Načíta tovary s cenami podľa čiarového kódu
     */
    public static List<PriceCheckerItem> loadPriceCheckerItems(SqlConnection connection, URI requestUri, String barcode, String censkup, String predajnaTyp, String predajnaKod) throws Exception {
        // The join for the applicable price comes from CenaTovaru.createCenyJoin; the SQL refers
        // to it as alias C for price, rate, discount and promotion columns.
        String cenyJoin = CenaTovaru.createCenyJoin(censkup, null, predajnaTyp, predajnaKod, null, null);
        String sql = "SELECT count(*) over(),T.xx,T.nazov,T.pozn,T.fo_alergeny,NVL(TRIM(F.nazov1||' '||F.nazov2),T.vyrobca),T.mj,T.jmj,NVL(C.sadzba_dph,T.sadzba_dph),cm_sdph,S.mena,C.zl_t,NVL(A.nazov,C.akcia),T.jkoef FROM tovary T\n JOIN tovbarcode B ON B.kod=T.xx\n" + cenyJoin + "\nLEFT OUTER JOIN firmy F ON F.firma=T.vyrobca AND F.pobocka IS NULL\nLEFT OUTER JOIN c_skcenskup S ON S.xx=C.censkup\nLEFT OUTER JOIN c_skakcie A ON A.xx=C.akcia\nWHERE B.barcode=?\nORDER BY T.nazov";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, barcode);
        ResultSet rs = st.executeQuery();
        List<PriceCheckerItem> items = new ArrayList<PriceCheckerItem>();
        // Returns at most 30 items plus, when more rows exist, one summary entry. With 45 matching
        // rows the first 30 are mapped, and the 31st row reads the total 45 from column 1 and adds
        // an entry saying 15 more exist, then stops; the list then has 31 entries.
        long maxRecords = 30;
        while(rs.next()) {
            if (items.size() < maxRecords) {
                PriceCheckerItem item = new PriceCheckerItem();
                item.kod          = rs.getString(2);
                item.nazov        = rs.getString(3);
                item.poznamka     = rs.getString(4);
                item.alergeny     = rs.getString(5);
                item.vyrobca      = rs.getString(6);
                item.mj           = rs.getString(7);
                item.jmj          = rs.getString(8);
                item.sadzbaDph    = rs.getBigDecimal(9);
                item.cena         = rs.getBigDecimal(10);
                item.mena         = rs.getString(11);
                item.zlava        = rs.getBigDecimal(12);
                item.akcia        = rs.getString(13);
                // The unit price is the price divided by jkoef, see calcJcena; a picture URL is
                // looked up per item, which touches the document store once per row.
                BigDecimal jkoef  = rs.getBigDecimal(14);
                item.jcena        = calcJcena(item.cena, jkoef);
                item.pictureUrl   = getItemPictureUrl(requestUri, item.kod);
                items.add(item);
            } else {
                long count = rs.getLong(1);
                PriceCheckerItem item = new PriceCheckerItem();
                item.kod = "...";
                item.nazov = "Čiarový kód "+ barcode +" má ďalších "+ (count-maxRecords) +" tovarov";
                items.add(item);
                break;
            }
        }
        connection.closeSafe(st);
        return items;
    }

    /**
     * A null or zero coefficient is treated as 1 to avoid dividing by zero; a null or zero price
     * is returned as is. Example: 12.50 with jkoef 0.5 gives 25.000, three decimals HALF_UP.
     */
    private static BigDecimal calcJcena(BigDecimal cena, BigDecimal jkoef) {
        if (jkoef == null || jkoef.signum() == 0) jkoef = BigDecimal.ONE;
        if (cena == null  || cena.signum() == 0) return cena;
        return cena.divide(jkoef, 3, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Zmení stav objednávky a zapíše systémovú správu o zmene stavu objednávky
     */
    public static void changeStavObpAndCommit(SqlConnection connection, String id, String stav) throws Exception {
        // Sets the order state unconditionally, bumps xc and stamps the client; zero matched rows
        // are not detected here.
        String sql = "UPDATE obph SET rsstav=?,xuo=?,xud=SYSDATE,xc=xc+1 WHERE xx=?";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, stav);
        st.setString(2, connection.getClient());
        st.setString(3, id);
        st.executeUpdate();
        connection.closeSafe(st);
        // A tn_msg row with code OrderNotification and the order id is written in the same
        // transaction as the state change.
        sql = "INSERT INTO tn_msg(xx,code,datain,xio,xid,xc) VALUES(?,?,?,?,SYSDATE,1)";
        st = connection.prepareStatement(sql);
        st.setString(1, connection.getNewXx());
        st.setString(2, "OrderNotification");
        st.setString(3, id);
        st.setString(4, connection.getClient());
        st.executeUpdate();
        connection.closeSafe(st);
        connection.commit();
    }

    /**
     * Zmení stav skladového dokladu a zapíše systémovú správu o zmene stavu skladového dokladu
     */
    public static void changeStavSklStoragingAndCommit(SqlConnection connection, String id) throws Exception {
        // zmena len z očakávaného stavu, aby sa odhalila medzičasom vykonaná zmena dokladu
        String sql = "UPDATE skladh SET rsstav=?,xuo=?,xud=SYSDATE,xc=xc+1 WHERE xx=? and rsstav=?";
        // Moves the stock document only from rsstav "1" to "2"; if the row is gone or already in
        // another state the update count is 0 and the method throws before writing any message.
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, "2");
        st.setString(2, connection.getClient());
        st.setString(3, id);
        st.setString(4, "1");
        if (st.executeUpdate() < 1) {
            connection.closeSafe(st);
            throw new Exception("Medzičasom došlo k zmene stavu dokladu alebo bol doklad zmazaný");
        }
        connection.closeSafe(st);
        sql = "INSERT INTO tn_msg(xx,code,datain,xio,xid,xc) VALUES(?,?,?,?,SYSDATE,1)";
        st = connection.prepareStatement(sql);
        st.setString(1, connection.getNewXx());
        st.setString(2, "SklDocNotification");
        st.setString(3, id);
        st.setString(4, connection.getClient());
        st.executeUpdate();
        connection.closeSafe(st);
        connection.commit();
    }

    /**
     * Zmení stav skladového dokladu a zapíše systémovú správu o zmene stavu skladového dokladu
     */
    public static void changeStavSklDoneAndCommit(SqlConnection connection, String id) throws Exception {
        // skontroluj, či všetky riadky bez info_flag majú záznam v skladz
        String sql = "SELECT count(*) FROM skladr WHERE xh=? AND (info_flag IS NULL OR info_flag='N') AND NOT EXISTS(select null from skladz WHERE xh=skladr.xx)";
        // Counts rows whose info_flag is null or "N" and that have no skladz row pointing at them;
        // any such row, for example a count of 2, blocks closing.
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, id);
        ResultSet rs = st.executeQuery();
        rs.next();
        int count = rs.getInt(1);
        connection.closeSafe(st);
        if (count > 0) {
            throw new Exception("Doklad sa nemôže uzatvoriť, niektoré riadky nemajú záznam o množstve, počet: " + count);
        }
        // zmena len z očakávaného stavu, aby sa odhalila medzičasom vykonaná zmena dokladu
        sql = "UPDATE skladh SET rsstav=?,xuo=?,xud=SYSDATE,xc=xc+1 WHERE xx=? and rsstav=?";
        // Only a document in rsstav "2" can move to "3", again guarding against concurrent changes
        // or deletion.
        st = connection.prepareStatement(sql);
        st.setString(1, "3");
        st.setString(2, connection.getClient());
        st.setString(3, id);
        st.setString(4, "2");
        if (st.executeUpdate() < 1) {
            connection.closeSafe(st);
            throw new Exception("Medzičasom došlo k zmene stavu dokladu alebo bol doklad zmazaný");
        }
        connection.closeSafe(st);
        sql = "INSERT INTO tn_msg(xx,code,datain,xio,xid,xc) VALUES(?,?,?,?,SYSDATE,1)";
        st = connection.prepareStatement(sql);
        st.setString(1, connection.getNewXx());
        st.setString(2, "SklDocNotification");
        st.setString(3, id);
        st.setString(4, connection.getClient());
        st.executeUpdate();
        connection.closeSafe(st);
        connection.commit();
    }

    /**
     * Builds an absolute URL from the request's protocol and authority plus "/items/", the
     * document's parent folder name and the encoded file name. URLEncoder writes spaces as "+", so
     * they are replaced by "%20" for a path: "a b.jpg" becomes "a%20b.jpg". Returns null when no
     * document exists for the code.
     */
    public static String getItemPictureUrl(URI requestUri, String code) throws Exception {
        File documentFile = DocumentsCore.getFirstDocumentFile(DOCUMENTS_MODULE_ITEMS, DOCUMENTS_BRAND_VIEW, code);
        if (documentFile == null) return null;
        URL urlRequest = requestUri.toURL();
        String folder = documentFile.getParentFile().getName();
        String name = URLEncoder.encode(documentFile.getName(), "UTF-8");
        name = name.replace("+", "%20");
        String url = urlRequest.getProtocol()+"://"+urlRequest.getAuthority() + "/items/" + folder +"/"+ name;
        return url;
    }

    /**
     * Same construction as getItemPictureUrl but for the IMKARTY module under the "/imkarty/"
     * path.
     */
    public static String getImkartaPictureUrl(URI requestUri, String code) throws Exception {
        File documentFile = DocumentsCore.getFirstDocumentFile(DOCUMENTS_MODULE_IMKARTY, DOCUMENTS_BRAND_VIEW, code);
        if (documentFile == null) return null;
        URL urlRequest = requestUri.toURL();
        String folder = documentFile.getParentFile().getName();
        String name = URLEncoder.encode(documentFile.getName(), "UTF-8");
        name = name.replace("+", "%20");
        String url = urlRequest.getProtocol()+"://"+urlRequest.getAuthority() + "/imkarty/" + folder +"/"+ name;
        return url;
    }

    /**
     * Loads configuration and the settings for the store; an unknown store stops here because the
     * invoice type cannot be chosen.
     */
    public static Fav createFavFromDls(SqlConnection connection, String store, String xp, String spuhrady, BigDecimal limit, String... dlxxs) throws Exception
    {
        Cfg cfg = new Cfg();
        cfg.load(connection);
        if (!cfg.loadDfsNefiskalnyVydaj(connection, store)) {
            throw new Exception("Sklad " + store + " neexistuje, preto nie je známy druh vytváranej faktúry");
        }
        Fav fav = Fav.createFromDls(connection, cfg, dlxxs);
        if (limit != null) {
            // The limit is inclusive: a total equal to the limit passes, while for example limit
            // 100 against a total of 120.50 throws. A null limit skips the check.
            if (limit.compareTo(fav.scmuhr) < 0) {
                throw new Exception("Suma faktúry " + Utils.price(fav.scmuhr) + " je väčšia ako limit " + Utils.price(limit));
            }
        }
        fav.sp_uhrady = spuhrady;
        fav.setXp(connection, xp);
        fav.insertAndCommit(connection, null);
        return fav;
    }

    /**
     * Variant for a single delivery note created from a till document: payment type is fixed to
     * "P" and the till document xx is handed to insertAndCommit.
     */
    public static Fav createFavFromPckasa(SqlConnection connection, String store, String xp, String pckasaxx, String dlxx) throws Exception
    {
        Cfg cfg = new Cfg();
        cfg.load(connection);
        if (!cfg.loadDfsNefiskalnyVydaj(connection, store)) {
            throw new Exception("Sklad " + store + " neexistuje, preto nie je známy druh vytváranej faktúry");
        }
        Fav fav = Fav.createFromDls(connection, cfg, dlxx);
        fav.sp_uhrady = "P";
        fav.setXp(connection, xp);
        fav.insertAndCommit(connection, pckasaxx);
        return fav;
    }

    /**
     * Follows a chain of references: the till document's flgodpis names a skladh row, whose ddtyp
     * must be "A" and whose ddxx is returned. Each missing link throws a message naming where the
     * chain stopped.
     */
    public static String findFavXxByVoucherXx(SqlConnection connection, String id) throws Exception
    {
        PreparedStatement st = connection.prepareStatement("SELECT flgodpis FROM pckasadokh WHERE xx=?");
        st.setString(1, id);
        ResultSet rs = st.executeQuery();
        if (!rs.next()) {
            connection.closeSafe(st);
            throw new Exception("PCKASA doklad " + id + " neexistuje");
        }
        String sklxx = rs.getString(1);
        connection.closeSafe(st);
        if (Utils.isEmpty(sklxx)) throw new Exception("PCKASA doklad " + id + " ešte nemá vytvorený dodací list");
        st = connection.prepareStatement("SELECT ddtyp,ddxx FROM skladh WHERE xx=?");
        st.setString(1, sklxx);
        rs = st.executeQuery();
        if (!rs.next()) {
            connection.closeSafe(st);
            throw new Exception("PCKASA doklad " + id + " odkazuje na neexistujúci dodací list " + sklxx);
        }
        String ddtyp = rs.getString(1);
        String ddxx = rs.getString(2);
        connection.closeSafe(st);
        // ddtyp is checked for emptiness before its value, so a note not yet invoiced gets a
        // distinct message from one settled another way.
        if (Utils.isEmpty(ddtyp)) throw new Exception("Faktúra ešte nebola vystavená");
        if (!"A".equals(ddtyp)) throw new Exception("Dodací list bol uhradený inak ako faktúrou");
        if (Utils.isEmpty(ddxx)) throw new Exception("PCKASA doklad " + id + " odkazuje na dodací list " + sklxx + " ktorý nemá odkaz na faktúru");
        return ddxx;
    }

    /**
     * Vyhľadá vratný obal podľa čiarového kódu a vráti údaje o jeho predaji
     */
    public static ResultCheckRetpck checkRetpck(SqlConnection connection, String barcode) throws Exception
    {
        // vyhľadaj obal, nájdi
        String sql = "SELECT pckasaxx,datum FROM pckasaobaly WHERE barcode=? ORDER BY datum desc";
        PreparedStatement st = connection.prepareStatement(sql);
        st.setString(1, barcode);
        ResultSet rs = st.executeQuery();
        if (!rs.next()) {
            connection.closeSafe(st);
            return new ResultCheckRetpck();
        }
        String pckasaxx = rs.getString(1);
        Date datum = rs.getDate(2);
        connection.closeSafe(st);
        // nájdi kasu, predajňu
        String kasa = "?";
        // "?" stands in for till and shop when the referenced till document is not found, so a
        // sale date can still be reported.
        String xp   = "?";
        sql = "SELECT kasa,xp FROM pckasadokh WHERE xx=?";
        st = connection.prepareStatement(sql);
        st.setString(1, pckasaxx);
        rs = st.executeQuery();
        if (rs.next()) {
            kasa = rs.getString(1);
            xp   = rs.getString(2);
        }
        connection.closeSafe(st);
        return new ResultCheckRetpck(datum, kasa, xp);
    }

    /**
     * Copies distinct non-empty vyr_cislo values from the stored till rows into pckasaobaly,
     * restricted by Utils.filterIn on R.kod and skipping rows marked zmazany. It commits on its
     * own; any failure is logged and swallowed, leaving the already committed document in place.
     */
    private static void insertRepckFromPckasaDocSafe(SqlConnection connection, String xx) {
        PreparedStatement st = null;
        try {
            String filterKod = Utils.filterIn("R.kod", "{RETS}", "{RETP}");
            String sql = "INSERT INTO pckasaobaly(pckasaxx,datum,barcode) SELECT DISTINCT H.xx,H.datum,R.vyr_cislo FROM pckasadokh H"+
                    " JOIN pckasadokr R ON R.xh=H.xx WHERE H.xx=? AND R.zmazany IS NULL AND R.vyr_cislo IS NOT NULL AND "
                    + filterKod;
            st = connection.prepareStatement(sql);
            st.setString(1, xx);
            st.executeUpdate();
            connection.commit();
        } catch (Throwable e) {
            App.logError(e);
            return;
        } finally {
            connection.closeSafe(st);
        }
    }

    /**
     * Default icdph value that updateFirma gives a new record when the XML leaves it empty.
     */
    public static final String ICDPH_NEPLATCA = "-";
}

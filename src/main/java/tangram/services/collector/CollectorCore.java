/*
 * Serves a warehouse collector device against the database by building SQL for its lists and
 * writing back what it scans. Most public methods fall into two groups. One group builds a query,
 * binds its parameters, executes it and returns the still-open PreparedStatement; the caller reads
 * and closes its result set, and the first column of each such query is count(*) over(), the total
 * row count. The other group performs one write and commits. The Collector filled by loadCollector
 * carries the per-login settings, which later calls read to shape filters, columns and state
 * changes. XML imports rename device field names to column names and insert through XmlNodeUtils.
 */
package tangram.services.collector;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.xml.sax.InputSource;

import tangram.eos.Dm;
import tangram.services.AppInfo;
import tangram.services.Client;
import tangram.services.ExceptionWarning;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.XmlNode;
import tangram.services.XmlNodeUtils;
import tangram.services.collector.data.Collector;
import tangram.services.collector.data.Info;
import tangram.services.eos.EosCore;
import tangram.services.eos.TngPrm;

public final class CollectorCore {
	
	// Constants
	
	private static final String TYPE_OBP = "OBP";
	private static final String TYPE_OBV = "OBV";
	private static final String TYPE_EXT = "EXT";
	
	/**
	 * Character that barcodeToNotice replaces with '#' before a scanned barcode is stored as a
	 * note.
	 */
	private static final char FNC_CODE = 0x1D;
	
	/**
	 * Value of skladh.kategoria for which executeStreamingSklRows adds mnv<>0 to its filter, so
	 * rows of such a document with zero mnv are not streamed.
	 */
	private static final String SKLDOKLAD_KATEGORIA_PREVOD = "C";
	
	/**
	 * Values of the orderType argument of executeStreamingSklRows and executeStreamingRsMoveRows.
	 * getOrderWithCollector, getColumnExt and getColumnExtRs map them to ORDER BY text and to the
	 * e column, and throw on any other number. getColumnExtRs has no case for ORDER_PLACE, so the
	 * move rows accept only 0 to 3.
	 */
	private static final int ORDER_XN = 0;
	private static final int ORDER_CODE = 1;
	private static final int ORDER_NAME = 2;
	private static final int ORDER_LOCATION = 3;
	private static final int ORDER_PLACE = 4;

	/**
	 * Percentage of shelf life left, computed in SQL. With both dates set it is
	 * trunc(100*(d_spotreba-today)/(d_spotreba-d_vyroba)); for example, made on day 1, expiring on
	 * day 11 and checked on day 6 gives 100*5/10 = 50. With only d_spotreba set it is 100 when
	 * that date is in the future, 0 when it is today and -100 when it has passed. Without
	 * d_spotreba it is 100. Lower values therefore mean closer to expiry.
	 */
	private static final String EXPRESSION_EXPIRE_PERCENT =
		"nvl2(d_vyroba,\n nvl2(d_spotreba,trunc(100*(d_spotreba-trunc(sysdate))/(d_spotreba-d_vyroba)),100),\n nvl2(d_spotreba,sign(d_spotreba-trunc(sysdate))*100,100))";
	
	/**
	 * SQL label for a header H joined to firmy F. It starts with firma, then '/' and pobocka when
	 * set, then a space. When pobocka is set, the delivery company follows, or else the trimmed
	 * delivery first and last name; without pobocka, nazov1 and nazov2 follow. For example, firma
	 * F1, pobocka P2 and delivery_company Shop give 'F1/P2 Shop'. When no F row matches, the name
	 * part is null and the outer trim leaves 'F1/P2'.
	 */
	private static final String EXPRESSION_FIRMA_NAME_ANY =
		"trim(nvl2(H.firma,H.firma||nvl2(H.pobocka,'/'||H.pobocka,'')||' ','')"+
		" || nvl2(H.pobocka,nvl2(F.delivery_company,F.delivery_company,trim(F.delivery_firstname||' '||F.delivery_lastname)),trim(F.nazov1||' '||F.nazov2)))";
	
	/**
	 * Same label shape as EXPRESSION_FIRMA_NAME_ANY, but the delivery company or name comes from
	 * the obph header itself, so no firmy join is needed. Here the delivery name is used whether
	 * or not pobocka is set.
	 */
	private static final String EXPRESSION_FIRMA_NAME_OBPH =
		"trim(nvl2(H.firma,H.firma||nvl2(H.pobocka,'/'||H.pobocka,'')||' ','')"+
		" || nvl2(H.delivery_company,H.delivery_company,trim(H.delivery_firstname||' '||H.delivery_lastname)))";


	/**
	 * Document kind given to move headers by createRsMoveDoc. It is also the kind whose highest
	 * cdok in the current year sets the next number.
	 */
	private static final String DRUHDOK_ZM = "ZM";

	/**
	 * Values of the pv argument in the serial-number methods. PV_PRIJEM works on the p_xx and
	 * p_doklad columns of vyr_cisla, and PV_VYDAj on v_xx and v_doklad; any other value throws.
	 * executeStreamingSnRows emits the same two letters in its pv column.
	 */
	private static final String PV_PRIJEM = "P";
	private static final String PV_VYDAj = "V";
	

	//
	
	private CollectorCore() {
	}
	
	
	// App functions
	
	public static Info loadInfo(SqlConnection connection) throws Exception {
		
		// Reads the database clock so the device gets server time together with AppInfo.VERSION. A
		// SELECT from DUAL returns a single row, so the result of next() is not checked.
		PreparedStatement st = connection.prepareStatement("SELECT SYSDATE FROM DUAL");
		ResultSet rs = st.executeQuery();
		rs.next();
		Info info = new Info();
		info.version = AppInfo.VERSION;
		info.time = rs.getTimestamp(1);
		connection.closeSafe(st);
		return info;
	}
	

	// Streaming
	
	public static Collector loadCollector(SqlConnection connection, Client client) throws Exception {

		// Only logins of collector type get past this point. The login then serves as the key of
		// the api_collector row.
		if (!client.isCollector())
			throw new Exception("Klient '" + client.login + "' nie je typu COLLECTOR");
				
		// The getters below read these columns by position, 1 to 22 in this exact order, so adding
		// or moving a column means shifting every later index.
		String sql = 
			"SELECT nazov,sklad,fixny_sklad,povolit_str,povolit_zak,povolit_kp," +
			"druhy_obp,druhy_obv,druhy_ext,druhy_skl,obpstav_view,obpstav_work,obpstav_done," +
			"druh_a,druh_b,druh_c,druh_f,druh_g,druh_miesto,censkup,kluc,flt_tovary " +
			"FROM api_collector WHERE xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, client.login);
		ResultSet rs = st.executeQuery();
		
		// No row means the collector was removed after the client logged in. The statement is
		// closed before the exception leaves.
		if (!rs.next()) {
			connection.closeSafe(st);
			throw new Exception("Kolektor '" + client.login + "' už neexistuje");
		}
		
		Collector collector = new Collector();
		collector.kod = client.login;
		collector.nazov = rs.getString(1);
		collector.sklad = rs.getString(2);
		// The permission flags count as true only for the exact value 'A'; null or any other value
		// gives false.
		collector.fixny_sklad = "A".equals(rs.getString(3));
		collector.povolit_str = "A".equals(rs.getString(4));
		collector.povolit_zak = "A".equals(rs.getString(5));
		collector.povolit_kp = "A".equals(rs.getString(6));
		collector.druhyOBP = rs.getString(7);
		collector.druhyOBV = rs.getString(8);
		collector.druhyEXT = rs.getString(9);
		collector.druhySKL = rs.getString(10);
		collector.obpstavView = rs.getString(11);
		collector.obpstavWork = rs.getString(12);
		collector.obpstavDone = rs.getString(13);
		collector.druhA = rs.getString(14);
		collector.druhB = rs.getString(15);
		collector.druhC = rs.getString(16);
		collector.druhF = rs.getString(17);
		collector.druhG = rs.getString(18);
		collector.druhMiesto = rs.getString(19);
		collector.censkup = rs.getString(20);
		collector.kluc = rs.getString(21);
		collector.filter = rs.getString(22);
		connection.closeSafe(st);
		
		// When Utils.isEmpty reports no store, SKL is used. Later code therefore always has a
		// store, for example the literal store column of the template heads and the fallback in
		// the place methods.
		if (Utils.isEmpty(collector.sklad)) collector.sklad = "SKL";
		return collector;
	}
	
	
	public static PreparedStatement executeStreamingStores(SqlConnection connection, Collector collector) throws Exception {
		
		// Column a marks the collector's own store: 2 when it is fixed, 1 when it is only the
		// default, and 0 for every other active store. For example, with sklad S1 and fixny_sklad
		// false, row S1 streams a=1 and row S2 streams a=0.
		String sql =
			"SELECT count(*) over(),xx c,nazov n,(CASE WHEN xx=? THEN ? ELSE 0 END) a\n" +
			"FROM c_sklady\n" +
			"WHERE neaktivna IS NULL\n" +
			"ORDER BY xx";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, collector.sklad);
		st.setInt(2, collector.fixny_sklad ? 2 : 1);
		st.executeQuery();
		return st;
	}
	
	public static PreparedStatement executeStreamingCentres(SqlConnection connection, Collector collector) throws Exception {
		
		// Without permission for centres, the condition becomes 1=0. The query still runs and
		// returns the same columns with no rows.
		String sql =
			"SELECT count(*) over(),xx c,nazov n\n" +
			"FROM c_str\n" +
			"WHERE " + (collector.povolit_str ? "neaktivna IS NULL" : "1=0") + "\n" +
			"ORDER BY xx";
		PreparedStatement st = connection.prepareStatement(sql);
		st.executeQuery();
		return st;
	}
	
	public static PreparedStatement executeStreamingContracts(SqlConnection connection, Collector collector) throws Exception {
		
		// Same pattern as the centres: povolit_zak off turns the filter into 1=0 and yields an
		// empty list.
		String sql =
			"SELECT count(*) over(),xx c,nazov n\n" +
			"FROM c_zak\n" +
			"WHERE " + (collector.povolit_zak ? "neaktivna IS NULL" : "1=0") + "\n" +
			"ORDER BY xx";
		PreparedStatement st = connection.prepareStatement(sql);
		st.executeQuery();
		return st;
	}
	
	public static PreparedStatement executeStreamingCalctags(SqlConnection connection, Collector collector) throws Exception {
		
		// Same pattern again, controlled by povolit_kp.
		String sql =
			"SELECT count(*) over(),xx c,nazov n\n" +
			"FROM c_kp\n" +
			"WHERE " + (collector.povolit_kp ? "neaktivna IS NULL" : "1=0") + "\n" +
			"ORDER BY xx";
		PreparedStatement st = connection.prepareStatement(sql);
		st.executeQuery();
		return st;
	}
	
	
	public static PreparedStatement executeStreamingItems(SqlConnection connection, Collector collector) throws Exception {
		
		// Without a price group, the p column is the literal null and no price join is added.
		String columnCena = "null";
		String joinCeny = "";
		if (!Utils.isEmpty(collector.censkup)) {

			columnCena = "C.cm_sdph";
			// Picks one tovceny row per item among type A and B prices of the collector's group
			// that are valid today. Candidates are ordered by the price after subtracting the Zl_t
			// percent, then by the latest datum_od, and the chosen xx is joined back to read
			// cm_sdph. For example, cm_bdph 100 with Zl_t 10 ranks as 90, ahead of 95 with no
			// Zl_t.
			joinCeny =
				"\n" +
				"LEFT JOIN (SELECT kod,MAX(xx) KEEP (DENSE_RANK FIRST" +
				" ORDER BY CASE WHEN typceny>='E' THEN typceny ELSE 'A' END desc," +
				" cm_bdph*(1-NVL(Zl_t,0)/100) ASC, datum_od DESC" +
				") cenaxx FROM tovceny WHERE censkup='" + collector.censkup +
				"' AND typceny IN('A','B') AND TRUNC(SYSDATE) BETWEEN datum_od AND datum_do GROUP BY kod) X ON T.xx=X.kod\n" +
				"LEFT JOIN TOVCENY C ON C.xx=X.cenaxx";
		}
		// The result is either the literal NULL or a concatenation that yields per item a string
		// such as 'BE'; see getColumnFlagsABCDE.
		String columnFlags = getColumnFlagsABCDE(connection, collector);
	
		// Lowest barcode among the item's barcodes that have hlavny set; it is null when none is
		// marked.
		String columnBarcode =
			"(select min(barcode) from tovbarcode where kod=T.xx and hlavny is not null)";
		
		String filter = createFilterTovary(collector.filter);

		// The short aliases (c, n, p, u, u1, v1, u2, v2, l, f, b) are the field names of the
		// stream, so renaming one changes what a reader finds by name. The WHERE clause is the
		// shared item filter from createFilterTovary.
		String sql =
			"SELECT count(*) over(),T.xx c,T.nazov n," +
			columnCena + " p," +
			"T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2,T.lokacia l," +
			columnFlags + " f," +
			columnBarcode + " b\n" +
			"FROM tovary T" + joinCeny + "\n" +
			"WHERE " + filter;
		
		PreparedStatement st = connection.prepareStatement(sql);
		st.executeQuery();
		return st;
	}

	
	// Relacne sklady - vrati vyraz pre zostavenie retazca flagov A,B,C,D,E podla
	// nastaveni relacnych skladov, ktore modul podporuje.
	private static String getColumnFlagsABCDE(SqlConnection connection, Collector collector) throws Exception {
		
		// Without the global RS configuration, the store's f_rs is never read and the whole column
		// is NULL.
		String cfgFlags = loadCfgEosFlagsABCDE(connection);
		if (cfgFlags == null) return "NULL";
		
		String skladFlags = loadSkladFlagsRS(connection, collector.sklad);
		
		// Each of A to D appears only when it is enabled both in CFG_SKLAD and in the store's
		// f_rs, and then per item only when T.flg_rs contains the letter. E depends on the
		// configuration alone. For example, configuration ABE, store B and item flg_rs AB give
		// NULL||'B'||NULL||NULL||'E', which is 'BE' because concatenating NULL adds nothing.
		String columnFlags =
			expressionTovFlagRS(cfgFlags, skladFlags, 'A') + "||" +
			expressionTovFlagRS(cfgFlags, skladFlags, 'B') + "||" +
			expressionTovFlagRS(cfgFlags, skladFlags, 'C') + "||" +
			expressionTovFlagRS(cfgFlags, skladFlags, 'D') + "||" +
			expressionFlagSsccRS(cfgFlags);
		
		// When every part is NULL, the five-way concatenation is replaced by a single NULL, which
		// gives the same value.
		if (columnFlags.equals("NULL||NULL||NULL||NULL||NULL")) columnFlags = "NULL";
		return columnFlags;
	}

	// Vrati flagy pre relacne sklady ktore umoznuje modul v tejto forme A,B,C,D,E
	private static String loadCfgEosFlagsABCDE(SqlConnection connection) throws Exception {
		
		// CFG_SKLAD is a parameter string from tn_cfg that holds named switches; TngPrm.getBoolean
		// reads each of them with false as the default.
		String prmCfgSklad = TngPrm.loadValueFromTn_cfg(connection, "CFG_SKLAD");
		
		if (Utils.isEmpty(prmCfgSklad)) return null;
		// RS_ON gates the other five switches; when it is off, none of them is consulted.
		if (!TngPrm.getBoolean(prmCfgSklad, "RS_ON", false)) return null;
		
		StringBuilder flags = new StringBuilder(5);
		if (TngPrm.getBoolean(prmCfgSklad, "RS_SARZA", false)) flags.append('A');
		if (TngPrm.getBoolean(prmCfgSklad, "RS_D_VYROBA", false)) flags.append('B');
		if (TngPrm.getBoolean(prmCfgSklad, "RS_D_SPOTREBA", false)) flags.append('C');
		if (TngPrm.getBoolean(prmCfgSklad, "RS_MIESTO", false)) flags.append('D');
		if (TngPrm.getBoolean(prmCfgSklad, "RS_SSCC", false)) flags.append('E');
		
		// Letters come out in fixed A to E order; for example, RS_SARZA and RS_SSCC on give 'AE'.
		// No switch on gives null, which getColumnFlagsABCDE treats the same as RS_ON off.
		return flags.length() == 0 ? null : flags.toString();
	}
	
	// Vrati flagy pre relacne sklady ktore su zaradene na sklade
	private static String loadSkladFlagsRS(SqlConnection connection, String sklad) throws Exception {
		
		// An unknown store or a null f_rs gives null, and expressionTovFlagRS then drops A to D.
		String sql = "SELECT f_rs FROM c_sklady WHERE xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, sklad);
		ResultSet rs = st.executeQuery();
		String flags = null;
		if (rs.next()) {
			flags = rs.getString(1);
		}
		connection.closeSafe(st);
		return flags;
	}
	
	// Vrati vyraz ktory generuje znak v pripade ze je flag aktivny pre sklad a tovar. V opacnom pripade NULL
	private static String expressionTovFlagRS(String cfgFlags, String skladFlags, char flag) {

		// The letter must appear in both lists; a null list turns it off.
		if (cfgFlags == null || cfgFlags.indexOf(flag) < 0) return "NULL";
		if (skladFlags == null || skladFlags.indexOf(flag) < 0) return "NULL";
		
		// The flag is written into the SQL as a literal; getColumnFlagsABCDE passes only A to D
		// here.
		return "(CASE WHEN INSTR(T.flg_rs,'" + flag + "')>0 THEN '" + flag + "' ELSE NULL END)";
	}
	
	// Vrati vyraz ktory generuje znak v pripade ze je flag aktivovany. V opacnom pripade NULL
	private static String expressionFlagSsccRS(String cfgFlags) {

		// E needs no store or item check: when it is configured, every row carries the literal
		// 'E'.
		return cfgFlags != null && cfgFlags.indexOf('E') >= 0 ? "'E'" : "NULL";
	}
	
	
	/**
	 * Applies the same item filter as executeStreamingItems, so barcodes of inactive or
	 * filtered-out items are not streamed.
	 */
	public static PreparedStatement executeStreamingBarcodes(SqlConnection connection, Collector collector) throws Exception {
		
		String filter = createFilterTovary(collector.filter);
		
		String sql =
			"SELECT count(*) over(),B.kod c,B.barcode b,B.hlavny m,B.balenie p" +
			" FROM tovary T JOIN tovbarcode B ON B.kod=T.xx WHERE " + filter;
		PreparedStatement st = connection.prepareStatement(sql);
		st.executeQuery();
		return st;
	}

	
	/**
	 * Inactive items are always excluded. The flt_tovary text from api_collector is appended as
	 * SQL inside parentheses, so an OR in it cannot widen the inactive check. For example,
	 * skupina='X' OR skupina='Y' gives T.neaktivna IS NULL AND (skupina='X' OR skupina='Y').
	 */
	private static String createFilterTovary(String userFilter) {

		String filter = "T.neaktivna IS NULL";

		// filter zo sluzby api_collector.flt_tovary
		if (!Utils.isEmpty(userFilter)) filter += " AND (" + userFilter + ")";

		return filter;
	}
	

	// Streaming - cely zaznam
	
	public static PreparedStatement executeStreamingItemDetails(SqlConnection connection, Collector collector, String code) throws Exception {
		
		// The price join and the price and vat columns are added only when censkup is not null.
		// Here the group is bound as a parameter instead of being placed in the SQL text.
		boolean cena = collector.censkup != null;
		String joinCena = null;
		if (cena) {
			joinCena =
					"LEFT JOIN (SELECT kod,MAX(xx) KEEP (DENSE_RANK FIRST" +
					" ORDER BY CASE WHEN typceny>='E' THEN typceny ELSE 'A' END desc," +
					" cm_bdph*(1-NVL(Zl_t,0)/100) ASC, datum_od DESC" +
					") cenaxx FROM tovceny WHERE censkup=? AND typceny IN('A','B') AND TRUNC(SYSDATE) BETWEEN datum_od AND datum_do GROUP BY kod) X ON T.xx=X.kod" +
					" LEFT JOIN TOVCENY C ON C.xx=X.cenaxx\n";
		}
		
		boolean stav = collector.sklad != null;
		String joinStav = null;
		if (stav) {
			joinStav = "LEFT JOIN SKDISP D ON D.kod=T.xx AND D.sklad=?\n";
		}
		
		// The optional columns and joins are spliced in by the same cena and stav flags as the
		// bindings below. The placeholders therefore appear in the order censkup, sklad, then the
		// item code.
		String sql =
			"SELECT count(*) over(),\n" +
			"T.nazov name,\n" +
			(cena ? "C.cm_sdph price,\n" : "") +
			(cena ? "C.sadzba_dph vat,\n" : "") +
			(stav ? "D.disp stock,\n" : "") +
			"T.mj unit,T.mjbal unitpack1,T.mjpal unitpack2,\n" +
			"T.balenie pack1,\nT.paleta pack2,\nT.Jhm weight,\nT.Jobj volume,\nT.lokacia location,\nT.part_no partno\n" +
			"FROM tovary T\n" +
			(cena ? joinCena : "") +
			(stav ? joinStav : "") +
			"WHERE T.xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		
		// nastav ?
		int p = 1;
		// p is the next free parameter index because zero to two optional placeholders come before
		// the code. For example, with a price group and no store, the code is bound at index 2.
		if (cena) st.setString(p++, collector.censkup);
		if (stav) st.setString(p++, collector.sklad);
		st.setString(p++, code);
		st.executeQuery();
		return st;
	}
	
	
	// OBP, OBV, EXT
	
	public static PreparedStatement executeStreamingTemplHeads(SqlConnection connection, Collector collector, String type) throws Exception {
		
		String sql;
		
		// Lists orders that have no vyba mark, are dated within the last 365 days and are of an
		// allowed kind. They must also be in the viewing state, or in any state but '0' when
		// obpstavView is empty. The EXISTS clause further requires at least one row with mnzost
		// above zero, for the collector's store or for no store, that is not blocked with
		// Dm.OBPR_BLOK_H.
		if (TYPE_OBP.equals(type)) {
		
			String filterDruhy = filterDruhy("H.druhdok", collector.druhyOBP);
			String filterRsstav = Utils.isEmpty(collector.obpstavView) ? "H.rsstav<>'0'" : "H.rsstav='" + collector.obpstavView + "'";
			String filter = Utils.strExt("H.vyba IS NULL AND " + filterRsstav + " AND H.datum>TRUNC(SYSDATE)-365", " AND ", filterDruhy);
			filter += " AND EXISTS(select null FROM obpr where xh=H.xx AND mnzost>0 AND (" + Utils.filterEquals("sklad", collector.sklad) + " OR sklad IS NULL) AND (blok IS NULL OR blok<>'" + Dm.OBPR_BLOK_H + "'))";
			sql =
				"SELECT count(*) over(),\n" +
				"H.xx id,\n" +
				"to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n" +
				"'" + collector.sklad + "' store,\n" +
				EXPRESSION_FIRMA_NAME_OBPH + "||NVL2(H.popis,chr(10)||H.popis,'') notice\n" +
				"FROM obph H\n" +
				"WHERE " + filter + "\n" +
				"ORDER BY H.datum,H.druhdok,H.cdok";
		}
		else if (TYPE_OBV.equals(type)) {
			
			// Order headers of the second kind qualify without vyba, in stav '1', within 365 days
			// and with an allowed kind. They also need at least one open row for the collector's
			// store or for no store.
			String filterDruhy = filterDruhy("H.druhdok", collector.druhyOBV);

			String filter = Utils.strExt("H.vyba IS NULL AND H.stav='1' AND H.datum>TRUNC(SYSDATE)-365", " AND ", filterDruhy);
			filter += " AND EXISTS(select null FROM obvr where xh=H.xx AND mnzost>0 AND (" + Utils.filterEquals("sklad", collector.sklad) + " OR sklad IS NULL))";
			sql =
				"SELECT count(*) over(),\n" +
				"H.xx id,\n" +
				"to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n" +
				"'" + collector.sklad + "' store,\n" +
				EXPRESSION_FIRMA_NAME_ANY + "||NVL2(H.popis,chr(10)||H.popis,'') notice\n" +
				"FROM obvh H\n" +
				"LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n" +
				"WHERE " + filter + "\n" +
				"ORDER BY H.datum,H.druhdok,H.cdok";
		}
		else if (TYPE_EXT.equals(type)) {
			
			// External documents need stav '1' and an allowed kind, and there is no open-quantity
			// test. A header without a store qualifies for any collector and streams the
			// collector's store in its place. Documents imported by importCollectorExt start in
			// stav '1', so they appear here.
			String filterDruhy = filterDruhy("H.druhdok", collector.druhyEXT);
			String filter = Utils.strExt("H.stav='1' AND H.datum>TRUNC(SYSDATE)-365", " AND ", filterDruhy);
			filter += " AND (" + Utils.filterEquals("H.sklad", collector.sklad) + " OR H.sklad IS NULL)";
			sql =
				"SELECT count(*) over(),\n" +
				"H.xx id,\n" +
				"to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cislo doc,\n" +
				"NVL(H.sklad,'" + collector.sklad + "') store,\n" +
				EXPRESSION_FIRMA_NAME_ANY + "||NVL2(H.poznamka,chr(10)||H.poznamka,'') notice\n" +
				"FROM extdokh H\n" +
				"LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n" +
				"WHERE " + filter + "\n" +
				"ORDER BY H.datum,H.druhdok,H.cislo";
		}
		else throw new Exception("Nepodporovaný typ kolektor požiadavky '" + type + "'");
		
		PreparedStatement st = connection.prepareStatement(sql);
		st.executeQuery();
		return st;
	}
	
	
	/**
	 * Splits a comma-separated list, trims each entry and hands the entries to Utils.filterIn for
	 * the given column; for example, 'PO, PR' filters H.druhdok on PO and PR.
	 */
	private static String filterDruhy(String column, String druhy) {
		
		String[] items = Utils.strTokenizeAndTrim(druhy, ',');
		return Utils.filterIn(column, items);
	}
	
	/**
	 * rsfilter 0 selects rsstav '1', 1 selects '2', and any other number selects both.
	 */
	private static String filterSklRsstav(int rsfilter) {
		
		if (rsfilter == 0) return "H.rsstav='1'";
		if (rsfilter == 1) return "H.rsstav='2'";
		return "(H.rsstav='1' or H.rsstav='2')";
	}
	
	
	public static PreparedStatement executeStreamingTemplRows(SqlConnection connection, Collector collector, String type, String id) throws Exception {
		
		PreparedStatement st;
		
		if (TYPE_OBP.equals(type)) {

			// Whether the order's kind has rezerv set in c_obp decides which quantity is offered.
			// An order or kind that cannot be found throws.
			boolean reservation = loadObpUseReservation(connection, id);
			
			String filter = "R.xh=? AND (R.blok IS NULL OR R.blok<>'H')";
			// With a fixed store, only rows of that store or with no store are returned, and the
			// store becomes the second parameter after the order id.
			if (collector.fixny_sklad) filter += " AND (R.sklad=? OR R.sklad IS NULL)";
			
			String sql;
			// With reservation, each row offers its reserved quantity mnrez, and rows with nothing
			// reserved or nothing remaining drop out. The weight is ceil(quantity*jhm*10); for
			// example, 3 units with jhm 0.25 give ceil(7.5) = 8.
			if (reservation) sql =
				"SELECT count(*) over(),R.xx idrow,R.xn r,R.sklad store,R.kod code,NVL(R.mnrez,0) quantity,ceil(R.mnrez*T.jhm*10) weight,R.popis notice\n" +
				"FROM obpr R\n" +
				"LEFT JOIN TOVARY T ON T.xx=R.kod\n" +
				"WHERE R.mnzost>0 AND NVL(R.mnrez,0)>0 AND " + filter;
			else sql =
				"SELECT count(*) over(),R.xx idrow,R.xn r,R.sklad store,R.kod code,R.mnzost-NVL(S.mn,0) quantity,ceil((R.mnzost-NVL(S.mn,0))*T.jhm*10) weight,R.popis notice\n" +
				"FROM obpr R\n" +
				"LEFT JOIN TOVARY T ON T.xx=R.kod\n" +
				"LEFT JOIN (SELECT xh,SUM(mn) mn FROM obps WHERE f_dl IS NULL GROUP BY xh) S ON S.xh=R.xx\n" +
				"WHERE ABS(R.mnzost)>ABS(NVL(S.mn,0)) AND " + filter;
			
			st = connection.prepareStatement(sql);
			st.setString(1, id);
			if (collector.fixny_sklad) st.setString(2, collector.sklad);
		}
		else if (TYPE_OBV.equals(type)) {
			
			// Rows are returned only while mnzost is above zero; with a fixed store they are
			// limited as in the OBP branch. They also carry centre, contract and calctag for the
			// device to fill in.
			String filter = "R.xh=?";
			if (collector.fixny_sklad) filter += " AND (R.sklad=? OR R.sklad IS NULL)";
			
			String sql =
				"SELECT count(*) over(),R.xx idrow,R.xn r,R.sklad store,R.kod code,R.mnzost quantity,ceil(R.mnzost*T.jhm*10) weight,R.str centre,R.zak contract,R.kp calctag,R.popis notice\n" +
				"FROM obvr R\n" +
				"LEFT JOIN TOVARY T ON T.xx=R.kod\n" +
				"WHERE R.mnzost>0 AND " + filter;
			
			st = connection.prepareStatement(sql);
			st.setString(1, id);
			if (collector.fixny_sklad) st.setString(2, collector.sklad);
		}
		else if (TYPE_EXT.equals(type)) {
			
			// External rows have no store and no open-quantity test, so every row of the document
			// is returned with its full mn.
			String sql =
				"SELECT count(*) over(),R.xx idrow,R.xn r,null store,R.kod code,R.mn quantity,R.str centre,R.zak contract,R.kp calctag," +
				"ceil(R.mn*T.jhm*10) weight,R.poznamka notice\n" +
				"FROM extdokr R\n" +
				"LEFT JOIN TOVARY T ON T.xx=R.kod\n" +
				"WHERE R.xh=?";
			
			st = connection.prepareStatement(sql);
			st.setString(1, id);
		}
		else throw new Exception("Nepodporovaný typ kolektor požiadavky '" + type + "'");
		
		st.executeQuery();
		return st;
	}
	
	
	/**
	 * Locking changes state only for TYPE_OBP orders; any other type is accepted and does nothing.
	 */
	public static void templLock(SqlConnection connection, Collector collector, String type, String id) throws Exception {
		
		if (TYPE_OBP.equals(type)) {
			templLockObpAndCommit(connection, collector, id);
		}
	}
	
	
	/**
	 * Passes straight to EosCore; the collector argument is not used.
	 */
	public static void sklDocStoraging(SqlConnection connection, Collector collector, String id) throws Exception {
		
		EosCore.changeStavSklStoragingAndCommit(connection, id);
	}
	
	
	public static void sklDocDone(SqlConnection connection, Collector collector, String id) throws Exception {
		
		EosCore.changeStavSklDoneAndCommit(connection, id);
	}
	
	
	/**
	 * An existing pair of item and barcode ends the call with nothing written, so repeated scans
	 * do not duplicate rows.
	 */
	public static void barcodeAssign(SqlConnection connection, String barcode, String item, String packing) throws Exception {

		String sql = "SELECT null FROM tovbarcode WHERE kod=? AND barcode=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, item);
		st.setString(2, barcode);
		ResultSet rs = st.executeQuery();
		boolean exists = rs.next();
		connection.closeSafe(st);
		if (exists) return;
		
		// hlavny becomes 'A' only when the item has no barcode with hlavny set yet, which makes
		// the first assigned barcode the main one. The item is bound twice, once for kod and once
		// for that subquery.
		sql = "INSERT INTO tovbarcode(xx,xc,xio,xid,kod,barcode,balenie,hlavny)" +
			" VALUES(?,1,?,SYSDATE,?,?,?,nvl2((select max(hlavny) from tovbarcode where kod=? and hlavny is not null),null,'A'))";
		st = connection.prepareStatement(sql);
		st.setString(1, connection.getNewXx());
		st.setString(2, connection.getClient());
		st.setString(3, item);
		st.setString(4, barcode);
		st.setString(5, packing);
		st.setString(6, item);
		st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
	}
	
	
	/**
	 * Records the client and time and increments xc.
	 */
	public static void locationAssign(SqlConnection connection, String item, String location) throws Exception {
		
		String sql = "UPDATE tovary SET xuo=?,xud=SYSDATE,xc=xc+1,lokacia=? where xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, connection.getClient());
		st.setString(2, location);
		st.setString(3, item);
		int updated = st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
		
		// The commit comes first, so zero updated rows just means the item no longer exists; that
		// is reported as a warning.
		if (updated == 0) throw new ExceptionWarning("Tovar " + item + " bol medzičasom zmazaný");
	}
	

	/**
	 * An empty obpstavWork means locking leaves the order state unchanged.
	 */
	private static void templLockObpAndCommit(SqlConnection connection, Collector collector, String id) throws Exception {
		
		if (!Utils.isEmpty(collector.obpstavWork)) {
			
			EosCore.changeStavObpAndCommit(connection, id, collector.obpstavWork);
		}
	}

	
	/**
	 * Unlocking puts the order back into obpstavView, the state that executeStreamingTemplHeads
	 * lists, so it is offered again. An empty setting leaves the state as it is.
	 */
	private static void templUnlockObpAndCommit(SqlConnection connection, Collector collector, String id) throws Exception {
		
		if (!Utils.isEmpty(collector.obpstavView)) {
			
			EosCore.changeStavObpAndCommit(connection, id, collector.obpstavView);
		}
	}
	
	
	public static void templUnlock(SqlConnection connection, Collector collector, String type, String id) throws Exception {

		if (TYPE_OBP.equals(type)) {
			templUnlockObpAndCommit(connection, collector, id);
		}
	}
	
	
	/**
	 * The type value of the doc node picks the path. OBP adds records to an existing order; every
	 * other value, OBV included, is stored as a new external document by importCollectorExt.
	 */
	public static String importCollectorDoc(SqlConnection connection, InputStream xml, Collector collector) throws Exception {
		
		XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
		XmlNode nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "doc");
		
		String type = nodeDoc.getValue("type");
		if (TYPE_OBP.equals(type)) return importCollectorObp(connection, nodeDoc, collector);
		
		// OBV sa importuje ako externy doklad, firma a pobocka sa doplnia z hlavicky OBV
		if (TYPE_OBV.equals(type)) {
			String id = nodeDoc.getValue("id");
			// For OBV, the id names the source order, whose firma and pobocka overwrite the values
			// sent by the device before the external import.
			if (id != null) setNodeHeadForObv(connection, nodeDoc, id);
		}
		return importCollectorExt(connection, nodeDoc, collector);
	}
	
	
	/**
	 * Nothing changes when the order is missing or has no firma. When firma is set, pobocka is
	 * copied as well, even when it is null.
	 */
	private static void setNodeHeadForObv(SqlConnection connection, XmlNode nodeDoc, String xx) throws Exception {

		String sql = "SELECT firma,pobocka FROM OBVH WHERE xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, xx);
		ResultSet rs = st.executeQuery();
		if (rs.next()) {
			String firma = rs.getString(1);
			String pobocka = rs.getString(2);
			if (!Utils.isEmpty(firma)) {
				nodeDoc.setValue("firma", firma);
				nodeDoc.setValue("pobocka", pobocka);
			}
		}
		connection.closeSafe(st);
	}

	
	
	/**
	 * The order id is required. A notice is prepended to the order's popis, and that update
	 * doubles as the existence check; without a notice, a plain lookup is done instead.
	 */
	private static String importCollectorObp(SqlConnection connection, XmlNode nodeDoc, Collector collector) throws Exception {
		
		XmlNodeUtils.checkRequiredValues(nodeDoc, "id");
		String xx = nodeDoc.getValue("id");

		
		boolean exists;
		String popis = nodeDoc.getValue("notice");
		if (Utils.isEmpty(popis)) {

			exists = existsXx(connection, "obph", xx);
		}
		else {
			
			exists = updateObphPopis(connection, xx, popis);
		}
		
		// When the order is missing, nothing has been written yet, because the popis update
		// matched no row.
		if (!exists) throw new Exception("Prijatá objednávka neexistuje");
		
		XmlNode nodeRows = XmlNodeUtils.getChildAloneOrException(nodeDoc, "rows");
		// All rows are validated before the first insert, so one row lacking a required value
		// rejects the whole batch.
		validateCollectorObpsRows(nodeRows);
		insertCollectorObpsRows(connection, xx, nodeRows);
		

		// With obpstavDone set, the state change through EosCore.changeStavObpAndCommit takes the
		// place of the plain commit. Otherwise the popis change and the inserted rows are
		// committed here.
		if (!Utils.isEmpty(collector.obpstavDone)) {
			
			EosCore.changeStavObpAndCommit(connection, xx, collector.obpstavDone);
		}
		else {
			connection.commit();
		}
		return xx;
	}
	
	
	private static boolean updateObphPopis(SqlConnection connection, String xx, String popis) throws Exception {
		
		// do obph.popis ukladaj zaznam oddelene CR+LF
		String sql = "UPDATE obph SET xc=xc+1,popis=SUBSTR(REPLACE(TRIM(CHR(10) from(?||CHR(10)||REPLACE(popis,CHR(13)||CHR(10),CHR(10)))),CHR(10),CHR(13)||CHR(10)),1,250) WHERE xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, popis);
		st.setString(2, xx);
		int updated = st.executeUpdate();
		connection.closeSafe(st);
		return updated > 0;
	}
	
	
	private static void validateCollectorObpsRows(XmlNode nodeRows) throws Exception {
		
		// An empty rows element passes validation, and the import then adds no rows.
		if (nodeRows.noneChildren()) return;
		for (XmlNode nodeRow : nodeRows.getChildren()) {

			XmlNodeUtils.checkRequiredValues(nodeRow, "id", "idtempl", "item", "quantity");
		}
	}
	
	
	private static void insertCollectorObpsRows(SqlConnection connection, String xh, XmlNode nodeRows) throws Exception {
		
		if (nodeRows.noneChildren()) return;
		int xn = 0;
		
		for (XmlNode nodeRow : nodeRows.getChildren()) {
			
			String xx = nodeRow.getValue("id");
			
			// A row whose id already exists in obps is skipped, so sending the same document again
			// does not duplicate records.
			if (existsXx(connection, "obps", xx)) continue;
			
			// The current maximum is read only when the first new row appears and is then
			// incremented for each inserted row. For example, maximum 4 and three new rows give 5,
			// 6 and 7, and skipped rows use no number.
			if (xn == 0) xn = loadMaxXn(connection, "obps", xh);
			xn++;

			// The device id becomes the record key passed to insertStd instead of staying a value.
			nodeRow.removeValue("id");
			nodeRow.renameValue("idtempl", "xh");
			nodeRow.renameValue("item", "kod");
			nodeRow.renameValue("quantity", "mn");
			nodeRow.renameValue("notice", "popis");
			// xh comes from idtempl, the template row, while obphxx carries the order, which is
			// the column loadMaxXn filters on.
			nodeRow.setValue("obphxx", xh);
			nodeRow.renameValue("place", "miesto");
			nodeRow.renameValue("batch", "sarza");
			nodeRow.renameValue("made", "d_vyroba");
			nodeRow.renameValue("expire", "d_spotreba");
			nodeRow.setValue("xn", Integer.toString(xn));
			
			XmlNodeUtils.insertStd(connection, "obps", xx, nodeRow);
		}
	}
	
	
	/**
	 * The table name is concatenated into the SQL; callers here pass only obph and obps.
	 */
	private static boolean existsXx(SqlConnection connection, String table, String xx) throws Exception {
		
		String sql = "SELECT 1 FROM " + table + " WHERE xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, xx);
		ResultSet rs = st.executeQuery();
		boolean exists = rs.next();
		connection.closeSafe(st);
		return exists;
	}
	
	
	/**
	 * The filter column is always obphxx, whatever table is passed.
	 */
	private static int loadMaxXn(SqlConnection connection, String table, String xh) throws Exception {
		
		String sql = "SELECT MAX(xn) FROM " + table + " WHERE obphxx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, xh);
		ResultSet rs = st.executeQuery();
		rs.next();
		// MAX over no rows still returns one row holding null, which getInt reads as 0, so the
		// first record of an order gets xn 1.
		int xn = rs.getInt(1);
		connection.closeSafe(st);
		return xn;
	}
	
	
	/**
	 * The header needs date, docnum and category, and the rows are checked and renamed before
	 * anything is inserted.
	 */
	private static String importCollectorExt(SqlConnection connection, XmlNode nodeDoc, Collector collector) throws Exception {

		XmlNodeUtils.checkRequiredValues(nodeDoc, "date", "docnum", "category");
		
		XmlNode nodeRows = XmlNodeUtils.getChildOneOrException(nodeDoc, "rows");
		validateCollectorExtRows(nodeRows);
		
		// The category is read before the renames below move it to typ.
		String categ = nodeDoc.getValue("category");

		// id and type are removed from the header node before it is inserted.
		nodeDoc.removeValue("id");
		nodeDoc.removeValue("type");
		
		nodeDoc.renameValue("date", "datum");
		nodeDoc.renameValue("docnum", "cislo");
		nodeDoc.renameValue("extdoc", "extcis");
		nodeDoc.renameValue("category", "typ");
		nodeDoc.renameValue("store", "sklad");
		nodeDoc.renameValue("notice", "poznamka");
		
		// New external documents start in stav '1'. They are tagged with the collector code cut to
		// 20 characters and with the kind that getCollectorDruhdok maps from the category.
		nodeDoc.setValue("stav", "1");
		nodeDoc.setValue("pda", Utils.strLeft(collector.kod, 20));
		nodeDoc.setValue("druhdok", getCollectorDruhdok(collector, categ));
		
		// Header and rows are inserted under one new xx, and a single commit follows both inserts.
		String xx = connection.getNewXx();
		XmlNodeUtils.insertStd(connection, "extdokh", xx, nodeDoc);
		XmlNodeUtils.insertStdRows(connection, "extdokr", xx, nodeRows);
		connection.commit();
		return xx;
	}
	

	/**
	 * Categories A, B, C, F and G map to the collector's druh settings; any other category gives a
	 * null druhdok.
	 */
	private static String getCollectorDruhdok(Collector collector, String categ) {
		
		if ("A".equals(categ)) return collector.druhA;
		if ("B".equals(categ)) return collector.druhB;
		if ("C".equals(categ)) return collector.druhC;
		if ("F".equals(categ)) return collector.druhF;
		if ("G".equals(categ)) return collector.druhG;
		return null;
	}
	

	/**
	 * Rows must exist and must not be empty.
	 */
	private static void validateCollectorExtRows(XmlNode nodeRows) throws Exception {

		if (nodeRows == null || nodeRows.noneChildren()) throw new Exception("XML data hasn't branch ROWS or branch ROWS is empty");
		
		for (XmlNode nodeRow : nodeRows.getChildren()) {

			XmlNodeUtils.checkRequiredValues(nodeRow, "item", "quantity");
			// Validation also renames row values to extdokr columns in place, so it has to run
			// before insertStdRows. idtempl becomes obvxx, which links the row to the template row
			// it came from.
			nodeRow.removeValue("id");
			nodeRow.renameValue("idtempl", "obvxx");
			nodeRow.renameValue("item", "kod");
			nodeRow.renameValue("quantity", "mn");
			nodeRow.renameValue("place", "miesto");
			nodeRow.renameValue("centre", "str");
			nodeRow.renameValue("contract", "zak");
			nodeRow.renameValue("calctag", "kp");
			nodeRow.renameValue("batch", "sarza");
			nodeRow.renameValue("made", "d_vyroba");
			nodeRow.renameValue("expire", "d_spotreba");
			nodeRow.renameValue("notice", "poznamka");
		}
	}
	
	
	// Tracker
	
	public static PreparedStatement executeStreamingTrackerHeads(SqlConnection connection, String storeDocId) throws Exception {
		
		// With a store document id, only that document's open tracker headers are listed; without
		// one, open headers from the last 365 days. Status '0' is the same state that
		// checkTrackerDocExistenceAndStatus requires before rows are added.
		boolean hasSklid = !Utils.isEmpty(storeDocId);
		
		String filter = "T.status='0'";
		if (hasSklid) filter += " AND T.xh=?";
		else filter += " AND T.datum>TRUNC(SYSDATE)-365";
		
		String sql =
			"SELECT count(*) over(),\n" +
			"T.xx id,\n" +
			"T.xh store_doc_id,\n" +
			"to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok store_doc_info,\n" +
			EXPRESSION_FIRMA_NAME_ANY + " company,\n" +
			"T.poznamka notice\n" +
			"FROM sktrackh T\n" +
			"JOIN skladh H ON H.xx=T.xh\n" +
			"LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n" +
			"WHERE " + filter + "\n" +
			"ORDER BY H.datum,H.druhdok,H.cdok";
		
		PreparedStatement st = connection.prepareStatement(sql);
		if (hasSklid) st.setString(1, storeDocId);
		st.executeQuery();
		return st;
	}
	
	
	public static PreparedStatement executeStreamingTrackerRows(SqlConnection connection, String trackerDocId) throws Exception {
		
		// Rows with an error are hidden, and the name falls back to nazovplu when nazov is null.
		String sql =
			"SELECT count(*) over(),\n" +
			"R.xx id,\n" +
			"R.sscc sscc,\n" +
			"R.uicode ui,\n" +
			"R.gtin gtin,\n" +
			"R.mn quantity,\n" +
			"R.kod code,\n" +
			"NVL(T.nazov,T.nazovplu) name,\n" +
			"T.mj unit\n" +
			"FROM sktrackr R\n" +
			"LEFT JOIN tovary T ON T.xx=R.kod\n" +
			"WHERE xh=? AND error IS NULL\n" +
			"ORDER BY R.xn";
		
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, trackerDocId);
		st.executeQuery();
		return st;
	}
	
	
	/**
	 * The GTIN must match exactly one barcode row. count(*) over() on the first row gives the
	 * total, so no match and several matches are both rejected before the item is read.
	 */
	public static String createTrackerRowUi(SqlConnection connection, String trackerDocId, String ui, String gtin, String barcode) throws Exception {
		
		// Podla zadaneho GTIN urci tovar a mnozstvo (male alebo velke balenie).
		
		String sql =
			"SELECT count(*) over(),B.balenie,T.xx,T.nazov,T.balenie,T.paleta FROM tovbarcode B JOIN tovary T ON T.xx=B.kod" +
			" WHERE B.barcode=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, gtin);
		ResultSet rs = st.executeQuery();
		if (!rs.next()) {
			connection.closeSafe(st);
			throw new ExceptionWarning("Nenájdený tovar pre GTIN " + gtin);
		}
		// For example, a GTIN shared by two items gives count 2 and the warning about several
		// items.
		int count = rs.getInt(1);
		if (count > 1) {
			connection.closeSafe(st);
			throw new ExceptionWarning("GTIN " + gtin + " obsahuje viac tovarov, počet " + count);
		}
		
		// The quantity follows the barcode's balenie mark: null means one unit, 'A' means the
		// item's balenie and 'B' its paleta. A missing or non-positive pack size, or any other
		// mark, is rejected. For example, a 'B' barcode on an item with paleta 48 records 48.
		BigDecimal quantity = BigDecimal.ONE;
		String barcodePck = rs.getString(2);
		String kod = rs.getString(3);
		String nazov = rs.getString(4);
		BigDecimal balenie = rs.getBigDecimal(5);
		BigDecimal paleta = rs.getBigDecimal(6);
		connection.closeSafe(st);
		
		String item = Utils.strExt(kod, " - ", nazov);
		
		// Nastav quantity podla balenia
		if (barcodePck != null) {
			
			if ("A".equals(barcodePck)) {
				if (balenie == null || balenie.signum() < 1) {
					throw new ExceptionWarning("Tovar " + item + " nemá zadané malé balenie");
				}
				quantity = balenie;
			}
			else if ("B".equals(barcodePck)) {
				if (paleta == null || paleta.signum() < 1) {
					throw new ExceptionWarning("Tovar " + item + " nemá zadané veľké balenie");
				}
				quantity = paleta;
			}
			else {
				throw new ExceptionWarning("GTIN " + gtin + " má neznámy typ balenia " + barcodePck);
			}
		}
		
		// test existencie dokladu a statusu
		checkTrackerDocExistenceAndStatus(connection, trackerDocId);
		
		// test existencie ui kodu v doklade
		checkTrackerRowExistenceUi(connection, trackerDocId, ui);
		
		// The document and duplicate checks run only after the GTIN lookup, so an unknown GTIN is
		// reported even on a closed document.
		String xx = connection.getNewXx();

		// xn is computed inside the INSERT as one above the document's current maximum, starting
		// at 1, and trackerDocId is bound twice for that reason. uitype is written as '2', the
		// same value the SSCC rows get.
		sql =
			"INSERT INTO sktrackr(xx,xc,xh,xn,xio,xid,kod,gtin,uitype,uicode,mn,poznamka)" +
			" VALUES(?,1,?,NVL((select max(xn) from sktrackr where xh=?),0)+1,?,SYSDATE,?,?,?,?,?,?)";
		st = connection.prepareStatement(sql);
		st.setString(1, xx);
		st.setString(2, trackerDocId);
		st.setString(3, trackerDocId);
		st.setString(4, connection.getClient());
		st.setString(5, kod);
		st.setString(6, gtin);
		st.setString(7, "2");
		st.setString(8, ui);
		st.setBigDecimal(9, quantity);
		st.setString(10, barcodeToNotice(barcode));
		st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
		
		return xx;
	}
	
	
	/**
	 * Pallet rows carry no item or GTIN; they always record quantity one, after the same document
	 * check and a duplicate check on the SSCC code.
	 */
	public static String createTrackerRowSscc(SqlConnection connection, String trackerDocId, String sscc, String barcode) throws Exception {
		
		// test existencie dokladu a statusu
		checkTrackerDocExistenceAndStatus(connection, trackerDocId);
		
		// test existencie sscc kodu v doklade
		checkTrackerRowExistenceSscc(connection, trackerDocId, sscc);
		
		String xx = connection.getNewXx();
		
		String sql =
			"INSERT INTO sktrackr(xx,xc,xh,xn,xio,xid,uitype,sscc,mn,poznamka)" +
			" VALUES(?,1,?,NVL((select max(xn) from sktrackr where xh=?),0)+1,?,SYSDATE,?,?,?,?)";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, xx);
		st.setString(2, trackerDocId);
		st.setString(3, trackerDocId);
		st.setString(4, connection.getClient());
		st.setString(5, "2");
		st.setString(6, sscc);
		st.setBigDecimal(7, BigDecimal.ONE);
		st.setString(8, barcodeToNotice(barcode));
		st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
		
		return xx;
	}
	
	
	// Znak FNC v ciarovom kode nahradi znakom '#' a orezi na dlzku poznamky
	private static String barcodeToNotice(String barcode) throws Exception {
		
		// Empty input gives null. Otherwise the FNC character becomes '#' and the text is cut to
		// 250 characters.
		if (Utils.isEmpty(barcode)) return null;
		String h = barcode.replace(FNC_CODE, '#');
		h = Utils.strTruncate(h, 250);
		return h;
	}
	
	
	/**
	 * The document must exist and still have status '0'; both failures are warnings.
	 */
	private static void checkTrackerDocExistenceAndStatus(SqlConnection connection, String trackerDocId) throws Exception {
		
		String sql = "SELECT status FROM sktrackh WHERE xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, trackerDocId);
		ResultSet rs = st.executeQuery();
		
		if (!rs.next()) {
			connection.closeSafe(st);
			throw new ExceptionWarning("Doklad už neexistuje");
		}
		String status = rs.getString(1);
		connection.closeSafe(st);
		if (!"0".equals(status)) throw new ExceptionWarning("Doklad už nie je v stave rozpracovaný");
	}
	
	
	/**
	 * One UI code may appear only once per tracker document.
	 */
	private static void checkTrackerRowExistenceUi(SqlConnection connection, String trackerDocId, String ui) throws Exception {
		
		String sql = "SELECT NULL FROM sktrackr WHERE xh=? AND uicode=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, trackerDocId);
		st.setString(2, ui);
		ResultSet rs = st.executeQuery();
		
		boolean exists = rs.next();
		connection.closeSafe(st);
		if (exists) throw new ExceptionWarning("V doklade už je UI kód " + ui);
	}
	
	
	/**
	 * One SSCC code may appear only once per tracker document.
	 */
	private static void checkTrackerRowExistenceSscc(SqlConnection connection, String trackerDocId, String sscc) throws Exception {
		
		String sql = "SELECT NULL FROM sktrackr WHERE xh=? AND sscc=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, trackerDocId);
		st.setString(2, sscc);
		ResultSet rs = st.executeQuery();
		
		boolean exists = rs.next();
		connection.closeSafe(st);
		if (exists) throw new ExceptionWarning("V doklade už je kód palety " + sscc);
	}
	
	
	public static void deleteTrackerRow(SqlConnection connection, String trackerRowId) throws Exception {
		
		// A row id that no longer exists deletes nothing and raises no error.
		PreparedStatement st = connection.prepareStatement("DELETE sktrackr WHERE xx=?");
		st.setString(1, trackerRowId);
		st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
	}
	

	// SKL
	
	public static String loadSklInfo(SqlConnection connection, Collector collector, String id) throws Exception {
		
		// Returns doc, kategoria and rsstav joined by '|', where doc is the formatted date, kind
		// and number.
		PreparedStatement st = connection.prepareStatement("SELECT to_char(datum,'DD.MM.YYYY')||' '||druhdok||'/'||cdok doc,kategoria,rsstav FROM skladh WHERE xx=?");
		st.setString(1, id);
		ResultSet rs = st.executeQuery();
		
		if (!rs.next()) {
			
			connection.closeSafe(st);
			throw new Exception("Skladový doklad '" + id + "' neexistuje");
		}
		String doc = rs.getString(1);
		String kategoria = rs.getString(2);
		String rsstav = rs.getString(3);
		connection.closeSafe(st);
		
		if (!"I".equals(kategoria) && !"J".equals(kategoria)) checkSklRowCount(connection, collector, id);
		
		String docInfo = doc + '|' + kategoria + '|' + rsstav;
		return docInfo;
	}
	
	
	/**
	 * Counts rows whose info_flag is null or 'N', and with a fixed store only rows of that store.
	 */
	private static void checkSklRowCount(SqlConnection connection, Collector collector, String id) throws Exception {
		
		PreparedStatement st;

		if (collector.fixny_sklad) {
		
			st = connection.prepareStatement("SELECT count(*) FROM skladr WHERE xh=? AND sklad=? AND (info_flag IS NULL OR info_flag='N')");
			st.setString(1, id);
			st.setString(2, collector.sklad);
		}
		else {
			
			st = connection.prepareStatement("SELECT count(*) FROM skladr WHERE xh=? AND (info_flag IS NULL OR info_flag='N')");
			st.setString(1, id);
		}
		ResultSet rs = st.executeQuery();
		rs.next();
		int count = rs.getInt(1);
		connection.closeSafe(st);
		
		if (count == 0) {
			
			if (collector.fixny_sklad) {
				throw new Exception("Skladový doklad '" + id + "' neobsahuje žiaden riadok pre sklad '" + collector.sklad + "'");
			}
			else {
				throw new Exception("Skladový doklad '" + id + "' neobsahuje žiaden riadok");
			}
		}
	}
	
	
	public static PreparedStatement executeStreamingSklDocs(SqlConnection connection, Collector collector, int rsfilter) throws Exception {
		
		String filterKategoria = "(H.kategoria<>'I' AND H.kategoria<>'J')";
		String filterDruhy = filterDruhy("H.druhdok", collector.druhySKL);
		String filterRsstav = filterSklRsstav(rsfilter);
		String filter = Utils.strExt("H.datum>TRUNC(SYSDATE)-365 AND " + filterKategoria + " AND " + filterRsstav, " AND ", filterDruhy);
		
		String sql =
			"SELECT count(*) over(),\n" +
			"H.xx id,\n" +
			"to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n" +
			"rsstav status,\n" +
			EXPRESSION_FIRMA_NAME_ANY + "||NVL2(H.popis,chr(10)||H.popis,'') notice\n" +
			"FROM skladh H\n" +
			"LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n" +
			"WHERE " + filter + "\n" +
			"ORDER BY H.rsstav,H.datum,H.druhdok,H.cdok";
		
		PreparedStatement st = connection.prepareStatement(sql);
		st.executeQuery();
		return st;
	}
	
	
	// orderType: 0 - xn, 1 - code, 2 - name, 3 - location, 4 - place
	public static PreparedStatement executeStreamingSklRows(SqlConnection connection, Collector collector, String id, int orderType) throws Exception {
		
		// test existencie dokladu
		PreparedStatement st = connection.prepareStatement("SELECT TNG.FirmaXX(firma,pobocka),kategoria FROM skladh WHERE xx=?");
		// The header supplies the company key through TNG.FirmaXX and the category, and a missing
		// header throws before any further query.
		st.setString(1, id);
		ResultSet rs = st.executeQuery();
		if (!rs.next()) {
			connection.closeSafe(st);
			throw new Exception("Skladový doklad '" + id + "' neexistuje");
		}
		String firmaxx = rs.getString(1);
		String kategoria = rs.getString(2);
		connection.closeSafe(st);
		
		// test existencie riadka
		checkSklRowCount(connection, collector, id);
		
		// nacitaj percento minimalnej exspiracie
		int firmaMinExpirePercent = loadFirmaMinExpirePercent(connection, firmaxx);

		// The company's minimum expiry percent both shapes the e column under ORDER_PLACE and is
		// streamed as the exp column.
		String columnExt = getColumnExt(orderType, firmaMinExpirePercent);
		
		String columnFlags = getColumnFlagsABCDE(connection, collector);
		
		// qr is the row's net quantity and qz the net sum of its records already in skladz. For
		// example, mnp 10 with records of 4 and 3 gives qr 10 and qz 7; a row without records gets
		// a null qz.
		String columnQR =
			"R.mnp-R.mnv";
		
		String columnQZ =
			"(select sum(mnp-mnv) from skladz where xh=R.xx)";
		
		String columnBarcode =
			"(select min(barcode) from tovbarcode where kod=T.xx and hlavny is not null)";
		
		// Only rows with info_flag null or 'N' are shown; a fixed store adds the second parameter.
		String filter = "R.xh=? AND (R.info_flag IS NULL OR R.info_flag='N')";
		if (collector.fixny_sklad) filter += " AND R.sklad=?";
		if (SKLDOKLAD_KATEGORIA_PREVOD.equals(kategoria)) filter += " AND mnv<>0";

		// The ORDER BY uses the aliases name and e, so those aliases must stay unchanged in the
		// select list.
		String order = getOrderWithCollector(orderType);
		
		String sql =
			"SELECT count(*) over(),R.xx id,R.xn r,R.sklad store,R.kod code," + columnQR + " qr," + columnQZ + " qz," +
			"R.popis notice," +
			columnExt + " e," +
			columnFlags + " f," +
			Integer.toString(firmaMinExpirePercent) + " exp,\n" +
			"NVL(R.znazov,T.nazov) name,T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2,\n" +
			columnBarcode + " b\n" +
			"FROM skladr R\n" +
			"LEFT JOIN tovary T ON T.xx=R.kod\n" +
			"WHERE " + filter + "\n" +
			"ORDER BY " + order;
		
		st = connection.prepareStatement(sql);
		// Bindings follow the filter: the document id first, then the store only when it is fixed.
		st.setString(1, id);
		if (collector.fixny_sklad) st.setString(2, collector.sklad);
		st.executeQuery();
		return st;
	}
	
	
	/**
	 * ORDER_LOCATION and ORDER_PLACE share the same ORDER BY and differ only in what getColumnExt
	 * puts into e.
	 */
	private static String getOrderWithCollector(int orderType) throws Exception {
		
		if (orderType == ORDER_XN) return "R.xn";
		if (orderType == ORDER_CODE) return "R.kod,R.xn";
		if (orderType == ORDER_NAME) return "name,R.kod,R.xn";
		if (orderType == ORDER_LOCATION) return "e,name,R.xn";
		if (orderType == ORDER_PLACE) return "e,name,R.xn";
		
		throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
	}
	
	
	// Vrati vyraz pre stlpec "e", podla ktoreho sa riadky usporiadaju
	private static String getColumnExt(int orderType, int minExpirePercent) throws Exception {
		
		if (orderType == ORDER_XN) return "null";
		if (orderType == ORDER_CODE) return "null";
		if (orderType == ORDER_NAME) return "null";
		if (orderType == ORDER_LOCATION) return "T.lokacia";
		if (orderType == ORDER_PLACE) return getColumnKeyPlace(minExpirePercent);
		
		throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
	}
	
	
	// Miesta podla spotreby
	private static String getColumnKeyPlace(int minExpirePercent) throws Exception {

		// For receipt rows, where mnp exceeds mnv, e is null. For other rows, e is the rsstav
		// place holding stock of the item in the row's store with the lowest expiry percent, ties
		// broken by the lowest place. A positive minimum drops places below it; for example, with
		// minimum 30, places at 20 and 45 percent give the 45 percent place.
		String expPrijem = "null";
		String expVydaj;
		
		if (minExpirePercent <= 0) {
			
			expVydaj = "(select min(miesto) keep (dense_rank first order by " + EXPRESSION_EXPIRE_PERCENT + ") from rsstav where kod=R.kod and sklad=R.sklad and stav>0)";
		}
		else {
			
			expVydaj = "(select min(miesto) keep (dense_rank first order by " + EXPRESSION_EXPIRE_PERCENT + ") from rsstav where kod=R.kod and sklad=R.sklad and stav>0 and " + EXPRESSION_EXPIRE_PERCENT + ">=" + Integer.toString(minExpirePercent) + ")";
		}
		
		String h =
		"(case when R.mnp>R.mnv then\n" + expPrijem + "\nelse\n" + expVydaj + "\nend)";
		
		return h;
	}

	
	/**
	 * An unknown company gives 0, and a null minexp also reads as 0. Values are clamped to 0..100,
	 * so 120 becomes 100 and -5 becomes 0.
	 */
	private static int loadFirmaMinExpirePercent(SqlConnection connection, String firmaxx) throws Exception {
		
		String sql = "SELECT minexp FROM firmy WHERE xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, firmaxx);
		ResultSet rs = st.executeQuery();
		if (!rs.next()) {
			connection.closeSafe(st);
			return 0;
		}
		
		int percent = rs.getInt(1);
		if (percent < 0) percent = 0;
		if (percent > 100) percent = 100;
		
		connection.closeSafe(st);
		return percent;
	}
	
	
	/**
	 * An order whose kind has no c_obp row is reported the same way as a missing order.
	 */
	private static boolean loadObpUseReservation(SqlConnection connection, String id) throws Exception {
		
		String sql =
			"SELECT C.rezerv FROM c_obp C\n" +
			"JOIN obph H ON H.druhdok=C.xx AND H.xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, id);
		ResultSet rs = st.executeQuery();
		if (!rs.next()) {
			connection.closeSafe(st);
			throw new Exception("Prijatá objednávka neexistuje");
		}
		String rezerv = rs.getString(1);
		connection.closeSafe(st);
		return rezerv != null;
	}
	
	/**
	 * Records are matched on xh, the document row id, and listed in their xn order.
	 */
	public static PreparedStatement executeStreamingSklRecords(SqlConnection connection, String id) throws Exception {
		
		String sql =
			"SELECT count(*) over(),xx id,mnp-mnv quantity,miesto place,sarza batch,d_vyroba made,d_spotreba expire,sscc,poznamka notice\n" +
			"FROM skladz\n" +
			"WHERE xh=?\n" +
			"ORDER BY xn";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, id);
		st.executeQuery();
		return st;
	}
	
	
	/**
	 * xh holds the document row id, so this removes every record of one document row.
	 */
	public static void deleteSklRecords(SqlConnection connection, String id) throws Exception {
		
		PreparedStatement st = connection.prepareStatement("DELETE skladz WHERE xh=?");
		st.setString(1, id);
		st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
	}
	
	
	/**
	 * Removes one record by its own id and commits; an unknown id deletes nothing.
	 */
	public static void deleteSklRecord(SqlConnection connection, String id) throws Exception {
		
		PreparedStatement st = connection.prepareStatement("DELETE skladz WHERE xx=?");
		st.setString(1, id);
		st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
	}
	

	// SKL - miesto vydaju
	
	public static PreparedStatement executeStreamingSklPlacesOut(SqlConnection connection, Collector collector, String store, String code) throws Exception {
		
		// An empty store falls back to the collector's store. Places whose stock is not zero,
		// negative included, are listed with their lot data and expiry percent.
		if (Utils.isEmpty(store)) store = collector.sklad;
		String sql =
			"SELECT count(*) over()," +
			"R.miesto place,M.nazov name,R.stav quantity,R.sarza batch,R.d_vyroba made,R.d_spotreba expire," +
			EXPRESSION_EXPIRE_PERCENT + " percent\n" +
			"FROM rsstav R\n" +
			"LEFT JOIN c_skmiesto M ON M.xx=R.miesto\n" +
			"WHERE R.kod=? AND R.sklad=? AND R.stav<>0 AND R.miesto IS NOT NULL\n" +
			"ORDER BY R.miesto";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, code);
		st.setString(2, store);
		st.executeQuery();
		return st;
	}
	
	
	public static PreparedStatement executeStreamingSklPlacesIn(SqlConnection connection, Collector collector, String store, String code) throws Exception {
		
		// Stock is summed per place, including places where it nets to zero, so every place the
		// item has used in the store is listed.
		if (Utils.isEmpty(store)) store = collector.sklad;
		String sql =
			"SELECT count(*) over()," +
			"R.miesto place,M.nazov name,NVL(SUM(R.stav),0) quantity\n" +
			"FROM rsstav R\n" +
			"LEFT JOIN c_skmiesto M ON M.xx=R.miesto\n" +
			"WHERE R.kod=? and R.sklad=? AND R.miesto IS NOT NULL\n" +
			"GROUP BY R.miesto,M.nazov\n" +
			"ORDER BY R.miesto";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, code);
		st.setString(2, store);
		st.executeQuery();
		return st;
	}
	
	
	public static PreparedStatement executeStreamingSklPlacesFree(SqlConnection connection, Collector collector, String store) throws Exception {
		
		if (Utils.isEmpty(store)) store = collector.sklad;
		// A place is free when no rsstav row shows positive stock on it. Places without a store
		// are offered for every store.
		String sql =
			"SELECT count(*) over(),xx place,nazov name FROM c_skmiesto WHERE (sklad is null or sklad=?) AND neaktivna IS NULL AND NOT EXISTS(select null from rsstav where miesto=c_skmiesto.xx and stav>0)";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, store);
		st.executeQuery();
		return st;
	}
	
	
	// Streaming - obsah miesta
	
	public static PreparedStatement executeStreamingSklPlaceItems(SqlConnection connection, Collector collector, String place) throws Exception {
		
		// verifyPlace throws for an unknown place or one without a store before the query runs;
		// its returned store is not used here.
		verifyPlace(connection, place);
		
		String sql =
			"SELECT count(*) over(),R.sklad store,R.kod code,T.nazov name,T.mj unit,SUM(R.stav) quantity\n" +
			"FROM rsstav R\n" +
			"LEFT JOIN tovary T ON T.xx=R.kod\n" +
			"WHERE miesto=?\n" +
			"GROUP BY R.sklad,R.kod,T.nazov,T.mj\n" +
			"HAVING SUM(R.stav)<>0\n" +
			"ORDER BY R.sklad,R.kod";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, place);
		st.executeQuery();
		return st;
	}
	
	
	// Uprava zaznamu
	
	// return: xx
	public static String saveSklRecord(SqlConnection connection, InputStream xml, Collector collector) throws Exception {

		// The XML carries one rec node, which needs idr, item and quantity; idz is present only
		// when an existing record is being edited.
		XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
		XmlNode nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "rec");
		
		XmlNodeUtils.checkRequiredValues(nodeDoc, "idr", "item", "quantity");
		
		String idr = nodeDoc.getValue("idr");
		String idz = nodeDoc.getValue("idz");
		String item = nodeDoc.getValue("item");
		BigDecimal q = XmlNodeUtils.getDecimal(nodeDoc, "quantity");
		String place = nodeDoc.getValue("place");
		String batch = nodeDoc.getValue("batch");
		Date made = XmlNodeUtils.getDateOnly(nodeDoc, "made");
		Date expire = XmlNodeUtils.getDateOnly(nodeDoc, "expire");
		String sscc = nodeDoc.getValue("sscc");
		String notice = nodeDoc.getValue("notice");

		// nacitaj riadok dokladu
		String sql = "SELECT xh,datum,sklad,kod,mnp,mnv FROM skladr WHERE xx=?";
		// The document row supplies the header id, date, store and which quantity side is used.
		// The record copies these values instead of taking them from the device.
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, idr);
		ResultSet rs = st.executeQuery();
		
		if (!rs.next()) {
			connection.closeSafe(st);
			throw new ExceptionWarning("Riadok skladového dokladu neexistuje");
		}
		String docxx = rs.getString(1);
		Date datum = rs.getDate(2);
		String store = rs.getString(3);
		String kod = rs.getString(4);
		BigDecimal mnp = rs.getBigDecimal(5);
		BigDecimal mnv = rs.getBigDecimal(6);
		connection.closeSafe(st);
		st = null;
		
		// skontroluj tovar
		if (!item.equals(kod)) {
			// The item sent by the device must equal the row's item code exactly.
			throw new Exception("V riadku dokladu je kód tovaru '" + kod + "', v zázname je '" + item + "'");
		}
		
		
		// skontroluj zadanie miesta
		if (!Utils.isEmpty(place)) {

			// A given place must belong to the row's store.
			String storeFromPlace = verifyPlace(connection, place);
			if (!storeFromPlace.equals(store)) throw new Exception("Miesto '" + place + "' je v sklade '" + storeFromPlace + "', v riadku dokladu je sklad '" + store + "'");
		}
		
		// Urci PV
		
		boolean receive = q.signum() > 0;
		// The record uses the side the row uses. An mnp row gives the record mnp and zero mnv; an
		// mnv row gives mnv and zero mnp. A positive device quantity counts as a receipt and a
		// negative one as an issue. For example, on an mnp row, +3 stores mnp 3; on an mnv row, -3
		// stores mnv 3 and +3 stores mnv -3.
		q = q.abs();
		
		if (mnp != null && mnp.signum() != 0) {
			
			mnp = receive ? q : q.negate();
			mnv = BigDecimal.ZERO;
		}
		else if (mnv != null && mnv.signum() != 0) {
			
			mnv = receive ? q.negate() : q;
			mnp = BigDecimal.ZERO;
		}
		else throw new Exception("V riadku dokladu nie je MNP ani MNV");
		
		// insert ak idz nie je zadane, inak update

		
		if (Utils.isEmpty(idz)) {

			// A new record gets xn one above the row's current maximum, and idr is bound both as
			// xh and in that subquery. made and expire are bound as dates only.
			idz = connection.getNewXx();
			sql =
				"INSERT INTO skladz(xx,xh,skladhxx,datum,sklad,kod,mnp,mnv,miesto,sarza,d_vyroba,d_spotreba,sscc,poznamka,xn)\n" +
				"VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,NVL((select max(xn) from skladz where xh=?),0)+1)";
			st = connection.prepareStatement(sql);
			st.setString(1, idz);
			st.setString(2, idr);
			st.setString(3, docxx);
			st.setDate(4, connection.getSqlDate(datum));
			st.setString(5, store);
			st.setString(6, item);
			st.setBigDecimal(7, mnp);
			st.setBigDecimal(8, mnv);
			st.setString(9, place);
			st.setString(10, batch);
			st.setDate(11, connection.getSqlDate(made));
			st.setDate(12, connection.getSqlDate(expire));
			st.setString(13, sscc);
			st.setString(14, notice);
			st.setString(15, idr);
		}
		else {
			
			// Every field is rewritten by idz. An idz that matches no record changes nothing, and
			// idz is returned either way.
			sql =
				"UPDATE skladz SET xh=?,skladhxx=?,datum=?,sklad=?,kod=?,mnp=?,mnv=?,miesto=?,sarza=?,d_vyroba=?,d_spotreba=?,sscc=?,poznamka=?,xc=xc+1" +
				" WHERE xx=?";
			st = connection.prepareStatement(sql);
			st.setString(1, idr);
			st.setString(2, docxx);
			st.setDate(3, connection.getSqlDate(datum));
			st.setString(4, store);
			st.setString(5, item);
			st.setBigDecimal(6, mnp);
			st.setBigDecimal(7, mnv);
			st.setString(8, place);
			st.setString(9, batch);
			st.setDate(10, connection.getSqlDate(made));
			st.setDate(11, connection.getSqlDate(expire));
			st.setString(12, sscc);
			st.setString(13, notice);
			st.setString(14, idz);
		}
		
		st.executeUpdate();
		
		connection.commit();
		connection.closeSafe(st);
		return idz;
		
	}

	
	// ST presuny
	
	public static PreparedStatement executeStreamingRsMoveDocs(SqlConnection connection, Collector collector) throws Exception {
		
		// Lists move documents: kinds whose c_skdok category is I, rsstav '0' and dated within 365
		// days. Each comes with its creator and the number of records in skladz.
		String filterDruhy =
			"H.druhdok in (select xx from c_skdok where kategoria='I')";
		String filterRsstav = "H.rsstav='0'";
		String filter = Utils.strExt("H.datum>TRUNC(SYSDATE)-365 AND " + filterRsstav, " AND ", filterDruhy);

		String sql =
			"SELECT count(*) over(),\n" +
			"H.xx id,\n" +
			"to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n" +
			"H.xio creator,\n" +
			"H.popis notice,\n" +
			"(select count(*) from skladz where skladhxx=H.xx) rowscount\n" +
			"FROM skladh H\n" +
			"WHERE " + filter + "\n" +
			"ORDER BY H.datum,H.druhdok,H.cdok";
		
		PreparedStatement st = connection.prepareStatement(sql);
		st.executeQuery();
		return st;
	}
	
	
	public static PreparedStatement executeStreamingRsMoveRows(SqlConnection connection, Collector collector, String id, int orderType) throws Exception {
		
		// Move records are tied to their header through skladhxx, because their xh holds '*' (see
		// saveRsMoveRecord).
		String filter = "R.skladhxx=?";

		// getColumnExtRs has no ORDER_PLACE case, so that order type throws here even though
		// getOrderWithCollector accepts it.
		String columnExt = getColumnExtRs(orderType);
		
		String columnFlags = getColumnFlagsABCDE(connection, collector);
		
		String order =
			getOrderWithCollector(orderType);
		
		// place_out is the place the goods leave, miesto, and place_in is the target, miesto2; the
		// quantity streamed is mnv.
		String sql =
			"SELECT count(*) over(),R.xx id,R.xn r,R.mnv quantity,R.kod code,R.poznamka notice,R.sklad store,R.miesto place_out,R.miesto2 place_in,R.sarza batch,R.d_vyroba made,R.d_spotreba expire,\n" +
			columnExt + " e," +
			columnFlags + " f,\n" +
			"T.nazov name,T.mj u,T.mjbal u1,T.balenie v1,T.mjpal u2,T.paleta v2\n" +
			"FROM skladz R\n" +
			"LEFT JOIN tovary T ON T.xx=R.kod\n" +
			"WHERE " + filter + "\n" +
			"ORDER BY " + order;
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, id);
		st.executeQuery();
		return st;
	}
	
	
	private static String getColumnExtRs(int orderType) throws Exception {
		
		if (orderType == ORDER_XN) return "null";
		if (orderType == ORDER_CODE) return "null";
		if (orderType == ORDER_NAME) return "null";
		if (orderType == ORDER_LOCATION) return "T.lokacia";
		
		throw new Exception("Nepodporovaný typ usporiadania '" + orderType + "'");
	}
	
	
	/**
	 * An empty placeIn skips the checks and clears miesto2. Otherwise the new place must differ
	 * from the record's current place and lie in the record's store.
	 */
	public static void updateRsMoveRow(SqlConnection connection, Collector collector, String id, String placeIn) throws Exception {

		if (!Utils.isEmpty(placeIn)) {
			
			PreparedStatement st = connection.prepareStatement("SELECT sklad,miesto FROM skladz WHERE xx=?");
			st.setString(1, id);
			ResultSet rs = st.executeQuery();
			if (!rs.next()) {
				connection.closeSafe(st);
				throw new ExceptionWarning("Záznam bol medzičasom zmazaný");
			}
			String store = rs.getString(1);
			String placeOut = rs.getString(2);
			connection.closeSafe(st);
			st = null;
			
			if (placeIn.equals(placeOut)) throw new Exception("Miesto výberu '" + placeOut + "' je rovnaké ako nové miesto uloženia");
			
			// skontroluj zadanie miesta
			String storeIn = verifyPlace(connection, placeIn);
			if (!store.equals(storeIn)) throw new Exception("Miesto '" + placeIn + "' je v sklade '" + storeIn + "' má byť zo skladu '" + store + "'");
		}
		
		// A record removed in the meantime shows up as zero updated rows after the commit and is
		// reported as a warning.
		PreparedStatement st = connection.prepareStatement("UPDATE skladz SET miesto2=?, xc=xc+1 where xx=?");
		st.setString(1, placeIn);
		st.setString(2, id);
		int updated = st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
		
		if (updated == 0) throw new ExceptionWarning("Záznam bol medzičasom zmazaný");
	}
	
	
	public static String createRsMoveDoc(SqlConnection connection, Collector collector) throws Exception {
		
		// A new move header gets category I, rsstav '0', kind ZM and today's date. cdok is one
		// above the highest ZM number dated this calendar year, for example 17 after 16, and
		// starts again at 1 in a new year.
		String xx = connection.getNewXx();
		
		String sql =
			"INSERT INTO skladh(xx,xc,xio,xid,kategoria,rsstav,druhdok,datum,cdok)" +
			" VALUES(?,1,?,SYSDATE,?,?,?,TRUNC(SYSDATE),NVL((select max(cdok) from skladh where datum between trunc(sysdate,'y') and (add_months(trunc(sysdate,'y'),12)-1) and druhdok=?),0)+1)";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, xx);
		st.setString(2, connection.getClient());
		st.setString(3, "I");
		st.setString(4, "0");
		st.setString(5, DRUHDOK_ZM);
		st.setString(6, DRUHDOK_ZM);
		st.executeUpdate();
		
		connection.commit();
		connection.closeSafe(st);
		
		return xx;
	}
	
	
	public static void deleteRsMoveDoc(SqlConnection connection, Collector collector, String id) throws Exception {
		
		// One query fetches category, state and the number of records, which decide whether
		// deletion is allowed.
		PreparedStatement st = connection.prepareStatement("SELECT kategoria,rsstav,(select count(*) from skladz where skladhxx=skladh.xx) rowscount FROM skladh WHERE xx=?");
		st.setString(1, id);
		ResultSet rs = st.executeQuery();
		
		// skontroluj RSSTAV a kategoriu
		
		if (!rs.next()) {
			connection.closeSafe(st);
			throw new ExceptionWarning("Skladový doklad '" + id + "' neexistuje");
		}
		String kategoria = rs.getString(1);
		String rsstav = rs.getString(2);
		int rowscount = rs.getInt(3);
		connection.closeSafe(st);
		
		if (!"I".equals(kategoria)) throw new Exception("Skladový doklad '" + id + "' nie je kategorie Zmena miesta");
		if (!"0".equals(rsstav)) throw new Exception("Skladový doklad '" + id + "' už nie je rozpracovaný doklad");
		if (rowscount != 0) throw new Exception("Skladový doklad '" + id + "' nie je prázdny");
		
		// zmaz
		
		st = connection.prepareStatement("DELETE SKLADZ WHERE skladhxx=?");
		st.setString(1, id);
		st.executeUpdate();
		connection.closeSafe(st);
		
		st = connection.prepareStatement("DELETE SKLADR WHERE xh=?");
		st.setString(1, id);
		st.executeUpdate();
		connection.closeSafe(st);
		
		st = connection.prepareStatement("DELETE SKLADH WHERE xx=?");
		st.setString(1, id);
		st.executeUpdate();
		
		connection.commit();
		connection.closeSafe(st);
	}
	

	// return: xx
	public static String saveRsMoveRecord(SqlConnection connection, InputStream xml, Collector collector) throws Exception {
		
		// The collector's store is written into every move record, and both places must belong to
		// it.
		String store = collector.sklad;
		
		XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
		XmlNode nodeDoc = XmlNodeUtils.getChildAloneOrException(nodeRoot, "rec");
		
		XmlNodeUtils.checkRequiredValues(nodeDoc, "idh", "item", "quantity", "place_out");
		
		String idh = nodeDoc.getValue("idh");
		String idz = nodeDoc.getValue("idz");
		String item = nodeDoc.getValue("item");
		BigDecimal q = XmlNodeUtils.getDecimal(nodeDoc, "quantity");
		String placeOut = nodeDoc.getValue("place_out");
		String placeIn = nodeDoc.getValue("place_in");
		String batch = nodeDoc.getValue("batch");
		Date made = XmlNodeUtils.getDateOnly(nodeDoc, "made");
		Date expire = XmlNodeUtils.getDateOnly(nodeDoc, "expire");
		String notice = nodeDoc.getValue("notice");

		// skontroluj RSSTAV a kategoriu
		
		PreparedStatement st = connection.prepareStatement("SELECT kategoria,rsstav,datum FROM skladh WHERE xx=?");
		st.setString(1, idh);
		ResultSet rs = st.executeQuery();
		
		if (!rs.next()) {
			connection.closeSafe(st);
			throw new ExceptionWarning("Skladový doklad '" + idh + "' neexistuje");
		}
		String kategoria = rs.getString(1);
		String rsstav = rs.getString(2);
		Date datum = rs.getDate(3);
		
		connection.closeSafe(st);
		st = null;
		
		if (!"I".equals(kategoria)) throw new Exception("Skladový doklad '" + idh + "' nie je kategorie Zmena miesta");
		if (!"0".equals(rsstav)) throw new Exception("Skladový doklad '" + idh + "' už nie je rozpracovaný doklad");
		
		
		// skontroluj miesto vyberu
		String storeOut = verifyPlace(connection, placeOut);
		// The source place must exist and belong to the collector's store.
		if (!storeOut.equals(store)) throw new Exception("Miesto '" + placeOut + "' je v sklade '" + storeOut + "', Collector má v konfigurácii sklad '" + store + "'");
		
		
		if (!Utils.isEmpty(placeIn)) {
			
			if (placeIn.equals(placeOut)) throw new Exception("Miesto výberu '" + placeOut + "' je rovnaké ako nové miesto uloženia");
			
			// skontroluj zadanie miesta
			String storeIn = verifyPlace(connection, placeIn);
			if (!storeIn.equals(store)) throw new Exception("Miesto '" + placeIn + "' je v sklade '" + storeIn + "', Collector má v konfigurácii sklad '" + store + "'");
		}
		
		// A null or zero quantity is rejected after the place checks.
		if (q == null || q.signum() == 0) throw new Exception("Záznam presunu nemá množstvo");

		// '*' goes into xh in place of a document row id. The link to the header is skladhxx,
		// which the move queries and the xn numbering use.
		String idr_asterix = "*";
		
		// insert ak idz nie je zadane, inak update
		
		if (Utils.isEmpty(idz)) {
			
			idz = connection.getNewXx();
			// mnp is fixed at 0 and the quantity goes into mnv exactly as sent, without the sign
			// handling of saveSklRecord. xn is one above the header's maximum, so idh is bound
			// twice.
			String sql =
				"INSERT INTO skladz(xx,xh,skladhxx,datum,kod,mnp,mnv,sklad,miesto,miesto2,sarza,d_vyroba,d_spotreba,poznamka,xn)\n" +
				"VALUES(?,?,?,?,?,0,?,?,?,?,?,?,?,?,NVL((select max(xn) from skladz where skladhxx=?),0)+1)";
			st = connection.prepareStatement(sql);
			st.setString(1, idz);
			st.setString(2, idr_asterix);
			st.setString(3, idh);
			st.setDate(4, connection.getSqlDate(datum));
			st.setString(5, item);
			st.setBigDecimal(6, q);
			st.setString(7, store);
			st.setString(8, placeOut);
			st.setString(9, placeIn);
			st.setString(10, batch);
			st.setDate(11, connection.getSqlDate(made));
			st.setDate(12, connection.getSqlDate(expire));
			st.setString(13, notice);
			st.setString(14, idh);
		}
		else {
			
			// The update rewrites the same fields by idz and leaves mnp and xn unchanged.
			String sql =
				"UPDATE skladz SET xh=?,skladhxx=?,datum=?,kod=?,mnv=?,sklad=?,miesto=?,miesto2=?,sarza=?,d_vyroba=?,d_spotreba=?,poznamka=?,xc=xc+1\n" +
				"WHERE xx=?";
			st = connection.prepareStatement(sql);
			st.setString(1, idr_asterix);
			st.setString(2, idh);
			st.setDate(3, connection.getSqlDate(datum));
			st.setString(4, item);
			st.setBigDecimal(5, q);
			st.setString(6, store);
			st.setString(7, placeOut);
			st.setString(8, placeIn);
			st.setString(9, batch);
			st.setDate(10, connection.getSqlDate(made));
			st.setDate(11, connection.getSqlDate(expire));
			st.setString(12, notice);
			st.setString(13, idz);
		}
		
		st.executeUpdate();
		
		connection.commit();
		connection.closeSafe(st);
		return idz;
	}
	

	/**
	 * Returns the store of a place. Empty input returns null without a query, and an unknown place
	 * or one without a store throws a warning.
	 */
	private static String verifyPlace(SqlConnection connection, String place) throws Exception {
		
		if (Utils.isEmpty(place)) return null;
		String sql = "SELECT sklad FROM c_skmiesto WHERE xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, place);
		ResultSet rs = st.executeQuery();
		
		if (!rs.next()) {
			connection.closeSafe(st);
			throw new ExceptionWarning("Miesto '" + place + "' nie je v zozname skladových miest");
		}
		String store = rs.getString(1);
		connection.closeSafe(st);
		if (Utils.isEmpty(store)) throw new ExceptionWarning("Miesto '" + place + "' nemá v zozname miest zadaný sklad");
		
		return store;
	}
	
	
	// SN (vyrobne cisla)
	
	public static PreparedStatement executeStreamingSnDocs(SqlConnection connection, Collector collector, int snfilter) throws Exception {
		
		// Looks 30 days back at documents of categories A, B, D and G that contain items with
		// Vyrcislo set. qt is the rounded mnp+mnv of those rows, and qa is the count of serial
		// numbers attached on the receipt or issue side. snfilter 1 keeps only documents where the
		// two differ; for example, rows totalling 5 with 3 numbers attached give qt 5 and qa 3 and
		// pass.
		String filterDoc = "H.datum>TRUNC(SYSDATE)-30 AND H.kategoria IN('A','B','D','G')";
		String filterSn = null;
		if (snfilter == 1) filterSn = "(R.Mnp+R.Mnv<>NVL(P.Pocet,0)+NVL(V.Pocet,0))";
		String filter = Utils.strExt(filterDoc, " AND ", filterSn);
		
		String sql =
			"SELECT count(*) over(),H.xx id,\n" +
			"to_char(H.datum,'DD.MM.YYYY')||' '||H.druhdok||'/'||H.cdok doc,\n" +
			EXPRESSION_FIRMA_NAME_ANY + "||NVL2(H.popis,chr(10)||H.popis,'') notice,\n" +
			"ROUND(R.Mnp+R.Mnv) qt,\n" +
			"NVL(P.Pocet,0)+NVL(V.Pocet,0) qa\n" +
			"FROM skladh H\n" +
			"LEFT JOIN firmy F ON F.xx=TNG.FirmaXX(H.firma,H.pobocka)\n" +
			"JOIN (SELECT R.Xh, sum(R.Mnp) as Mnp, sum(R.Mnv) as Mnv FROM SKLADR R JOIN TOVARY T ON (T.Xx=R.Kod)\n" +
			"WHERE R.Datum>TRUNC(SYSDATE)-30 and T.Vyrcislo IS NOT NULL\n" +
			"GROUP BY R.Xh) R ON (R.Xh=H.Xx)\n" +
			"LEFT JOIN (SELECT V.P_xx as Xh, count(*) as Pocet FROM VYR_CISLA V JOIN SKLADH H ON (H.Xx=V.P_xx) WHERE H.Datum>TRUNC(SYSDATE)-30 GROUP BY V.P_xx) P ON (P.Xh=H.Xx)\n" +
			"LEFT JOIN (SELECT V.V_xx as Xh, count(*) as Pocet FROM VYR_CISLA V JOIN SKLADH H ON (H.Xx=V.V_xx) WHERE H.Datum>TRUNC(SYSDATE)-30 GROUP BY V.V_xx) V ON (V.Xh=H.Xx)\n" +
			"WHERE " + filter + "\n" +
			"ORDER BY H.datum desc,H.druhdok desc,H.cdok desc";
		
		PreparedStatement st = connection.prepareStatement(sql);
		st.executeQuery();
		return st;
	}
	
	
	public static PreparedStatement executeStreamingSnRows(SqlConnection connection, Collector collector, String id, int snorder) throws Exception {
		
		// For each item, only positive mnp and positive mnv are summed. pv is 'P' when the
		// received sum is positive and 'V' otherwise, matching PV_PRIJEM and PV_VYDAj. The
		// document id is bound three times.
		String order;
		
		// 1=podla nazvu, 2=podla poradia riadku, inak podla kodu
		if (snorder == 1) order = "T.nazov";
		else if (snorder == 2) order = "R.xn";
		else order = "T.xx";
		
		String sql =
			"SELECT count(*) over(),\n" +
			"T.Xx code,T.Nazov name,ROUND(R.Mnp+R.Mnv) qt,NVL(P.Pocet,0)+NVL(V.Pocet,0) qa,CASE WHEN R.Mnp>0 THEN 'P' ELSE 'V' END pv\n" +
			"FROM TOVARY T\n" +
			"JOIN (SELECT Kod, sum(case when Mnp>0 then Mnp else 0 end) Mnp, sum(case when Mnv>0 then Mnv else 0 end) Mnv, min(Xn) xn FROM SKLADR R WHERE R.Xh=? GROUP BY Kod) R ON R.Kod=T.Xx\n" +
			"LEFT JOIN (SELECT Kod, count(*) as Pocet FROM VYR_CISLA WHERE P_xx=? GROUP BY Kod) P ON P.Kod=T.Xx\n" +
			"LEFT JOIN (SELECT Kod, count(*) as Pocet FROM VYR_CISLA WHERE V_xx=? GROUP BY Kod) V ON V.Kod=T.Xx\n" +
			"WHERE T.Vyrcislo IS NOT NULL\n" +
			"ORDER BY " + order;
		
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, id);
		st.setString(2, id);
		st.setString(3, id);
		st.executeQuery();
		return st;
	}
	
	
	public static PreparedStatement executeStreamingSnList(SqlConnection connection, Collector collector, String id, String code, String pv) throws Exception {
		
		String filter;
		
		// Lists the serial numbers of one item attached to the document on the side that pv
		// selects.
		if (PV_PRIJEM.equals(pv)) filter = "p_xx=? AND kod=?";
		else if (PV_VYDAj.equals(pv)) filter = "v_xx=? AND kod=?";
		else throw new Exception("Príznak PV má hodnotu " + pv);
		
		String sql =
			"SELECT count(*) over(),\n" +
			"vyr_cislo sn\n" +
			"FROM vyr_cisla\n" +
			"WHERE " + filter + "\n" +
			"ORDER BY vyr_cislo";
		
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, id);
		st.setString(2, code);
		st.executeQuery();
		return st;
	}
	
	
	/**
	 * Dispatches on pv; both sides return the xx of the serial number record.
	 */
	public static String attachSn(SqlConnection connection, String id, String doc, String code, String pv, String sn) throws Exception {
		
		if (PV_PRIJEM.equals(pv)) return attachSnP(connection, id, doc, code, sn);
		if (PV_VYDAj.equals(pv)) return attachSnV(connection, id, doc, code, sn);
		
		throw new Exception("Príznak PV má hodnotu " + pv);
	}
	
	
	/**
	 * The number is looked up by item and value. When it is absent, it is created already attached
	 * to this receipt document and committed.
	 */
	private static String attachSnP(SqlConnection connection, String id, String doc, String code, String sn) throws Exception {

		String sql = "SELECT xx,p_xx FROM vyr_cisla WHERE kod=? and vyr_cislo=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, code);
		st.setString(2, sn);
		ResultSet rs = st.executeQuery();
		
		String xx = null;
		String docxx = null;
		if (rs.next()) {
			
			xx = rs.getString(1);
			docxx = rs.getString(2);
		}
		connection.closeSafe(st);
		st = null;

		// Ak neexistuje, vytvor nove vyrobne cislo
		
		if (xx == null) {
			
			xx = connection.getNewXx();
			st = connection.prepareStatement("INSERT INTO vyr_cisla(xx,xio,kod,vyr_cislo,p_xx,p_doklad) VALUES(?,?,?,?,?,?)");
			st.setString(1, xx);
			st.setString(2, connection.getClient());
			st.setString(3, code);
			st.setString(4, sn);
			st.setString(5, id);
			st.setString(6, doc);
			st.executeUpdate();
			connection.commit();
			connection.closeSafe(st);
			return xx;
		}

		// Vyrobne cislo uz je pridelene v niektorom doklade

		if (!Utils.isEmpty(docxx)) {
			
			// A number whose receipt side is already taken cannot be attached again; the two
			// messages tell this document apart from another one.
			if (id.equals(docxx)) {
			
				throw new ExceptionWarning("Výrobné číslo '" + sn + "' už je pridelené v tomto doklade");
			}
			else {
				
				throw new ExceptionWarning("Výrobné číslo '" + sn + "' už je pridelené v inom doklade");
			}
		}
		
		// Vyrobne cislo nebolo pridelene, priraz k dokladu
		
		st = connection.prepareStatement("UPDATE vyr_cisla SET xuo=?,p_xx=?,p_doklad=? WHERE xx=?");
		st.setString(1, connection.getClient());
		st.setString(2, id);
		st.setString(3, doc);
		st.setString(4, xx);
		int updated = st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
		
		if (updated == 0) throw new ExceptionWarning("Výrobné číslo '" + sn + "' bolo medzičasom zmazané");
		
		return xx;
	}
	
	
	/**
	 * Same flow as attachSnP on the v_xx and v_doklad columns. The receipt and issue sides are
	 * checked separately, so one number can be attached once on each side.
	 */
	private static String attachSnV(SqlConnection connection, String id, String doc, String code, String sn) throws Exception {

		String sql = "SELECT xx,v_xx FROM vyr_cisla WHERE kod=? and vyr_cislo=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, code);
		st.setString(2, sn);
		ResultSet rs = st.executeQuery();
		
		String xx = null;
		String docxx = null;
		if (rs.next()) {
			
			xx = rs.getString(1);
			docxx = rs.getString(2);
		}
		connection.closeSafe(st);
		st = null;
		
		// Ak neexistuje, vytvor nove vyrobne cislo
		
		if (xx == null) {
			
			xx = connection.getNewXx();
			st = connection.prepareStatement("INSERT INTO vyr_cisla(xx,xio,kod,vyr_cislo,v_xx,v_doklad) VALUES(?,?,?,?,?,?)");
			st.setString(1, xx);
			st.setString(2, connection.getClient());
			st.setString(3, code);
			st.setString(4, sn);
			st.setString(5, id);
			st.setString(6, doc);
			st.executeUpdate();
			connection.commit();
			connection.closeSafe(st);
			return xx;
		}
		
		// Vyrobne cislo uz je pridelene v niektorom doklade
		
		if (!Utils.isEmpty(docxx)) {
		
			if (id.equals(docxx)) {
				
				throw new ExceptionWarning("Výrobné číslo '" + sn + "' už je pridelené v tomto doklade");
			}
			else {
				
				throw new ExceptionWarning("Výrobné číslo '" + sn + "' už je pridelené v inom doklade");
			}
		}
		
		// Vyrobne cislo nebolo pridelene, priraz k dokladu
		
		st = connection.prepareStatement("UPDATE vyr_cisla SET xuo=?,v_xx=?,v_doklad=? WHERE xx=?");
		st.setString(1, connection.getClient());
		st.setString(2, id);
		st.setString(3, doc);
		st.setString(4, xx);
		int updated = st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
		
		if (updated == 0) throw new ExceptionWarning("Výrobné číslo '" + sn + "' bolo medzičasom zmazané");
		
		return xx;
	}
	
	
	public static void detachSn(SqlConnection connection, String id, String code, String pv, String sn) throws Exception {
		
		String sql;
		
		// Clears the attachment together with its warranty date and note, but only while the
		// number is still attached to this document. Otherwise nothing changes and no error is
		// raised.
		if (PV_PRIJEM.equals(pv)) {
			
			sql =
				"UPDATE vyr_cisla SET p_xx=null,p_doklad=null,p_zaruka_dat=null,p_poznamka=null WHERE kod=? AND vyr_cislo=? AND p_xx=?";
		}
		else if (PV_VYDAj.equals(pv)) {
			
			sql =
				"UPDATE vyr_cisla SET v_xx=null,v_doklad=null,v_zaruka_dat=null,v_poznamka=null WHERE kod=? AND vyr_cislo=? AND v_xx=?";
		}
		else throw new Exception("Príznak PV má hodnotu " + pv);
		
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1, code);
		st.setString(2, sn);
		st.setString(3, id);
		st.executeUpdate();
		connection.commit();
		connection.closeSafe(st);
	}
}

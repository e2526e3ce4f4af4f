/*
 * Supports cancelling (storno) an invoice together with its DL, using the storno settings in
 * ConfigPpg. loadStornoFav finds an invoice by key, or by the configured df plus invoice number,
 * and reports it with its linked DL. createStornoDlAndFa parses the chosen rows from XML. It
 * copies the old skladh header and the selected skladr rows into a new DL with negated quantities
 * and recomputed sums. It then builds a new invoice from that DL through Fav, ending with
 * Fav.insertAndCommit.
 */
package tangram.services.eos;

import java.io.InputStream;
import java.math.BigDecimal;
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
import tangram.services.ConfigPpg;
import tangram.services.SqlConnection;
import tangram.services.SqlUtils;
import tangram.services.Utils;
import tangram.services.XmlNode;
import tangram.services.XmlNodeUtils;
import tangram.services.eos.data.ResultPpgFavLoad;

public final class EosPpg
{
	private EosPpg()
	{
		//
	}
	
	/**
	 * Returns exists false when no invoice matches, yet cfgDf and cfgMaxDays are always filled.
	 * With idIsXx false, id is an invoice number within cfg.stornoDfOrig, and the newest by
	 * d_vystav wins among several matches; xx is set even if the later load finds nothing.
	 */
	public static ResultPpgFavLoad loadStornoFav(SqlConnection conn, String id, boolean idIsXx) throws Exception
	{
		ConfigPpg cfg = App.getConfigPpg();
		// A configuration problem aborts before any query runs.
		String error = cfg.checkForStorno();
		if (error != null)
			throw new Exception(error);
		// ----- result
		ResultPpgFavLoad result = new ResultPpgFavLoad();
		result.cfgDf = cfg.stornoDfOrig;
		result.cfgMaxDays = cfg.stornoMaxDays;
		result.exists = false;
		// ----- find fakturaxx
		String faxx;
		if (idIsXx)
		{
			faxx = id;
		}
		else
		{
			// search by "df.faktc"
			PreparedStatement st = conn.prepareStatement("SELECT xx FROM fav WHERE df=? and faktc=? ORDER BY d_vystav DESC");
			st.setString(1, cfg.stornoDfOrig);
			st.setString(2, id);
			ResultSet rs = st.executeQuery();
			if (!rs.next())
			{
				conn.closeSafe(st);
				return result; // faktura sa nenašla
			}
			faxx = rs.getString(1); // najnovšia faktúra podľa datumu vystavenia
			conn.closeSafe(st);
		}
		result.xx = faxx;
		// ----- load fav
		PreparedStatement st = conn.prepareStatement("SELECT df,faktc,d_vystav,firma,pobocka,vs,sumuhr FROM fav WHERE xx=?");
		st.setString(1, faxx);
		ResultSet rs = st.executeQuery();
		if (!rs.next())
		{
			conn.closeSafe(st);
			return result; // faktura sa nenašla
		}
		// ----- vysledok mame ma faktúra
		result.exists = true;
		result.xx = faxx;
		result.df = rs.getString(1);
		result.faktc = rs.getString(2);
		result.vystavene = rs.getDate(3);
		result.firma = rs.getString(4);
		result.pobocka = rs.getString(5);
		result.vs = rs.getString(6);
		result.suma = rs.getBigDecimal(7);
		conn.closeSafe(st);
		// ----- DL
		st = conn.prepareStatement("SELECT COUNT(*) OVER() count,R.skladhxx xx,H.druhdok||'/'||H.cdok dl FROM favrozuct R LEFT JOIN skladh H ON H.xx=R.skladhxx WHERE R.xh=? AND R.typ=?");
		st.setString(1, faxx);
		st.setString(2, "X");
		rs = st.executeQuery();
		result.dlcount = 0;
		if (rs.next())
		{
			result.dlcount = rs.getInt(1);
			result.dlxx = rs.getString(2);
			result.dl = rs.getString(3);
		}
		conn.closeSafe(st);
		return result;
	}
	
	// Vytvorí storno DL a Faktúru.
	// @param xml <rows><row><xx>skladr.xx</xx><storno>0..skladr.mn</storno></row>...</rows>
	public static String createStornoDlAndFa(SqlConnection conn, String store, String xp, String faxxold, String dlxxold, InputStream xml) throws Exception
	{
		// Rows are parsed first, so malformed XML fails before the config is checked or any key is
		// drawn.
		List<StornoRow> rows = loadStornoRows(xml);
		ConfigPpg cfg = App.getConfigPpg();
		String error = cfg.checkForStorno();
		if (error != null)
			throw new Exception(error);
		// ----- SKLADH sa vytvorí z existujúceho DL
		String dlxxnew = conn.getNewXx();
		// The storno DL is dated today with the time stripped, and numbered within this year for
		// the configured new DL kind.
		Date datum = Utils.dateOnly(new Date());
		String druhdok = cfg.stornoDlNew;
		String cdok = createNewDlCdok(conn, datum, druhdok); // nové MAX(cdok)
		// The old DL's vs is handed on so the new invoice can carry the same variable symbol.
		String vs = createStornoDlHead(conn, dlxxold, dlxxnew, datum, druhdok, cdok, store, xp);
		// ----- SKLADR sa vytvoria pre každý storno riadok
		createStornoDlRows(conn, dlxxnew, datum, druhdok, cdok, rows);
		// ----- fakturu treba takisto skopirovat
		String faktura = createStornoFavAndCommit(conn, cfg.stornoDfNew, faxxold, dlxxnew, vs);
		return faktura;
	}
	
	/**
	 * Expects a single rows element holding only row children, each with xx and storno; any other
	 * child or an empty list throws.
	 */
	private static List<StornoRow> loadStornoRows(InputStream xml) throws Exception
	{
		XmlNode nodeRoot = XmlNodeUtils.xmlToNode(new InputSource(xml));
		XmlNode nodeRows = XmlNodeUtils.getChildAloneOrException(nodeRoot, "rows");
		List<StornoRow> rows = new ArrayList<>();
		for (XmlNode node : nodeRows.getChildren())
		{
			if (!"row".equals(node.getName()))
				throw new Exception("Zoznam storno riadkov DL obsahuje neočakávaný XML node '" + node.getName() + "'");
			XmlNodeUtils.checkRequiredValues(node, "xx", "storno");
			StornoRow sr = new StornoRow();
			sr.xx = node.getValue("xx");
			sr.storno = XmlNodeUtils.getDecimal(node, "storno");
			rows.add(sr);
		}
		if (rows.isEmpty())
			throw new Exception("Nezadaný žiaden riadok DL pre stornovanie");
		return rows;
	}

	/**
	 * Clones the old skladh record as a column map, overrides key, date, kind, number, status,
	 * popis and xp, and drops the listed columns before inserting; dodlist points back to the old
	 * DL as date/kind/number.
	 */
	private static String createStornoDlHead(SqlConnection conn, String dlxxold, String dlxxnew, Date datum, String druhdok, String cdok, String store,
		String xp) throws Exception
	{
		// SKLADH
		Map<String, Object> skladh = SqlUtils.selectByXx(conn, "SKLADH", dlxxold);
		if (skladh == null)
			throw new Exception("Neexistuje pôvodný dodací list " + dlxxold);
		// skladh
		String vs = (String) skladh.get("VS_UHRADY");
		Date datumold = (Date) skladh.get("DATUM");
		String dodlist = Utils.dateToUo(datumold) + "/" + skladh.get("DRUHDOK") + "/" + skladh.get("CDOK");
		String popis = (String) skladh.get("POPIS");
		// Prefixes the store code to the old description before it is truncated to 60 characters.
		popis = Utils.strExt("SKL:" + store, " ", popis);
		// override
		skladh.put("XX", dlxxnew);
		skladh.put("DATUM", datum);
		skladh.put("DRUHDOK", druhdok);
		skladh.put("CDOK", cdok);
		skladh.put("DODLIST", dodlist);
		skladh.put("RSSTAV", "1");
		skladh.put("POPIS", Utils.strTruncate(popis, 60));
		skladh.put("XP", xp);
		// TODO - nastavenie Pracoviska
		skladh.put("XIO", conn.getClient());
		// remove
		skladh.remove("XID");
		skladh.remove("XUO");
		skladh.remove("XUD");
		skladh.remove("XC");
		skladh.remove("FLGEXPORT");
		skladh.remove("EDISTAV");
		skladh.remove("EDIPOZN");
		skladh.remove("DDTYP");
		skladh.remove("DDXX");
		skladh.remove("SUMA");
		SqlUtils.insert(conn, "SKLADH", skladh);
		return vs;
	}

	// Sumy riadkov sa prepočítajú zo stornovaného množstva a zaokrúhlia na 2 desatinné miesta.
	private static void createStornoDlRows(SqlConnection conn, String dlxxnew, Date datum, String druhdok, String cdok, List<StornoRow> rows)
		throws Exception
	{
		for (int i = 0; i < rows.size(); i++)
		{
			StornoRow sr = rows.get(i);
			Map<String, Object> skladr = SqlUtils.selectByXx(conn, "SKLADR", sr.xx);
			if (skladr == null)
				throw new Exception("Neexistuje riadok pôvodného dodacieho listu " + sr.xx);
			String rowxxnew = conn.getNewXx();
			// riadok
			BigDecimal mnv = sr.storno.negate();
			// Unit prices come from the original row and only the three sums are recomputed;
			// cm_bdph 1.235 with mnv -2 gives cm_suma -2.47.
			BigDecimal cm_bdph = (BigDecimal) skladr.get("CM_BDPH"); // viac desatinne miesta
			BigDecimal cd_cena = (BigDecimal) skladr.get("CD_CENA"); // viac desatinne miesta
			BigDecimal uc_bdph = (BigDecimal) skladr.get("UC_BDPH"); // viac desatinne miesta
			// override
			skladr.put("XX", rowxxnew);
			skladr.put("XH", dlxxnew);
			skladr.put("DATUM", datum);
			skladr.put("DRUHDOK", druhdok);
			skladr.put("CDOK", cdok);
			skladr.put("MNV", mnv);
			// The other quantity columns are reset to zero.
			skladr.put("MNP", 0);
			skladr.put("MNVS", 0);
			skladr.put("INFO_FLAG", "N");
			skladr.put("CM_SUMA", calcSumAndRound2(cm_bdph, mnv));
			skladr.put("CD_SUMA", calcSumAndRound2(cd_cena, mnv));
			skladr.put("UC_SUMA", calcSumAndRound2(uc_bdph, mnv));
			// TODO - nastavenie Pracoviska
			skladr.put("XIO", conn.getClient());
			// remove
			skladr.remove("XID");
			skladr.remove("XUO");
			skladr.remove("XUD");
			skladr.remove("XC");
			skladr.remove("D_VYSKLAD");
			skladr.remove("T_VYSKLAD");
			skladr.remove("EXTXX");
			SqlUtils.insert(conn, "SKLADR", skladr);
		}
	}

	/**
	 * Next number for the DL kind within the calendar year of datum, starting at 1 when none
	 * exist; a maximum of 41 gives "42".
	 */
	private static String createNewDlCdok(SqlConnection conn, Date datum, String druhdok) throws Exception
	{
		PreparedStatement st = conn.prepareStatement("SELECT NVL(MAX(cdok),0)+1 FROM SKLADH WHERE druhdok=? and datum between ? and ?");
		st.setString(1, druhdok);
		st.setDate(2, Utils.getSqlDateOnly(Utils.dateYearBegin(datum)));
		st.setDate(3, Utils.getSqlDateOnly(Utils.dateYearEnd(datum)));
		ResultSet rs = st.executeQuery();
		rs.next();
		String cdok = rs.getString(1);
		conn.closeSafe(st);
		return cdok;
	}
	
	/**
	 * Builds the storno invoice from the new DL with a Cfg whose positive and negative df are both
	 * forced to dfNew, copies reference fields from the original, and returns the new invoice key.
	 */
	public static String createStornoFavAndCommit(SqlConnection conn, String dfNew, String faxxold, String dlxxnew, String vs)
		throws Exception
	{
		Map<String, Object> faorig = SqlUtils.selectByXx(conn, "FAV", faxxold);
		if (faorig == null)
			throw new Exception("Neexistuje pôvodná faktúra  " + faxxold);
		// FAV bude inak config (namiesto DF)
		Cfg cfg = new Cfg();
		cfg.load(conn);
		cfg.dfPositive = dfNew;
		cfg.dfNegative = dfNew;
		// nová faktúra
		Fav fav = Fav.createFromDls(conn, cfg, dlxxnew);
		// Payment method V, the old DL's vs when present, and povodna referencing the original as
		// df/faktc.
		fav.sp_uhrady = "V";
		if (!Utils.isEmpty(vs))
			fav.vs = vs;
		fav.povodna = faorig.get("DF") + "/" + faorig.get("FAKTC");
		fav.xp = (String) faorig.get("XP");
		// kopírované údaje na faktúre
		fav.uicdph = (String)faorig.get("UICDPH");
		fav.f_dph68 = (String) faorig.get("F_DPH68");
		fav.objcis = (String) faorig.get("OBJCIS");
		fav.insertAndCommit(conn, null);
		return fav.xx;
	}
	
	/**
	 * Null in either input yields null; otherwise HALF_UP to two places, e.g. 0.125 × -1 gives
	 * -0.13, because half-up rounds away from zero.
	 */
	private static BigDecimal calcSumAndRound2(BigDecimal price, BigDecimal quantity)
	{
		if (price == null || quantity == null)
			return null;
		BigDecimal sum = price.multiply(quantity);
		return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * One requested storno line: the xx of the original skladr row and the quantity to reverse.
	 */
	private static class StornoRow
	{
		public String xx; // skladr
		public BigDecimal storno;
	}
}

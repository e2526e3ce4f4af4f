/*
 * Turns a non-deleted PCKASA document of type B into a stock delivery note (DL).
 * createDlFromPckasa reads the pckasadokh header joined to its warehouse in c_sklady and validates
 * it. It then inserts a skladh header and lets createRows copy each live pckasadokr row into
 * skladr. Finally it stores the new DL key back in pckasadokh.flgodpis and commits. That link
 * makes the call repeatable: when flgodpis already names an existing DL, its key is returned
 * instead of creating another. All writes share one connection and commit only at the end.
 */
package tangram.services.eos;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.eos.EosUtils;
import tangram.services.SqlConnection;
import tangram.services.Utils;

public final class CreateDl
{
	/**
	 * Returns the new or already existing DL key, or null when the source is deleted or not of
	 * type B; throws when the source key is unknown or required data is missing.
	 */
	public static String createDlFromPckasa(SqlConnection conn, String pckasaxx) throws Exception
	{
		String sql = 
		"SELECT H.xp,H.kasa,H.sklad,H.datum,H.typdokladu,H.cdok,H.dodlist,H.faktpovodna,H.firma,H.pobocka,H.zl_f,H.zmazany,H.flgodpis,H.poznamka,\n"
			+ "S.p_druhdln,S.str\n"
		+ "FROM pckasadokh H\n"
		+ "LEFT JOIN c_sklady S on S.xx=H.sklad\n"
		+ "WHERE H.xx=?";
		PreparedStatement st = conn.prepareStatement(sql);
		st.setString(1, pckasaxx);
		ResultSet rs = st.executeQuery();
		if (!rs.next())
		{
			conn.closeSafe(st);
			throw new Exception("PCKASA doklad neexistuje");
		}
		// pckasadokh
		String xp = rs.getString("xp");
		String kasa = rs.getString("kasa");
		String sklad = rs.getString("sklad");
		Date datum = rs.getDate("datum");
		String typdokladu = rs.getString("typdokladu");
		BigDecimal pckasakaCdok = rs.getBigDecimal("cdok");
		BigDecimal sklCdok = rs.getBigDecimal("dodlist");
		String faktpovodna = rs.getString("faktpovodna");
		String firma = rs.getString("firma");
		String pobocka = rs.getString("pobocka");
		BigDecimal zl_f = rs.getBigDecimal("zl_f");
		String zmazany = rs.getString("zmazany");
		// flgodpis holds the key of the DL previously created from this document, if any.
		String dlxx = rs.getString("flgodpis");
		String poznamka = rs.getString("poznamka");
		// c_sklady
		String druhdok = rs.getString("p_druhdln");
		String skladStr = rs.getString("str");
		conn.closeSafe(st);
		// check
		if (!Utils.isEmpty(zmazany))
			return null;
		// Only type B documents produce a DL; these checks run before the reuse check, so a
		// deleted document returns null even if it was converted earlier.
		if (!"B".equals(typdokladu))
			return null;
		// A link to a DL that no longer exists falls through, so a fresh DL is created and
		// flgodpis is overwritten.
		if (!Utils.isEmpty(dlxx) && EosUtils.existsDl(conn, dlxx))
			return dlxx;
		if (Utils.isEmpty(sklad))
			throw new Exception("PCKASA doklad nemá sklad");
		if (Utils.isEmpty(typdokladu))
			throw new Exception("PCKASA doklad nemá typ dokladu");
		if (datum == null)
			throw new Exception("PCKASA doklad nemá dátum");
		if (sklCdok == null)
			throw new Exception("PCKASA doklad nemá číslo DL");
		// p_druhdln is null both when the warehouse has no DL kind and when the LEFT JOIN found no
		// warehouse, hence the combined message.
		if (Utils.isEmpty(druhdok))
		{
			throw new Exception("Sklad " + sklad
				+ " v zozname skladov nemá zadaný zodpovedajúci druh DL pre nefiškálny predaj alebo sklad vôbec neexistuje");
		}
		// Readable reference for the description: with kasa "01", typdokladu "B" and cdok 15 it
		// reads "01 <date> B/15".
		String pckasaDoklad = kasa + " " + Utils.dateToStr(datum) + " " + typdokladu + "/" + pckasakaCdok;
		if (Utils.isEmpty(firma))
			firma = "0";
		// HEAD
		dlxx = conn.getNewXx();
		String popis = "PCkasa " + pckasaDoklad;
		if (poznamka != null)
			popis += " " + poznamka;
		// Falls back to kasa/cdok, e.g. "01/15", when there is no original invoice, and is cut to
		// 20 characters for dodlist.
		String povodnyDoklad = faktpovodna;
		if (Utils.isEmpty(povodnyDoklad))
			povodnyDoklad = kasa + "/" + pckasakaCdok;
		// The header gets rsstav "1" and kategoria "D", reuses the DL number stored on the source
		// as cdok, and has popis cut to 60 characters.
		sql = "INSERT INTO skladh(xx,xp,rsstav,datum,druhdok,cdok,kategoria,dodlist,firma,pobocka,zl_f,popis) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
		st = conn.prepareStatement(sql);
		st.setString(1, dlxx);
		st.setString(2, xp);
		st.setString(3, "1");
		st.setDate(4, datum);
		st.setString(5, druhdok);
		st.setBigDecimal(6, sklCdok);
		st.setString(7, "D");
		st.setString(8, Utils.strLeft(povodnyDoklad, 20));
		st.setString(9, firma);
		st.setString(10, pobocka);
		st.setBigDecimal(11, zl_f);
		st.setString(12, Utils.strLeft(popis, 60));
		st.executeUpdate();
		conn.closeSafe(st);
		// ROWS
		String currencyCode = EosUtils.loadCfgCurrencyCode(conn);
		// A header with no rows raises an exception before flgodpis is updated or anything is
		// committed.
		int rows = createRows(conn, pckasaxx, dlxx, sklad, datum, druhdok, sklCdok, currencyCode, skladStr);
		if (rows == 0)
			throw new Exception("PCKASA doklad nemá žiaden riadok pre DL");
		// update pckasadokh.flgodpis
		st = conn.prepareStatement("UPDATE PCKASADOKH set flgodpis=? WHERE xx=?");
		st.setString(1, dlxx);
		st.setString(2, pckasaxx);
		st.executeUpdate();
		conn.closeSafe(st);
		// END
		conn.commit();
		return dlxx;
	}

	/**
	 * Copies each non-deleted pckasadokr row of the source, in xn order, into skladr under the new
	 * header and returns how many rows were written; both statements are prepared once and closed
	 * in finally, also on failure.
	 */
	private static int createRows(SqlConnection conn, String pckasaxx, String dlxx, String sklad, Date datum, String druhdok, BigDecimal sklCdok, String currencyCode, String skladStr)
		throws Exception
	{
		String sql = 
			"INSERT INTO skladr(xx,xh,xn,druhdok,cdok,datum,sklad,blok,info_flag,mnp,mnvs,mena,kurz,uc_cenn,uc_bdph,uc_suma,popis,\n"
			+ "kod,kategoria,mnv,censkup,cm_cenn,cm_jedn,cm_bdph,cm_suma,cd_cenn,cd_jedn,cd_cena,cd_suma,zl_typ,zl_t,zlava,sadzba_dph,flg_dph,akcia,str,zak,kp,obpxx,znazov)\n"
			+ "VALUES(\n?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,\n?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n)";
		PreparedStatement stInsert = conn.prepareStatement(sql);
		sql = "SELECT R.bloktyp,R.kod,T.kategoria,R.mn,R.censkup,R.cm_cenn,R.cm_jedn,R.cm_bdph,R.cm_suma,R.cennik,R.cena_t,R.cena,R.suma,R.zl_typ,R.zl_t,R.zlava,R.sadzba_dph,R.flg_dph,R.akcia,R.str,R.zak,R.kp,R.obpxx,R.znazov,R.vyr_cislo,R.poznamka\n"
			+ "FROM pckasadokr R\n"
			+ "LEFT JOIN tovary T ON T.xx=R.kod\n"
			+ "WHERE R.xh=? AND R.zmazany IS NULL\n"
			+ "ORDER BY R.xn";
		PreparedStatement stSelect = conn.prepareStatement(sql);
		try
		{
			stSelect.setString(1, pckasaxx);
			ResultSet rs = stSelect.executeQuery();
			// Renumbers the rows 1..n in read order, independent of the source xn values, so gaps
			// left by deleted rows disappear.
			int xn = 0;
			// Carries the block number of the most recent C row over to the D rows that follow it.
			BigDecimal blokSada = null;
			while (rs.next())
			{
				xn++;
				// PCKASA [r]
				String bloktyp = rs.getString("bloktyp");
				String kod = rs.getString("kod");
				String kategoria = rs.getString("kategoria");
				BigDecimal mnv = rs.getBigDecimal("mn");
				String censkup = rs.getString("censkup");
				BigDecimal cm_cenn = rs.getBigDecimal("cm_cenn");
				BigDecimal cm_jedn = rs.getBigDecimal("cm_jedn");
				BigDecimal cm_bdph = rs.getBigDecimal("cm_bdph");
				BigDecimal cm_suma = rs.getBigDecimal("cm_suma");
				BigDecimal cd_cenn = rs.getBigDecimal("cennik");
				BigDecimal cd_jedn = rs.getBigDecimal("cena_t");
				BigDecimal cd_cena = rs.getBigDecimal("cena");
				BigDecimal cd_suma = rs.getBigDecimal("suma");
				String zl_typ = rs.getString("zl_typ");
				BigDecimal zl_t = rs.getBigDecimal("zl_t");
				BigDecimal zlava = rs.getBigDecimal("zlava");
				BigDecimal sadzba_dph = rs.getBigDecimal("sadzba_dph");
				String flg_dph = rs.getString("flg_dph");
				String akcia = rs.getString("akcia");
				String str = rs.getString("str");
				String zak = rs.getString("zak");
				String kp = rs.getString("kp");
				String obpxx = rs.getString("obpxx");
				String znazov = rs.getString("znazov");
				String vyr_cislo = rs.getString("vyr_cislo");
				String poznamka = rs.getString("poznamka");
				// -----
				if (Utils.isEmpty(kategoria))
					kategoria = "T";
				if (Utils.isEmpty(str))
					str = skladStr; // str je povinný údaj v skladr
				BigDecimal blok = null;
				// A C row opens a block numbered by its own position and D rows join the latest
				// one; rows C,D,D,T at xn 1..4 get blok 1,1,1,null, and a D before any C gets
				// null.
				if ("C".equals(bloktyp))
				{
					blokSada = new BigDecimal(xn);
					blok = blokSada;
				}
				if ("D".equals(bloktyp))
					blok = blokSada;
				// -----
				String rxx = conn.getNewXx();
				// hlavicka
				stInsert.setString(1, rxx);
				stInsert.setString(2, dlxx);
				stInsert.setInt(3, xn);
				stInsert.setString(4, druhdok);
				stInsert.setBigDecimal(5, sklCdok);
				stInsert.setDate(6, datum);
				stInsert.setString(7, sklad);
				stInsert.setBigDecimal(8, blok); // BLOK
				// Fixed values: info flag N, mnp and mnvs zero, exchange rate 1 in the configured
				// currency.
				stInsert.setString(9, "N");
				stInsert.setBigDecimal(10, BigDecimal.ZERO);
				stInsert.setBigDecimal(11, BigDecimal.ZERO);
				stInsert.setString(12, currencyCode);
				stInsert.setBigDecimal(13, BigDecimal.ONE);
				// The uc_* accounting prices reuse the cm_* values from the source row.
				stInsert.setBigDecimal(14, cm_cenn);
				stInsert.setBigDecimal(15, cm_bdph);
				stInsert.setBigDecimal(16, cm_suma);
				// Serial number and note are joined with a space and capped at 250 characters.
				stInsert.setString(17, Utils.strLeft(Utils.strExt(vyr_cislo, " ", poznamka), 250)); // vyr_cislo  poznamka
				// riadok
				stInsert.setString(18, kod); // KOD
				stInsert.setString(19, kategoria); // KATEGORIA
				stInsert.setBigDecimal(20, mnv); // MNV
				stInsert.setString(21, censkup);
				stInsert.setBigDecimal(22, cm_cenn);
				stInsert.setBigDecimal(23, cm_jedn);
				stInsert.setBigDecimal(24, cm_bdph);
				stInsert.setBigDecimal(25, cm_suma);
				stInsert.setBigDecimal(26, cd_cenn);
				stInsert.setBigDecimal(27, cd_jedn);
				stInsert.setBigDecimal(28, cd_cena);
				stInsert.setBigDecimal(29, cd_suma);
				stInsert.setString(30, zl_typ); // ZL_TYP
				stInsert.setBigDecimal(31, zl_t); // ZL_T
				stInsert.setBigDecimal(32, zlava); // ZLAVA
				stInsert.setBigDecimal(33, sadzba_dph); // SADZBA_DPH
				stInsert.setString(34, flg_dph); // FLG_DPH
				stInsert.setString(35, akcia);
				stInsert.setString(36, str);
				stInsert.setString(37, zak);
				stInsert.setString(38, kp);
				stInsert.setString(39, obpxx);
				stInsert.setString(40, Utils.strLeft(znazov, 200));
				stInsert.executeUpdate();
			}
			// Equals the number of inserted rows; zero makes the caller throw.
			return xn;
		}
		finally
		{
			conn.closeSafe(stInsert);
			conn.closeSafe(stSelect);
		}
	}
}

/*
 * Builds the data for an invoice printout from the database and hands it to a report engine.
 * createReport loads the print configuration, then calls load. load reads the invoice header and
 * then, each with its own short-lived statement, the supplier address, the issuing user, the
 * customer firm, the linked warehouse documents and their rows, the exchange rate and the VAT
 * summary. It also builds the QR payloads. The filled PrintFavFields becomes the report's records,
 * while createParams turns the configuration and the supplier address into report parameters. The
 * class holds no state, and every helper writes its results straight into the PrintFavFields it is
 * given.
 */
package tangram.eos.print;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tangram.eos.print.qrcode.QrInvoiceSquareSk;
import tangram.eos.print.qrcode.QrInvoiceValuesSk;
import tangram.eos.print.qrcode.QrPay;
import tangram.eos.print.qrcode.QrPaySquareCz;
import tangram.eos.print.qrcode.QrPaySquareSk;
import tangram.services.App;
import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.report.TngReportBase;
import tangram.services.report.TngReportData;

/**
 * Only static members; callers go through createReport, or through load and createParams when they
 * need the fields without a report.
 */
public final class PrintFav {
	
	/**
	 * Vytvorí report s výstupom faktúr.
 	 * @param connection
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static TngReportBase createReport( SqlConnection connection, String id ) throws Exception {
		// The configuration is loaded first because load (currency, locale, QR and firm-code
		// switches) and createParams both read it.
		PrintDataCfg cfg = new PrintDataCfg();
 		cfg.load(connection);
		PrintFavFields pff = load(connection,id,cfg);
		
		TngReportData rsd = new TngReportData();
		// The template path is fixed, and the language is chosen by the configured locale: "CS"
		// for Czech and "SK" for any other locale.
		rsd.fileXjrxml = "custom/fav201.jrxml";
		rsd.lang = cfg.isLocaleCzech()?"CS":"SK";
		// The supplier block of the parameters comes from the address loaded inside load, so load
		// must have run before this call.
		rsd.params = createParams(cfg,pff.dataAdresa);
		rsd.records = pff.createRecords();
		TngReportBase report = new TngReportBase(rsd);
		return report;
	}
	
 	
	public static Map<String,Object> createParams( PrintDataCfg cfg, PrintDataAdresa adresaData ) {
		Map<String,Object> params = new HashMap<>();
		
		params.put("gsCurrencyCode",cfg.currencyCode);
		params.put("gsImgLogo",cfg.getFileLogo());
		params.put("gsImgSignature",null); // TODO podpis nejako
		params.put("bPrintFaktc",cfg.printFaktc);
		params.put("bPrintZlava",true); // TODO zadat
		params.put("bPrintObj",false); // TODO zadat
		params.put("bPrintQR",true); // TODO zadat
		// Parameters prefixed sM_ carry the supplier data from PrintDataAdresa, and those prefixed
		// g or b carry configuration values and switches.
		params.put("sM_ico",adresaData.ico);
		params.put("sM_telefon",adresaData.telefon);
		params.put("sM_email",adresaData.email);
		params.put("sM_register",adresaData.register);
		params.put("sM_dicdu",adresaData.dicdu);
		params.put("sM_lieh_evc",adresaData.lieh_evc);
		params.put("sM_dodavatel",adresaData.adrMulti());
		
		
		return params;
	}
	
	
	/**
	 * Načíta data fakturi
	 * @param connection
	 * @param id
	 * @param cfg
	 * @return
	 * @throws Exception
	 */
	public static PrintFavFields load( SqlConnection connection, String id, PrintDataCfg cfg ) throws Exception {
		PrintFavFields pff = new PrintFavFields();
		
		// Both joins are LEFT JOINs, so an invoice whose document type or bank account code has no
		// match still returns one row, with nulls in the df_ and fin_ columns.
		final String sql = "SELECT F.df,F.faktc,F.d_zdanpl,F.d_vystav,F.d_splatn,F.d_zauct,F.d_kurzdph,F.vs,F.ks,F.ss,F.objcis,F.trasa,F.str,F.zak,F.kp,\n"+
			"F.sumbd,F.sumdan,F.sumzal,F.sumzao,F.sumuhr,F.scmbd,F.scmdan,F.scmzal,F.scmzao,F.scmuhr,F.c,F.kurz,F.skonto,F.flg_round,\n"+
			"F.text,F.footer,F.prilohy,F.povodna,F.icdph,F.uicdph,F.incoterm,F.ittext,F.sp_uhrady,F.f_dph68,F.firma,F.pobocka,F.firmanazov,F.xp,F.xio,\n"+
			"DF.flg_fpdv df_flg_fpdv,DF.nadpis df_nadpis,\n"+
			"FIN.bankprefix fin_bankprefix,FIN.bankucet fin_bankucet,FIN.bankkod fin_bankkod,FIN.bankpob fin_bankpob,FIN.bankswift fin_bankswift,FIN.bankiban fin_bankiban\n"+
			"FROM fav F\n"+
			"LEFT JOIN c_dfv DF ON DF.xx=F.df\n"+
			"LEFT JOIN c_fin FIN ON FIN.xx=F.c_kodbuctu\n"+
			"WHERE F.xx=?";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1,id);
		ResultSet rs = st.executeQuery();
		// An unknown id closes the statement before throwing, so the caller gets an exception
		// naming the id and no open cursor is left behind.
		if( !rs.next() ) {
			connection.closeSafe(st);
			throw new Exception("Faktúra "+id+" neexistuje");
		}
		pff.sFaxx = id;
		pff.sDf = rs.getString("df");
		pff.sFaktc = rs.getString("faktc");
		pff.dD_zdanpl = rs.getDate("d_zdanpl");
		pff.dD_vystav = rs.getDate("d_vystav");
		pff.dD_splatn = rs.getDate("d_splatn");
		pff.dD_zauct = rs.getDate("d_zauct");
		pff.dD_kurzdph = rs.getDate("d_kurzdph");
		pff.sVs = rs.getString("vs");
		pff.sKs = rs.getString("ks");
		pff.sSs = rs.getString("ss");
		pff.sObjcis = rs.getString("objcis");
		pff.sTrasa = rs.getString("trasa");
		pff.sStr = rs.getString("str");
		pff.sZak = rs.getString("zak");
		pff.sKp = rs.getString("kp");
		pff.nSumbd = rs.getBigDecimal("sumbd");
		pff.nSumdan = rs.getBigDecimal("sumdan");
		pff.nSumzal = rs.getBigDecimal("sumzal");
		pff.nSumzao = rs.getBigDecimal("sumzao");
		pff.nSumuhr = rs.getBigDecimal("sumuhr");
		pff.nScmbd = rs.getBigDecimal("scmbd");
		pff.nScmdan = rs.getBigDecimal("scmdan");
		pff.nScmzal = rs.getBigDecimal("scmzal");
		pff.nScmzao = rs.getBigDecimal("scmzao");
		pff.nScmuhr = rs.getBigDecimal("scmuhr");
		pff.sC = rs.getString("c");
		pff.nKurz = rs.getBigDecimal("kurz");
		pff.nSkonto = rs.getBigDecimal("skonto");
		pff.sText = rs.getString("text");
		pff.sPrilohy = rs.getString("prilohy");
		pff.sPovodna = rs.getString("povodna");
		pff.sF_icdph = rs.getString("icdph");
		pff.sM_icdph = rs.getString("uicdph");
		pff.sSp_uhrady = rs.getString("sp_uhrady");
		// The flag is true whenever f_dph68 holds any non-empty value; its content is not
		// examined.
		pff.bF_dph68 = !Utils.isEmpty(rs.getString("f_dph68"));
		pff.sDf_nazov = rs.getString("df_nadpis");
		pff.sKategoria = rs.getString("df_flg_fpdv");
		pff.sBankpob = rs.getString("fin_bankpob");
		pff.sBankswift = rs.getString("fin_bankswift");
		pff.sXp = rs.getString("xp");
		pff.sXio = rs.getString("xio");
		
		// These columns are copied into locals because the statement is closed below, and the
		// later helpers still need the values.
		String sFlgRound = rs.getString("flg_round");
		String footer = rs.getString("footer");
		String sIncoterm = rs.getString("incoterm");
		String sIitext = rs.getString("ittext");
		String firma = rs.getString("firma");
		String pobocka = rs.getString("pobocka");
		String firmanazov = rs.getString("firmanazov");
		String fin_bankprefix = rs.getString("fin_bankprefix");
		String fin_bankucet = rs.getString("fin_bankucet");
		String fin_bankkod = rs.getString("fin_bankkod");
		String fin_bankiban = rs.getString("fin_bankiban");
		
		// The header statement is closed before any sub-load, and each helper after this point
		// opens and closes its own statement.
		connection.closeSafe(st);
		
		pff.dataAdresa = new PrintDataAdresa();
		// The supplier address is keyed by the invoice's xp column, not by the invoice id.
		pff.dataAdresa.load(connection,pff.sXp);
		
		loadUser(pff,connection,pff.sXio);
		
		pff.dataFirma = new PrintDataFirma();
		pff.dataFirma.load(connection,firma,pobocka);
		// formatFirma reads pff.dataFirma, so it must follow the firm load; firmanazov, when set
		// on the invoice, replaces the customer address block.
		formatFirma(pff,connection,firmanazov);
		
		ArrayList<String> zoznamDlxx = new ArrayList<>();
		// Fills zoznamDlxx with the linked warehouse document ids in xn order, and returns their
		// printable summary, or null when none are linked.
		String sDodacieListyInfo = loadDodacieListy(connection,id,zoznamDlxx);

		boolean foreign = cfg.isCurrencyForeign(pff.sC);
		pff.bForeign = foreign;
		// The VAT exchange rate is ONE for the home currency. It is looked up by the invoice's
		// d_kurzdph date only for a foreign currency, and is null if no rate exists for that date.
		pff.nKurzDph = loadKurz(connection,foreign,pff.sC,pff.dD_kurzdph);
		// Discount example: skonto 2 and scmuhr 100 give 100 × (1 − 0.02) = 98.00.
		pff.nSkontoSuma = calcSkontoSuma(pff.nSkonto,pff.nScmuhr,sFlgRound);
		pff.sFooter = loadFooter(connection,footer);
		pff.sDodacieListy = sDodacieListyInfo;
		pff.sIncoterm = Utils.strExt(sIncoterm," ",sIitext);
		pff.sBankucet = formatBankucet(fin_bankprefix,fin_bankucet,fin_bankkod);
		pff.sBankibanFormatted = formatIban(fin_bankiban);
		// The VAT items must be loaded before formatVats, and before the QR invoice, which passes
		// the same list on.
		pff.dataVats = loadVats(connection,id);
		formatVats(pff,foreign);
		
		// The rows of every linked document are appended to one list in link order; a document
		// with no rows adds a single placeholder row.
		for( int i = 0; i < zoznamDlxx.size(); i++ ) {
			loadDl(pff.dlrows,connection,zoznamDlxx.get(i));
		}
		
		// Both QR payloads are built last because they read the address, firm, user, VAT and total
		// fields filled above; a QR failure only leaves its field null.
		pff.qrInvoiceBySquare = createQrInvoiceBySquare(cfg,pff);
		QrPay qrPay = createQrPay(cfg.isLocaleCzech(),fin_bankiban,pff.sBankswift,pff.nScmuhr,pff.sC,pff.dD_splatn,pff.sVs,pff.sKs,pff.sSs);
		pff.qrPayType = qrPay.type;
		pff.qrPayBySquare = qrPay.data;
		
		// The blanking comes after formatFirma, which is the step that set these two fields, so
		// that the firm and branch codes are hidden when the configuration says not to print them.
		if( !cfg.printKodFirmy ) {
			pff.sFirma = null;
			pff.sPobocka = null;
		}
		
		return pff;
	}
	
	
	/**
	 * Načíta riadky dokladu
	 * @param dlrows
	 * @param connection
	 * @param dlxx
	 * @throws Exception
	 */
	private static void loadDl( List<PrintFavDlRowFields> dlrows, SqlConnection connection, String dlxx ) throws Exception {
 		// One row per document line: the header columns repeat on every row, and goods and excise
 		// data join in optionally, so a line whose code has no goods record still appears.
 		String sql = "SELECT H.druhdok h_druhdok,H.cdok h_cdok,H.datum h_datum,H.pobocka h_pobocka,H.dodlist h_dodlist,H.miesto h_miesto,H.popis h_popis,H.zl_f h_zl_f,\n"+
 			"R.Xn,R.kod,R.sklad,R.mnv,R.uc_bdph,R.uc_suma,R.cm_bdph,R.cm_jedn,R.cm_suma,R.cd_cena,R.mena,\n"+
 			"R.str,R.zak,R.kp,R.censkup,R.sadzba_dph,R.flg_dph,R.zl_t,R.zlava,R.info_flag,R.znazov,R.popis,\n"+
 			"T.nazov nazovorg,NVL(R.znazov,T.nazov) nazov,T.mj,T.druh,T.klasifikacia,T.part_no,T.certifikat,T.colsadz,T.balenie,T.mjbal,T.paleta,T.mjpal,T.Jhm,T.jobj,T.jkoef,T.recpopl,T.alkohol,T.mj2koef,T.mj2,T.Spotrdan,T.zaruka,T.zardni,\n"+
 			"S.typ s_typ,S.sadzba s_sadzba\n"+
 			"FROM skladh H\n"+
 			"JOIN skladr R ON R.xh=H.xx\n"+
 			"LEFT JOIN tovary T ON T.xx=R.kod\n"+
 			"LEFT JOIN c_spotrdan S ON S.xx=T.spotrdan\n"+
 			"WHERE H.xx=?\n"+
 			"ORDER BY R.xn";
 		PreparedStatement st = connection.prepareStatement(sql);
 		st.setString(1,dlxx);
 		ResultSet rs = st.executeQuery();

		// hasRows tells an existing document with lines apart from a missing or empty one, which
		// gets a placeholder row after the loop.
		boolean hasRows = false;
		while( rs.next() ) {
 			hasRows = true;
 			PrintFavDlRowFields r = new PrintFavDlRowFields();
 			
 			r.sDlxx = dlxx;
 			
			// Header
			String druhdok = rs.getString("h_druhdok");
			String cdok = rs.getString("h_cdok");
			Date datum = rs.getDate("h_datum");
			String pobocka = rs.getString("h_pobocka");
			r.sDokladPopis = rs.getString("h_popis");
			r.sDokladMiesto = rs.getString("h_miesto");
			r.sDokladDodlist = rs.getString("h_dodlist");
			r.nDokladZlava = rs.getBigDecimal("h_zl_f");
			// The document label has the form druhdok/cdok followed by the formatted date, and
			// gets " (pobocka)" appended when the header has a branch.
			String doklad = dokladD(druhdok,cdok,datum);
			if( !Utils.isEmpty(pobocka) ) doklad+=" ("+pobocka+")";
			r.sDoklad = doklad;
			
			r.nRiadok = rs.getInt("xn");
			r.sSklad = rs.getString("sklad");
			r.sKod = rs.getString("kod");
			// Each line runs one extra barcode query for its goods code.
			r.sEan = loadBarcode(connection,r.sKod);
			r.nMnv = rs.getBigDecimal("mnv");
			// getInt returns 0 for SQL NULL, and calcIntegerRatio treats 0 as no unit, so a
			// missing package or pallet size is simply omitted.
			int balenie = rs.getInt("balenie");
			String mjbal = rs.getString("mjbal");
			int paleta = rs.getInt("paleta");
			String mjpal = rs.getString("mjpal");
			r.sBalenia = formatBalenia(r.nMnv,balenie,mjbal,paleta,mjpal);
			r.nUc_bdph = rs.getBigDecimal("uc_bdph");
			r.nUc_suma = rs.getBigDecimal("uc_suma");
			r.nCm_bdph = rs.getBigDecimal("cm_bdph");
			r.nCm_jedn = rs.getBigDecimal("cm_jedn");
			r.nCm_suma = rs.getBigDecimal("cm_suma");
			r.nCd_cena = rs.getBigDecimal("cd_cena");
			r.sMena = rs.getString("mena");
			r.sRStr = rs.getString("str");
			r.sRZak = rs.getString("zak");
			r.sRKp = rs.getString("kp");
			r.sCenskup = rs.getString("censkup");
			r.nSadzba_dph = rs.getBigDecimal("sadzba_dph");
			r.sFlg_dph = rs.getString("flg_dph");
			r.nZl_t = rs.getBigDecimal("zl_t");
			r.nZlava = rs.getBigDecimal("zlava");
			// The stored flag is inverted: bInfo_flag is true exactly when the info_flag column is
			// NULL.
			r.bInfo_flag = rs.getString("info_flag") == null; // inverzia
			r.sPopisOrg = rs.getString("znazov");
			r.sPopisR = rs.getString("popis");
			r.sNazov = rs.getString("nazov");
			r.sNazovOrg = rs.getString("nazovorg");
			r.sMj = rs.getString("mj");
			r.sTovskup = rs.getString("druh");
			r.sKlasifikacia = rs.getString("klasifikacia");
			r.sPartno = rs.getString("part_no");
			r.sCertifikat = rs.getString("certifikat");
			r.sColsadz = rs.getString("colsadz");
			r.nJhm = rs.getBigDecimal("jhm");
			r.nJobj = rs.getBigDecimal("jobj");
			r.nJkoef = rs.getBigDecimal("jkoef");
			r.nRecpopl = rs.getBigDecimal("recpopl");
			r.nAlkohol = rs.getBigDecimal("alkohol");
			r.Mj2koef = rs.getBigDecimal("mj2koef");
			r.sMj2 = rs.getString("mj2");
			r.sSpotrdan = rs.getString("spotrdan");
			r.nSpotrsadzba = rs.getBigDecimal("s_sadzba");
			String spotrdanTyp = rs.getString("s_typ");
			// The excise duty is computed per line from the quantity, the goods coefficients and
			// the excise table rate, and is null when the type or inputs do not allow it.
			r.nSpotrdan = calcSpotrdan(r.nMnv,r.nJkoef,r.nAlkohol,r.nSpotrsadzba,spotrdanTyp);
			int zarmes = rs.getInt("zaruka");
			int zardni = rs.getInt("zardni");
			// Warranty months take precedence over days, and both are 0 when the columns are NULL.
			r.sZaruka = formatZaruka(zarmes,zardni);

			if( r.sFlg_dph!=null && !"A".equals(r.sFlg_dph) ) {
				// pri inverznej sadzbe vypíš cenau bez DPH
				r.nCd_cena = r.nCm_bdph;
			} 
 			

 			dlrows.add(r);
 		}
 		connection.closeSafe(st);
 		
 		// A missing document, or one without lines, still shows on the invoice as a single row
 		// whose sDoklad carries the message and the document id.
 		if( !hasRows ) {
 			// ak neexistuje DL
 			connection.closeSafe(st);
 			PrintFavDlRowFields r = new PrintFavDlRowFields();
 			
 			r.sDlxx = dlxx;
 			r.sDoklad = "DL "+dlxx+" neexistuje alebo neobsahuje platný riadok";
 			
 			dlrows.add(r);
 		}
 	}
	
	
	/**
	 * Builds the label druhdok/cdok plus a space and the date as formatted by Utils.dateToStr.
	 */
	private static String dokladD( String druhdok, String cdok, Date datum ) {
		return druhdok+"/"+cdok+" "+Utils.dateToStr(datum);
	}
	
	
	/**
	 * With no account number there is nothing to show, even when a prefix or bank code exists;
	 * otherwise the prefix, account and bank code are joined with "-" and "/" through
	 * Utils.strExt.
	 */
	private static String formatBankucet( String bankprefix, String bankucet, String bankkod ) {
		if( Utils.isEmpty(bankucet) ) return null;
		return Utils.strExt(bankprefix,"-",Utils.strExt(bankucet,"/",bankkod));
	}
	
	
	/**
	 * Groups the IBAN in fours by adding a space after every fourth character, so "ABCDEFGH"
	 * becomes "ABCD EFGH ", including the trailing space when the length is a multiple of four.
	 */
	private static String formatIban( String iban ) {
		if( Utils.isEmpty(iban) ) return null;
		StringBuilder h = new StringBuilder(44);
		for( int i = 0; i < iban.length(); i++ ) {
			h.append(iban.charAt(i));
			if( (i+1)%4==0 ) h.append(' ');
		}
		return h.toString();
	}
	
	
	/**
	 * A zero or null quantity gives null. Otherwise, for 24 with 6 per package and 12 per pallet,
	 * both without a unit, the result is "4 bal / 2 pal"; a count that is not whole is left out.
	 */
	private static String formatBalenia( BigDecimal mn, int balenie, String mjbal, int paleta, String mjpal ) {
		if( Utils.zeroToNull(mn)==null ) return null;
		StringBuilder h = new StringBuilder();
		addFormatQuantity(h,mn,balenie,mjbal,"bal");
		addFormatQuantity(h,mn,paleta,mjpal,"pal");
		return h.toString();
	}
	
	
	/**
	 * Appends the count in whole units only, with " / " between entries and unitDefault when unit
	 * is empty; a ratio that is not whole, or a divisor of zero or less, appends nothing.
	 */
	public static void addFormatQuantity( StringBuilder h, BigDecimal quantity, int divisor, String unit, String unitDefault ) {
		BigDecimal mnbal = calcIntegerRatio(quantity,divisor);
		if( mnbal==null ) return;
		if( h.length()!=0 ) h.append(" / ");
		h.append(mnbal.toString());
		h.append(' ');
		if( Utils.isEmpty(unit) ) unit = unitDefault;
		h.append(unit);
	}
	
		
	/**
	 * Divides rounding HALF_UP to an integer, then multiplies back to check that the division is
	 * exact. For example, 24/6 gives 4, while 25/6 rounds to 4, 4×6=24 differs from 25, and the
	 * result is null. compareTo ignores scale, so 24.00 also passes.
	 */
	private static BigDecimal calcIntegerRatio( BigDecimal quantity, int divisor ) {
		if( divisor<=0 ) return null;
		BigDecimal d = new BigDecimal(divisor);
		BigDecimal ratio = quantity.divide(d,0,RoundingMode.HALF_UP);
		if( ratio.multiply(d).compareTo(quantity)!=0 ) return null;
		return ratio;
	}
	
			
	private static String formatZaruka( int zarmes, int zardni ) {
		if( zarmes!=0 ) return Integer.toString(zarmes)+" mes.";
		if( zardni!=0 ) return Integer.toString(zardni)+" dní";
		return null;
	}
	
	
	/**
	 * Takes the highest barcode among those marked hlavny. The aggregate always returns one row,
	 * so the value is null when there is no such barcode.
	 */
	private static String loadBarcode( SqlConnection connection, String code ) throws Exception {
		if( Utils.isEmpty(code) ) return null;
		PreparedStatement st = connection.prepareStatement("SELECT MAX(barcode) FROM tovbarcode WHERE kod=? AND hlavny IS NOT NULL");
		st.setString(1,code);
		ResultSet rs = st.executeQuery();
		String barcode = null;
		if( rs.next() ) {
			barcode = rs.getString(1);
		}
		connection.closeSafe(st);
		return barcode;
	}
		
	
	/**
	 * An unknown text code yields "?" followed by the code, so the printout shows which code is
	 * missing instead of silently leaving the footer empty.
	 */
	private static String loadFooter( SqlConnection connection, String code ) throws Exception {
		if( Utils.isEmpty(code) ) return null;
		PreparedStatement st = connection.prepareStatement("SELECT text FROM c_text WHERE xx=?");
		st.setString(1,code);
		ResultSet rs = st.executeQuery();
		if( rs.next() ) {
			String text = rs.getString(1);
			connection.closeSafe(st);
			return text;
		} else {
			connection.closeSafe(st);
			return "?"+code;
		}
	}
	
	
	/**
	 * Only an exact match on currency and date counts; no earlier rate is searched for.
	 */
	private static BigDecimal loadKurz( SqlConnection connection, boolean foreign, String currency, Date date ) throws Exception {
		if( !foreign ) return BigDecimal.ONE;
		if( currency==null || date==null ) return null;
		
		PreparedStatement st = connection.prepareStatement("SELECT kurz FROM kurzlist WHERE kod=? AND datum=?");
		st.setString(1,currency);
		st.setDate(2,date);
		ResultSet rs = st.executeQuery();
		BigDecimal kurz;
		if( rs.next() ) {
			kurz = rs.getBigDecimal(1);
		} else {
			kurz = null;
		}
		connection.closeSafe(st);
		return kurz;
	}
	
	
	/**
	 * Reads the favrozuct rows of type "X" for the invoice. The LEFT JOIN leaves druhdok null when
	 * the header is gone, and that entry then prints as "?" plus its id, while the id still goes
	 * into zoznamDlxx.
	 */
	private static String loadDodacieListy( SqlConnection connection, String id, ArrayList<String> zoznamDlxx ) throws Exception {
		String sql = "SELECT R.skladhxx,H.druhdok,H.cdok\n"+
			"FROM favrozuct R\n"+
			"LEFT JOIN skladh H ON H.xx=R.skladhxx\n"+
			"WHERE xh=? AND typ=?\n"+
			"ORDER BY xn";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1,id);
		st.setString(2,"X");
		ResultSet rs = st.executeQuery();
		StringBuilder h = new StringBuilder();
		while( rs.next() ) {
			String skladhxx = rs.getString(1);
			String druhdok = rs.getString(2);
			String cdok = rs.getString(3);
			zoznamDlxx.add(skladhxx);
			if( h.length()!=0 ) h.append(", ");
			if( Utils.isEmpty(druhdok) ) {
				// doklad sa nenašiel
				h.append('?'); h.append(skladhxx);
			} else {
				h.append(druhdok); h.append('/'); h.append(cdok);
			}
		}
		connection.closeSafe(st);
		// An invoice with no linked documents returns null rather than an empty string.
		return h.length()==0?null:h.toString();
	}
	
	
	/**
	 * The discount is a percentage: movePointLeft(2) turns 3 into 0.03, and the amount due is
	 * multiplied by one minus that fraction.
	 */
	private static BigDecimal calcSkontoSuma( BigDecimal skonto, BigDecimal scmuhr,  String flground ) {
		if( skonto==null ) return null;
		BigDecimal ret = skonto.movePointLeft(2);
		ret = BigDecimal.ONE.subtract(ret);
		ret = scmuhr.multiply(ret);
		// TODO: ak round()==0 by sa malo by to zaokruhlit na cele eura nadol
		return ret;
	}

	
	/**
	 * An empty login name leaves the user fields untouched. An unknown login prints as "?" plus
	 * the name, with no phone or email.
	 */
	private static void loadUser( PrintFavFields pff, SqlConnection connection, String loginname ) throws Exception {
		if( Utils.isEmpty(loginname) ) return;
		PreparedStatement st = connection.prepareStatement("SELECT fullname,phone,email FROM TNGSYS.TNGLOGINS WHERE loginname=?");
		st.setString(1,loginname);
		ResultSet rs = st.executeQuery();
		if( rs.next() ) {
			pff.sUserName = rs.getString(1);
			pff.sUserPhone = rs.getString(2);
			pff.sUserEmail = rs.getString(3);
		} else {
			pff.sUserName = "?"+loginname;
			pff.sUserPhone = null;
			pff.sUserEmail = null;
		}
		connection.closeSafe(st);
	}
	
	
	/**
	 * The VAT summary is the invoice's favrozuct rows of type "D", in xn order, one item per row
	 * as stored.
	 */
	private static List<PrintFavVatItem> loadVats( SqlConnection connection, String id ) throws Exception {
		List<PrintFavVatItem> vats = new ArrayList<>();
		String sql = "SELECT dphtyp,sadzba_dph,flg_dph,scmbd,scmdan,sumbd,sumdan,kvoddiel\n"+
			"FROM favrozuct\n"+
			"WHERE xh=? AND typ=?\n"+
			"ORDER BY xn";
		PreparedStatement st = connection.prepareStatement(sql);
		st.setString(1,id);
		st.setString(2,"D");
		ResultSet rs = st.executeQuery();
		while( rs.next() ) {
			PrintFavVatItem v = new PrintFavVatItem();
			v.typ = rs.getString(1);
			v.sadzba = rs.getBigDecimal(2);
			v.flgdph = rs.getString(3);
			v.scmbd = rs.getBigDecimal(4);
			v.scmdan = rs.getBigDecimal(5);
			v.sumbd = rs.getBigDecimal(6);
			v.sumdan = rs.getBigDecimal(7);
			v.kvodiel = rs.getString(8);
			vats.add(v);
		}
		connection.closeSafe(st);
		return vats;
	}
	
	
	/**
	 * Folds the VAT items into three results: the highest flag by string order, starting from "A";
	 * the gross totals (base plus tax) split by sign; and a text table of the items.
	 */
	private static void formatVats( PrintFavFields pff, boolean foreign ) throws Exception {
		final List<PrintFavVatItem> vats = pff.dataVats;
		
		String maxFlgdph = "A";
		BigDecimal kladne = BigDecimal.ZERO;
		BigDecimal zaporne = BigDecimal.ZERO;
		StringBuilder rozpisLines = new StringBuilder();
		
		for( PrintFavVatItem v : vats ) {
			if( v.flgdph.compareTo(maxFlgdph)>0 ) maxFlgdph = v.flgdph;
			BigDecimal scmsd = v.scmbd.add(v.scmdan);
			// A gross total above zero is added to kladne, and a zero or negative one to zaporne;
			// for example, gross totals of 120 and −24 give kladne 120 and zaporne −24.
			if( scmsd.signum()>0 ) kladne = kladne.add(scmsd); else zaporne = zaporne.add(scmsd);
			
			// Lines are joined with CRLF and every line starts with a tab. The columns are the
			// rate with "%" (plus "P" for flag "B"), the base, the tax, the local-currency tax for
			// foreign invoices only, and kvodiel.
			if( rozpisLines.length()!=0 ) rozpisLines.append("\r\n");
			rozpisLines.append('\t');
			rozpisLines.append(Utils.price(v.sadzba)); rozpisLines.append('%');
			if( "B".equals(v.flgdph) ) rozpisLines.append('P');
			rozpisLines.append('\t');
			rozpisLines.append(Utils.price(v.scmbd));
			rozpisLines.append('\t');
			rozpisLines.append(Utils.price(v.scmdan));
			rozpisLines.append('\t');
			if( foreign ) rozpisLines.append(Utils.price(v.sumdan));
			rozpisLines.append('\t');
			if( v.kvodiel!=null ) rozpisLines.append(v.kvodiel);
		}

		pff.sF_dph = maxFlgdph;
		pff.nScmDphKladne = kladne;
		pff.nScmDphZaporne = zaporne;
		pff.sRozpisDph = rozpisLines.toString();
	}
	
	
	/**
	 * Returns null for a zero or null quantity and for any type other than "A" or "B"; the result
	 * is rounded HALF_UP to two decimals.
	 */
	private static BigDecimal calcSpotrdan( BigDecimal mn, BigDecimal jkoef, BigDecimal alkohol, BigDecimal spotrdanSadzba,  String spotrdanTyp ) {
		if( Utils.zeroToNull(mn)==null ) return null;
		if( "A".equals(spotrdanTyp) ) {
			// Alkohol
			if( Utils.zeroToNull(jkoef)==null ) return null;
			if( Utils.zeroToNull(alkohol)==null ) return null;
			// Type A example: alcohol 40 gives 0.40, times jkoef 0.7, quantity 10 and rate
			// 1080.32, which is 3024.896 and rounds to 3024.90.
			BigDecimal r = alkohol.movePointLeft(2);
			r = r.multiply(jkoef);
			r = r.multiply(mn);
			r = r.multiply(spotrdanSadzba);
			r = r.setScale(2,RoundingMode.HALF_UP);
			return r;
		} else if( "B".equals(spotrdanTyp) ) {
			// Type B uses quantity × jkoef × rate with no alcohol factor; for example, 5 × 2 × 0.5
			// = 5.00.
			if( Utils.zeroToNull(jkoef)==null ) return null;
			BigDecimal r = mn.multiply(jkoef);
			r = r.multiply(spotrdanSadzba);
			r = r.setScale(2,RoundingMode.HALF_UP);
			return r;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Copies the firm's identifiers into the invoice fields, then decides the customer address
	 * blocks from firmaZmena, and finally may replace the email.
	 */
	private static void formatFirma( PrintFavFields pff, SqlConnection connection, String firmaZmena ) throws Exception {
		PrintDataFirma f = pff.dataFirma;
		
		pff.sFirma = f.firma;
		pff.sPobocka = f.pobocka;
		pff.sF_ico = f.ico;
		pff.sF_telefon = f.telefon;
		pff.sF_email = f.email;
		pff.sF_dicdu = f.dicdu;
		pff.sF_lieh_evc = f.lieh_evc;
		pff.nPenale_sadzba = f.penale;
		pff.sF_evidcis = f.evidcis;
		
		// Without a name override, the second address block falls back to the first whenever the
		// firm has no separate adresa text.
		if( Utils.isEmpty(firmaZmena) ) {
			pff.sF_odberatel1 = f.adrFirmaMulti(connection);
			pff.sF_odberatel1int = f.adrFirmaInternational(connection);
			pff.sF_pobocka = f.adrPobockaMulti(connection);
			pff.sF_pobockaint = f.adrPobockaInternational(connection);
			if( Utils.isEmpty(f.adresa) ) {
				pff.sF_odberatel2 = pff.sF_odberatel1;
				pff.sF_odberatel2int = pff.sF_odberatel1int;
			} else {
				pff.sF_odberatel2 = f.adresa;
				pff.sF_odberatel2int = f.adresa;
			}
		} else {
			// With a name override, the branch and the first address block are cleared, and the
			// override text stands as the only customer address.
			pff.sPobocka = null;
			pff.sF_odberatel1 = null;
			pff.sF_odberatel1int = null;
			pff.sF_pobocka = null;
			pff.sF_pobockaint = null;
			pff.sF_odberatel2 = firmaZmena;
			pff.sF_odberatel2int = firmaZmena;
		}
		
		// Emails of the firm's contact persons, when present, replace the firm email set above.
		String mails = PrintDataFirma.loadFirmaOsobyMails(connection,f.firma,f.pobocka);
		if( mails!=null ) pff.sF_email = mails;
	}


	/**
	 * The invoice QR is built only for the non-Czech locale; any Throwable is logged and gives
	 * null, so the printout continues without it.
	 */
	private static String createQrInvoiceBySquare( PrintDataCfg cfg, PrintFavFields pff ) throws Exception {
		if( cfg.isLocaleCzech() ) return null;
		try {
			QrInvoiceValuesSk qiv = createInvoiceValuesSk(cfg,pff);
			return QrInvoiceSquareSk.createQrInvoiceData(qiv);
		} catch( Throwable e ) {
			App.logError(e);
			return null;
		}
	}
	
	
	/**
	 * Chooses the Czech or the Slovak payment QR by locale, using the full IBAN and not the spaced
	 * form.
	 */
	private static QrPay createQrPay( boolean isLocaleCzech, String iban, String bic, BigDecimal suma, String currency, Date splatnost, String vs, String ks, String ss ) throws Exception {
		QrPay qrPay = new QrPay();
		try {
			// Without an IBAN, the new QrPay is returned as constructed, with neither type nor
			// data set here.
			if( Utils.isEmpty(iban) ) return qrPay;
			if( isLocaleCzech ) {
				qrPay.type = QrPay.TYPE_QR_PLATBA_CR;
				qrPay.data = QrPaySquareCz.createQrPayData(iban, bic, suma, currency, splatnost, vs, ks, ss); 
			} else {
				qrPay.type = QrPay.TYPE_PAY_BY_SQUARE;
				qrPay.data = QrPaySquareSk.createQrPayData(iban, bic, suma, currency, splatnost, vs, ks, ss); 
			}
		} catch( Throwable e ) {
			App.logError(e);
			qrPay.type = null;
			qrPay.data = null;
		}
		return qrPay;
	}
	

	/**
	 * The supplier side comes from the address and user data, the customer side from the loaded
	 * firm, and the totals and VAT items from the invoice.
	 */
	private static QrInvoiceValuesSk createInvoiceValuesSk( PrintDataCfg cfg, PrintFavFields pff ) {
		PrintDataAdresa adresa = pff.dataAdresa;
		PrintDataFirma firma = pff.dataFirma;
		List<PrintFavVatItem> vats = pff.dataVats;
		
		QrInvoiceValuesSk qiv = new QrInvoiceValuesSk();
		qiv.supplierPartyName = Utils.strExt(adresa.nazov1,", ",adresa.nazov2);
		qiv.supplierCompanyTaxID = adresa.dicdu;
		qiv.supplierCompanyRegisterID = adresa.ico;
		qiv.supplierStreetName = adresa.ulica;
		qiv.supplierCityName = adresa.mesto;
		qiv.supplierPostalZone = adresa.psc;
		qiv.supplierCountry = adresa.stat_isoa3;
		qiv.supplierCompanyVATID = pff.sM_icdph;
		qiv.supplierContactName = pff.sUserName;
		qiv.supplierContactPhone = pff.sUserPhone;
		qiv.supplierContactEmail = pff.sUserEmail;
		qiv.customerPartyName = Utils.strExt(firma.nazov1,", ",firma.nazov2);
		qiv.customerCompanyTaxID = firma.dicdu;
		qiv.customerCompanyVATID = pff.sF_icdph;
		qiv.customerCompanyRegisterID = firma.ico;
		// The invoice number alone is used when the configuration prints it, and otherwise the df
		// and faktc values are joined with "/".
		qiv.invoiceId = cfg.printFaktc?pff.sFaktc:Utils.strExt(pff.sDf,"/",pff.sFaktc);
		qiv.issueDate = pff.dD_vystav;
		qiv.taxPointDate = pff.dD_zdanpl;
		qiv.orderId = pff.sObjcis;
		qiv.localCurrencyCode = cfg.currencyCode;
		qiv.foreignCurrencyCode = pff.sC;
		// Both rate fields take the invoice's own kurz, not the VAT rate from kurzlist.
		qiv.currRate = pff.nKurz;
		qiv.referenceCurrRate = pff.nKurz;
		qiv.sposobUhrady = pff.sSp_uhrady;
		qiv.payableRoundingAmount = pff.nScmzao;
		qiv.paidDepositsAmount = pff.nScmzal;
		qiv.vats = vats;
		
		return qiv;
	}
	
}

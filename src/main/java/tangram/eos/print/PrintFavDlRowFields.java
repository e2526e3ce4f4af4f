/*
 * Holds one invoice line item together with fields of its delivery document header. It turns these
 * into a map whose keys are the exact field names. PrintFavFields calls createFieldsMap once per
 * row and merges the invoice header into the first row's map only.
 */
package tangram.eos.print;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public final class PrintFavDlRowFields {
	// položka
	public String sDlxx;
	
	// hlavička
	public String sDoklad;
	public String sDokladPopis;
	public String sDokladMiesto;
	public String sDokladDodlist;
	public BigDecimal nDokladZlava;
	
	// riadok
	// položka
	public int nRiadok;
	public String sSklad;
	public String sKod;
	public String sEan;
	public BigDecimal nMnv;
	public String sBalenia;
	public BigDecimal nUc_bdph;
	public BigDecimal nUc_suma;
	public BigDecimal nCm_bdph;
	public BigDecimal nCm_jedn;
	public BigDecimal nCm_suma;
	public BigDecimal nCd_cena;
	public String sMena;
	public String sRStr;
	public String sRZak;
	public String sRKp;
	public String sCenskup;
	public BigDecimal nSadzba_dph;
	public String sFlg_dph;
	public BigDecimal nZl_t;
	public BigDecimal nZlava;
	public boolean bInfo_flag;
	// doplnkovo
	public String sPopisOrg;
	public String sPopisR;
	public String sNazov;
	public String sNazovOrg;
	public String sMj;
	public String sTovskup;
	public String sKlasifikacia;
	public String sPartno;
	public String sCertifikat;
	public String sColsadz;
	public BigDecimal nJhm;
	public BigDecimal nJobj;
	public BigDecimal nJkoef;
	public BigDecimal nRecpopl;
	public BigDecimal nAlkohol;
	public BigDecimal Mj2koef;
	public String sMj2;
	public String sSpotrdan;
	public BigDecimal nSpotrsadzba;
	public BigDecimal nSpotrdan;
	public String sZaruka;
	
	/**
	 * Builds a new HashMap on every call, so later field changes do not show in maps already
	 * returned. Null fields become null entries, which HashMap allows.
	 */
	public Map<String,Object> createFieldsMap() throws Exception {
		Map<String,Object> r = new HashMap<String,Object>();
		r.put("sDlxx", sDlxx);
		r.put("sDoklad", sDoklad);
		r.put("sDokladPopis", sDokladPopis);
		r.put("sDokladMiesto", sDokladMiesto);
		r.put("sDokladDodlist", sDokladDodlist);
		r.put("nDokladZlava", nDokladZlava);
		// The int is autoboxed to an Integer value.
		r.put("nRiadok", nRiadok);
		r.put("sSklad", sSklad);
		r.put("sKod", sKod);
		r.put("sEan", sEan);
		r.put("nMnv", nMnv);
		r.put("sBalenia", sBalenia);
		r.put("nUc_bdph", nUc_bdph);
		r.put("nUc_suma", nUc_suma);
		r.put("nCm_bdph", nCm_bdph);
		r.put("nCm_jedn", nCm_jedn);
		r.put("nCm_suma", nCm_suma);
		r.put("nCd_cena", nCd_cena);
		r.put("sMena", sMena);
		r.put("sRStr", sRStr);
		r.put("sRZak", sRZak);
		r.put("sRKp", sRKp);
		r.put("sCenskup", sCenskup);
		r.put("nSadzba_dph", nSadzba_dph);
		r.put("sFlg_dph", sFlg_dph);
		r.put("nZl_t", nZl_t);
		r.put("nZlava", nZlava);
		// Stored as integer 1 or 0 rather than as a Boolean, unlike bF_dph68 and bForeign in
		// PrintFavFields, which go in as Boolean.
		r.put("bInfo_flag", bInfo_flag ? 1 : 0);
		// doplnkovo
		r.put("sPopisOrg", sPopisOrg);
		r.put("sPopisR", sPopisR);
		r.put("sNazov", sNazov);
		r.put("sNazovOrg", sNazovOrg);
		r.put("sMj", sMj);
		r.put("sTovskup", sTovskup);
		r.put("sKlasifikacia", sKlasifikacia);
		r.put("sPartno", sPartno);
		r.put("sCertifikat", sCertifikat);
		r.put("sColsadz", sColsadz);
		r.put("nJhm", nJhm);
		r.put("nJobj", nJobj);
		r.put("nJkoef", nJkoef);
		r.put("nRecpopl", nRecpopl);
		r.put("nAlkohol", nAlkohol);
		// This key carries no type prefix, matching the field name Mj2koef as it stands.
		r.put("Mj2koef", Mj2koef);
		r.put("sMj2", sMj2);
		r.put("sSpotrdan", sSpotrdan);
		r.put("nSpotrsadzba", nSpotrsadzba);
		r.put("nSpotrdan", nSpotrdan);
		r.put("sZaruka", sZaruka);
		return r;
	}
}

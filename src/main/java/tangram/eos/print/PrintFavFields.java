/*
 * Collects what one invoice prints: header values, customer and user data, QR payment strings and
 * the line items. createRecords flattens all of this into a list of maps for printing. Callers
 * fill the public fields and dlrows, then call createRecords, which throws unless sFaxx is set.
 * The header map goes only into the first record, so every later record carries row fields alone.
 */
package tangram.eos.print;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PrintFavFields {
	public PrintDataAdresa dataAdresa;
	public PrintDataFirma dataFirma;
	public List<PrintFavVatItem> dataVats;
	
	// hlavička
	public String sFaxx;
	public String sDf;
	public String sFaktc;
	public Date dD_zdanpl;
	public Date dD_vystav;
	public Date dD_splatn;
	public Date dD_zauct;
	public Date dD_kurzdph;
	public String sVs;
	public String sKs;
	public String sSs;
	public String sObjcis;
	public String sTrasa;
	public String sStr;
	public String sZak;
	public String sKp;
	public BigDecimal nSumbd;
	public BigDecimal nSumdan;
	public BigDecimal nSumzal;
	public BigDecimal nSumzao;
	public BigDecimal nSumuhr;
	public BigDecimal nScmbd;
	public BigDecimal nScmdan;
	public BigDecimal nScmzal;
	public BigDecimal nScmzao;
	public BigDecimal nScmuhr;
	public String sC;
	public BigDecimal nKurz;
	public BigDecimal nSkonto;
	public String sText;
	public String sPrilohy;
	public String sPovodna;
	public String sF_icdph;
	public String sM_icdph;
	public String sSp_uhrady;
	public boolean bF_dph68;
	public String sDf_nazov;
	public String sKategoria;
	public String sBankpob;
	public String sBankswift;
	public boolean bForeign;
	// doplnkovo
	public BigDecimal nKurzDph;
	public BigDecimal nSkontoSuma;
	public String sFooter;
	public String sIncoterm;
	public String sBankucet;
	public String sBankibanFormatted;
	public String sF_dph;
	public String sRozpisDph;
	public BigDecimal nScmDphKladne;
	public BigDecimal nScmDphZaporne;
	// doplnkovo firma, penaleadresa
	public String sFirma;
	public String sPobocka;
	public String sF_ico;
	public String sF_email;
	public String sF_telefon;
	public String sF_dicdu;
	public String sF_lieh_evc;
	public BigDecimal nPenale_sadzba;
	public String sF_evidcis;
	public String sF_odberatel1;
	public String sF_odberatel2;
	public String sF_pobocka;
	public String sF_odberatel1int;
	public String sF_odberatel2int;
	public String sF_pobockaint;
	// doplnkovo user
	public String sXp;
	public String sXio;
	public String sUserName;
	public String sUserPhone;
	public String sUserEmail;
	// QR doklad
	public String qrPayType;
	public String qrPayBySquare;
	public String qrInvoiceBySquare;
	// BarCode, dodacie listy
	public String sDodacieListy;
	
	// položky
	public final List<PrintFavDlRowFields> dlrows = new ArrayList<PrintFavDlRowFields>();
	
	/**
	 * Returns one record per line item, or a single header-only record when there are none. For
	 * example, three rows give three maps, with header keys only in the first.
	 */
	public List<Map<String,Object>> createRecords() throws Exception {
		if(sFaxx==null){
			// An unset sFaxx signals that no invoice was loaded.
			throw new Exception("Faktúra nenačítaná");
		}
		Map<String,Object> h = new HashMap<String,Object>();
		h.put("sFaxx", sFaxx);
		// Barcode text derived from the id: sFaxx "123" gives "FAV@123".
		h.put("sDocBarCode", "FAV@"+sFaxx);
		h.put("sDf", sDf);
		h.put("sFaktc", sFaktc);
		// For category "P" the tax-point date is put in as null instead of its value.
		h.put("dD_zdanpl", "P".equals(sKategoria) ? null : dD_zdanpl);
		h.put("dD_vystav", dD_vystav);
		h.put("dD_splatn", dD_splatn);
		h.put("dD_zauct", dD_zauct);
		h.put("dD_kurzdph", dD_kurzdph);
		h.put("sVs", sVs);
		h.put("sKs", sKs);
		h.put("sSs", sSs);
		h.put("sObjcis", sObjcis);
		h.put("sTrasa", sTrasa);
		h.put("sStr", sStr);
		h.put("sZak", sZak);
		h.put("sKp", sKp);
		h.put("nSumbd", nSumbd);
		h.put("nSumdan", nSumdan);
		h.put("nSumzal", nSumzal);
		h.put("nSumzao", nSumzao);
		h.put("nSumuhr", nSumuhr);
		h.put("nScmbd", nScmbd);
		h.put("nScmdan", nScmdan);
		h.put("nScmzal", nScmzal);
		h.put("nScmzao", nScmzao);
		h.put("nScmuhr", nScmuhr);
		h.put("sC", sC);
		h.put("nKurz", nKurz);
		h.put("nSkonto", nSkonto);
		h.put("sText", sText);
		h.put("sPrilohy", sPrilohy);
		h.put("sPovodna", sPovodna);
		h.put("sF_icdph", sF_icdph);
		h.put("sM_icdph", sM_icdph);
		h.put("sSp_uhrady", sSp_uhrady);
		h.put("bF_dph68", bF_dph68);
		h.put("sDf_nazov", sDf_nazov);
		h.put("sKategoria", sKategoria);
		h.put("sBankpob", sBankpob);
		h.put("sBankswift", sBankswift);
		h.put("bForeign", bForeign);
		h.put("nKurzDph", nKurzDph);
		h.put("nSkontoSuma", nSkontoSuma);
		h.put("sFooter", sFooter);
		h.put("sIncoterm", sIncoterm);
		h.put("sBankucet", sBankucet);
		// The key is sBankiban even though the value comes from the formatted IBAN field.
		h.put("sBankiban", sBankibanFormatted);
		h.put("sF_dph", sF_dph);
		h.put("sRozpisDph", sRozpisDph);
		h.put("nScmDphKladne", nScmDphKladne);
		h.put("nScmDphZaporne", nScmDphZaporne);
		// doplnkovo firma, penace adresa
		h.put("sFirma", sFirma);
		h.put("sPobocka", sPobocka);
		h.put("sF_ico", sF_ico);
		h.put("sF_telefon", sF_telefon);
		h.put("sF_email", sF_email);
		h.put("sF_dicdu", sF_dicdu);
		h.put("sF_lieh_evc", sF_lieh_evc);
		h.put("nPenale_sadzba", nPenale_sadzba);
		h.put("sF_evidcis", sF_evidcis);
		h.put("sF_odberatel1", sF_odberatel1);
		h.put("sF_odberatel2", sF_odberatel2);
		h.put("sF_pobocka", sF_pobocka);
		h.put("sF_odberatel1int", sF_odberatel1int);
		h.put("sF_odberatel2int", sF_odberatel2int);
		h.put("sF_pobockaint", sF_pobockaint);
		// doplnkovo user
		h.put("sUserName", sUserName);
		h.put("sUserPhone", sUserPhone);
		h.put("sUserEmail", sUserEmail);
		h.put("qrPayType", qrPayType);
		h.put("qrPayBySquare", qrPayBySquare);
		h.put("qrInvoiceBySquare", qrInvoiceBySquare);
		h.put("sDodacieListy", sDodacieListy);
		
		ArrayList<Map<String,Object>> rec = new ArrayList<Map<String,Object>>();
		
		// rows
		if(dlrows.isEmpty()){
			// Without items, the header is still handed over once.
			rec.add(h);
			return rec;
		}
		for(int i=0;i<dlrows.size();i++){
			PrintFavDlRowFields dlrow = dlrows.get(i);
			Map<String,Object> r = dlrow.createFieldsMap();
			if(i==0){
				// putAll lets header values overwrite any row key of the same name.
				r.putAll(h);
			}
			rec.add(r);
		}
		
		return rec;
	}
}

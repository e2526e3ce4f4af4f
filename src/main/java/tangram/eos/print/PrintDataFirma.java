/*
 * Loads one customer record into public fields and builds printable address blocks from them. Each
 * address method pairs either the main or the delivery address with a country name from c_staty,
 * local or international, and passes everything through formatMulti, which PrintDataAdresa reuses.
 * A static helper gathers the contact emails for sending. load must come before the address
 * methods, since they read its fields.
 */
package tangram.eos.print;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.services.SqlConnection;
import tangram.services.Utils;

public final class PrintDataFirma {
	/**
	 * Reset by each load. An empty firma makes load return with exists false, and every field
	 * except firma and pobocka keeps its earlier value.
	 */
	public boolean exists;
	public String firma;
	public String pobocka;
	public String ico;
	public String email;
	public String telefon;
	public String dicdu;
	public String lieh_evc;
	public BigDecimal penale;
	public String evidcis;
	public String adresa;
	public String nazov1;
	public String nazov2;
	public String ulica;
	public String mesto;
	public String psc;
	public String stat;
	public String delivery_company;
	public String delivery_firstname;
	public String delivery_lastname;
	public String delivery_addr1;
	public String delivery_addr2;
	public String delivery_post;
	public String delivery_city;
	public String delivery_country;
	
	public void load(SqlConnection connection, String firma, String pobocka) throws Exception {
		exists = false;
		this.firma = firma;
		this.pobocka = pobocka;
		if(Utils.isEmpty(firma)){
			return;
		}
		
		String sql = "SELECT ico,telefon,email,dicdu,lieh_evc,penale,evidcis,adresa,\n" +
				"nazov1,nazov2,ulica,mesto,psc,stat,\n" +
				"delivery_company,delivery_firstname,delivery_lastname,delivery_addr1,delivery_addr2,delivery_post,delivery_city,delivery_country\n" +
				"FROM firmy\n" +
				"WHERE xx=?"; 
		PreparedStatement st = connection.prepareStatement(sql);
		// The lookup key is built by Utils.strExt from firma, a dot and pobocka.
		String firmapobocka = Utils.strExt(firma, ".", pobocka);
		st.setString(1, firmapobocka);
		ResultSet rs = st.executeQuery();
		if(rs.next()){
			exists = true;
			ico = rs.getString(1);
			telefon = rs.getString(2);
			email = rs.getString(3);
			dicdu = rs.getString(4);
			lieh_evc = rs.getString(5);
			penale = rs.getBigDecimal(6);
			evidcis = rs.getString(7);
			adresa = rs.getString(8);
			nazov1 = rs.getString(9);
			nazov2 = rs.getString(10);
			ulica = rs.getString(11);
			mesto = rs.getString(12);
			psc = rs.getString(13);
			stat = rs.getString(14);
			delivery_company = rs.getString(15);
			delivery_firstname = rs.getString(16);
			delivery_lastname = rs.getString(17);
			delivery_addr1 = rs.getString(18);
			delivery_addr2 = rs.getString(19);
			delivery_post = rs.getString(20);
			delivery_city = rs.getString(21);
			delivery_country = rs.getString(22);
		}
		connection.closeSafe(st);
	}
	
	public String getDeliveryName(){
		// Joins first and last name through Utils.strExt with a space.
		return Utils.strExt(delivery_firstname, " ", delivery_lastname);
	}
	
	public String adrFirmaMulti(SqlConnection connection) throws Exception {
		String statNazov = loadStatNazov(connection, stat);
		return formatMulti(nazov1, nazov2, ulica, null, psc, mesto, statNazov);
	}
	
	public String adrPobockaMulti(SqlConnection connection) throws Exception {
		String statNazov = loadStatNazov(connection, delivery_country);
		// Delivery block order: company, person name, two address lines, post code with city, then
		// country name.
		return formatMulti(delivery_company, getDeliveryName(), delivery_addr1, delivery_addr2, delivery_post, delivery_city, statNazov);
	}
	
	public String adrFirmaInternational(SqlConnection connection) throws Exception {
		// Differs from adrFirmaMulti only in reading the name column of c_staty instead of nazov.
		String statNazovInternational = loadStatNazovInternational(connection, stat);
		return formatMulti(nazov1, nazov2, ulica, null, psc, mesto, statNazovInternational);
	}
	
	public String adrPobockaInternational(SqlConnection connection) throws Exception {
		String statNazovInternational = loadStatNazovInternational(connection, delivery_country);
		return formatMulti(delivery_company, getDeliveryName(), delivery_addr1, delivery_addr2, delivery_post, delivery_city, statNazovInternational);
	}
	
	/**
	 * Returns active contacts flagged with F_sendfav, in xx order, joined by ", ". Contacts of the
	 * given branch win; only when that branch has none are all company contacts used, so the two
	 * sets never mix. Returns null when both queries find nothing.
	 */
	public static String loadFirmaOsobyMails(SqlConnection connection, String firma, String pobocka) throws Exception {
		StringBuilder h = new StringBuilder();
		PreparedStatement st;
		ResultSet rs;
		
		st = connection.prepareStatement("SELECT email FROM firkontakt WHERE active IS NOT NULL AND firma=? AND pobocka=? AND F_sendfav IS NOT NULL ORDER BY xx");
		st.setString(1, firma);
		st.setString(2, pobocka);
		rs = st.executeQuery();
		while(rs.next()){
			String email = rs.getString(1);
			if(h.length()!=0){
				h.append(", ");
			}
			h.append(email);
		}
		connection.closeSafe(st);
		
		// Branch contacts were found, so the company-wide query is skipped.
		if(h.length()!=0){
			return h.toString();
		}
		
		st = connection.prepareStatement("SELECT email FROM firkontakt WHERE active IS NOT NULL AND firma=? AND F_sendfav IS NOT NULL ORDER BY xx");
		st.setString(1, firma);
		rs = st.executeQuery();
		while(rs.next()){
			String email = rs.getString(1);
			if(h.length()!=0){
				h.append(", ");
			}
			h.append(email);
		}
		connection.closeSafe(st);
		
		return h.length()==0 ? null : h.toString();
	}
	
	public static String loadStatNazov(SqlConnection connection, String code) throws Exception {
		if(Utils.isEmpty(code)){
			return null;
		}
		
		PreparedStatement st = connection.prepareStatement("SELECT nazov FROM c_staty WHERE xx=?");
		st.setString(1, code);
		ResultSet rs = st.executeQuery();
		// Falls back to the code itself when c_staty has no such row, so an unknown code still
		// prints.
		String nazov = code;
		if(rs.next()){
			nazov = rs.getString(1);
		}
		connection.closeSafe(st);
		return nazov;
	}
	
	public static String loadStatNazovInternational(SqlConnection connection, String code) throws Exception {
		if(Utils.isEmpty(code)){
			return null;
		}
		
		PreparedStatement st = connection.prepareStatement("SELECT name FROM c_staty WHERE xx=?");
		st.setString(1, code);
		ResultSet rs = st.executeQuery();
		// Same fallback as loadStatNazov: an unknown code is returned unchanged.
		String name = code;
		if(rs.next()){
			name = rs.getString(1);
		}
		connection.closeSafe(st);
		return name;
	}
	
	public static String formatMulti(String nazov1, String nazov2, String addr1, String addr2, String psc, String mesto, String stat){
		StringBuilder h = new StringBuilder();
		// psc is not checked here, so a block holding only a postal code returns null rather than
		// that code.
		if(Utils.isEmpty(nazov1) && Utils.isEmpty(nazov2) && Utils.isEmpty(addr1) && Utils.isEmpty(addr2) && Utils.isEmpty(mesto) && Utils.isEmpty(stat)){
			return null;
		}
		
		// Lines are joined with CRLF and empty values are skipped. With nazov1 empty, nazov2 "X",
		// addr1 "Y" and addr2 empty, the output starts "X\r\nY" with no leading or doubled break.
		addAdresaLine(h, nazov1);
		addAdresaLine(h, nazov2);
		addAdresaLine(h, addr1);
		addAdresaLine(h, addr2);
		addAdresaLine(h, Utils.strExt(psc, " ", mesto));
		addAdresaLine(h, stat);
		
		return h.toString();
	}
	
	private static void addAdresaLine(StringBuilder h, String line){
		// A separator goes in only before a non-empty line that follows earlier text, never before
		// the first line.
		if(h.length()!=0 && !Utils.isEmpty(line)){
			h.append("\r\n");
		}
		if(!Utils.isEmpty(line)){
			h.append(line);			
		}
	}
}

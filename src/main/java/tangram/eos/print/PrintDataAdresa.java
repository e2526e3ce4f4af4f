/*
 * Loads one address row, plus its country name and ISO alpha-3 code, into public fields for
 * printing, and formats it as a multi-line block. load must run before adrMulti, because adrMulti
 * reads the fields that load fills. A second query may then replace the contact fields.
 */
package tangram.eos.print;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import tangram.services.SqlConnection;
import tangram.services.Utils;

public final class PrintDataAdresa {
	/**
	 * Reset by each load. On an empty xp, load returns early and the other fields keep whatever an
	 * earlier load set.
	 */
	public boolean exists;
	public String xp;
	public String ico;
	public String dicdu;
	public String register;
	public String lieh_evc;
	public String nazov1;
	public String nazov2;
	public String ulica;
	public String mesto;
	public String psc;
	public String stat;
	public String stat_nazov;
	public String stat_isoa3;
	public String telefon;
	public String email;
	
	public void load(SqlConnection connection, String xp) throws Exception {
		exists = false;
		this.xp = xp;
		if(Utils.isEmpty(xp)){
			return;
		}
		
		String sql = "SELECT A.ico,A.dicdu,A.register,A.lieh_evc,\n" +
				"A.nazov1,A.nazov2,A.ulica,A.mesto,A.psc,A.stat,A.telefon,A.email,\n" +
				"S.nazov,S.isoa3\n" +
				"FROM adresa A\n" +
				"LEFT JOIN c_staty S ON S.xx=A.stat\n" +
				"WHERE A.xx=?"; 
		PreparedStatement st = connection.prepareStatement(sql);
		// The main row is always looked up by the key "0", whatever xp is. The LEFT JOIN keeps
		// that row even without a matching country, leaving stat_nazov and stat_isoa3 null.
		st.setString(1, "0");
		ResultSet rs = st.executeQuery();
		if(rs.next()){
			exists = true;
			ico = rs.getString(1);
			dicdu = rs.getString(2);
			register = rs.getString(3);
			lieh_evc = rs.getString(4);
			nazov1 = rs.getString(5);
			nazov2 = rs.getString(6);
			ulica = rs.getString(7);
			mesto = rs.getString(8);
			psc = rs.getString(9);
			stat = rs.getString(10);
			telefon = rs.getString(11);
			email = rs.getString(12);
			stat_nazov = rs.getString(13);
			stat_isoa3 = rs.getString(14);
		}
		connection.closeSafe(st);
		
		// For any other xp, telefon and email are replaced by that row's values when the row
		// exists. Every other field stays as read from row "0".
		if(!"0".equals(xp)){
			st = connection.prepareStatement("SELECT telefon,email FROM adresa WHERE xx=?");
			st.setString(1, xp);
			rs = st.executeQuery();
			if(rs.next()){
				telefon = rs.getString(1);
				email = rs.getString(2);
			}
			connection.closeSafe(st);
		}
	}
	
	public String adrMulti(){
		// No second street line is passed, so the block is names, street, postal code with city,
		// then country name. It is null when formatMulti finds everything empty.
		return PrintDataFirma.formatMulti(nazov1, nazov2, ulica, null, psc, mesto, stat_nazov);
	}
}

/*
 * Reads print settings through TngPrm: the currency follows the LOCALE value, and the logo and two
 * flags come from the CFG_EKO parameter string. load resets every field first, so repeated calls
 * never keep old options. The helper methods read what load set.
 */
package tangram.eos.print;

import java.io.File;

import tangram.services.SqlConnection;
import tangram.services.Utils;
import tangram.services.eos.TngPrm;

public final class PrintDataCfg {
	public String currencyCode = "EUR";
	public String fileNameLogo;
	public boolean printFaktc;
	public boolean printKodFirmy;
	
	public void load(SqlConnection connection) throws Exception {
		currencyCode = "EUR";
		fileNameLogo = null;
		printFaktc = false;
		printKodFirmy = false;
		
		String locale = TngPrm.loadValueFromTn_cfg(connection, "LOCALE");
		// Only the locale value "C" gives CZK; anything else, null included, gives EUR.
		currencyCode = "C".equals(locale) ? "CZK" : "EUR";
		
		String prmCfgEko = TngPrm.loadValueFromTn_cfg(connection, "CFG_EKO");
		if(!Utils.isEmpty(prmCfgEko)){
			fileNameLogo = TngPrm.getString(prmCfgEko, "FAV_FAKTURA_PIC");
			printFaktc = TngPrm.getBoolean(prmCfgEko, "FAV_PRINTFAKTC", false);
			printKodFirmy = TngPrm.getBoolean(prmCfgEko, "FAV_KODFIRMY", false);
		}
	}
	
	public File getFileLogo(){
		if(fileNameLogo==null){
			return null;
		}
		File f = new File(fileNameLogo);
		// A path that does not exist or names a directory yields null.
		return f.isFile() ? f : null;
	}
	
	public boolean isCurrencyForeign(String currency){
		if(Utils.isEmpty(currency)){
			return false;
		}
		// With currencyCode EUR, "USD" is foreign and "EUR" is not. An empty currency counts as
		// domestic.
		return !currency.equals(currencyCode);
	}
	
	public boolean isLocaleCzech(){
		return "CZK".equals(currencyCode);
	}
}

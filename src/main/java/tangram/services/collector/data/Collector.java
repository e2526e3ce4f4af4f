/*
 * Holds one collector's settings as public mutable fields with no logic; until other code fills
 * them, the strings are null and the flags false.
 */
package tangram.services.collector.data;

/** Nastavenie kolektora z api_collector */
public final class Collector {
	public String kod;
	public String nazov;
	public String sklad;
	public boolean fixny_sklad;
	public boolean povolit_str;
	public boolean povolit_zak;
	public boolean povolit_kp;
	public String druhyOBP;
	public String druhyOBV;
	public String druhyEXT;
	public String druhySKL;
	public String obpstavView;
	public String obpstavWork;
	public String obpstavDone;
	public String druhA;
	public String druhB;
	public String druhC;
	public String druhF;
	public String druhG;
	public String druhMiesto;
	public String censkup;
	public String kluc;
	public String filter; // flt_tovary
}

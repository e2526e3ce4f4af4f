/*
 * Builds Oracle SQL text that finds a product's price in the tovceny table. createFilter assembles
 * one WHERE condition from the price group, an optional product code, a date and the price types
 * allowed for the given shop, company and branch. createSelect wraps it in a query for one
 * product, and createCenyJoin wraps it in joins for a whole product list. Both rank candidate rows
 * the same way, so the winning price comes first: types E and F before all others (F ahead of E),
 * then the lowest cm_bdph after the Zl_t percentage, then the newest datum_od.
 */
package tangram.services;

import java.util.Date;

public class CenaTovaru {
	
	public static final char TYPCENY_ZAKLAD = 'A';
	public static final char TYPCENY_AKCIA = 'B';
	public static final char TYPCENY_SKUP = 'C';
	public static final char TYPCENY_LOKAL = 'D';
	public static final char TYPCENY_FIRMA = 'E';
	public static final char TYPCENY_FIRMAPOB = 'F';
	
	public static final String PREDAJNA_KOD_CENTRALA = "0";

	// vytvori JOIN zdrojovej tabulky tovar aby obsahovala aj cenu tovaru
	public static String createCenyJoin(String censkup, Date datum, String predajnaTyp, String predajnaKod, String firma, String pobocka) {
		// A null product code leaves the filter open to every product, so the inner query can
		// group the rows by kod.
		String filter = CenaTovaru.createFilter(null, censkup, datum, predajnaTyp, predajnaKod, firma, pobocka); 
		// KEEP DENSE_RANK FIRST picks, for each kod, the xx of the top-ranked row, and MAX only
		// decides between rows that tie. Example: a type A row at 10 and a type B row at 8 (Zl_t
		// null) both rank as 'A', so the B row wins at 8; an E row at 12 would still beat both.
		// The outer product table must use the alias T.
		String sql = 
		"\nLEFT OUTER JOIN (" +
			"SELECT kod,MAX(xx) KEEP (DENSE_RANK FIRST ORDER BY CASE WHEN typceny>='E' THEN typceny ELSE 'A' END desc, cm_bdph*(1-NVL(Zl_t,0)/100) ASC, datum_od DESC) cenaxx " +
			"FROM tovceny " +
			"WHERE " + filter + " " +
			"GROUP BY kod) X ON T.xx=X.kod";
			// Joins the chosen row back by its xx so callers can read its columns through C; being
			// outer joins, products with no matching price stay in the result with null C columns.
			sql += "\nLEFT OUTER JOIN TOVCENY C ON C.xx=X.cenaxx";
		return sql;
	}

	// vytvori SELECT, kt. najde cenu tovaru podla zodpovedajucich kriterii
	// zaznamy su zoradene tak, ze zodpovedajuca cena je prva
	public static String createSelect(String tovar, String censkup, Date datum, String predajnaTyp, String predajnaKod, String firma, String pobocka, String fields) {
		// The caller reads only the first row, since the ORDER BY puts the applicable price first.
		String filter = createFilter(tovar, censkup, datum, predajnaTyp, predajnaKod, firma, pobocka);
		return 
		"SELECT " + fields + " FROM tovceny WHERE " + filter 
		 + " ORDER BY CASE WHEN typceny>='" + TYPCENY_FIRMA + "' THEN typceny ELSE '" + TYPCENY_ZAKLAD + "' END desc, cm_bdph*(1-NVL(Zl_t,0)/100) ASC, datum_od DESC";
	}

	// vytvori podmienku pre vyhladanie ceny tovaru v tabulke tovceny podla zodpovedajucich kriterii
	private static String createFilter(String tovar, String censkup, Date datum, String predajnaTyp, String predajnaKod, String firma, String pobocka) {

		// addFilter puts " and " between conditions.
		StringBuilder filter = new StringBuilder();

		addFilter(filter, fieldEquals("censkup", censkup));
		if (tovar != null) {
			addFilter(filter, fieldEquals("kod", tovar));
		}
		
		if (datum ==null) {
			// Without a date, Oracle's current date cut to the day is used; both forms test the
			// inclusive range datum_od to datum_do.
			addFilter(filter, "trunc(sysdate) between datum_od and datum_do");
		} else {
			addFilter(filter, "'" + Utils.dateToStr(datum) + "' between datum_od and datum_do");
		}

		// Passing TYPCENY_FIRMAPOB as the limit lets every price type in, subject to the checks in
		// addFilterTyp.
		addFilterTyp(filter, TYPCENY_FIRMAPOB, predajnaTyp, predajnaKod, firma, pobocka);

		return filter.toString();
	}
	
	// prida do filter dodatocne podmienky podla typceny, typmax urcuje, po ktory typ ceny sa hlada
	private static final void addFilterTyp(StringBuilder filter, char typmax, String predajnaTyp, String predajnaKod, String firma, String pobocka) {
		
    	predajnaTyp = Utils.emptyToNull(predajnaTyp);
    	predajnaKod = Utils.emptyToNull(predajnaKod);
    	firma = Utils.emptyToNull(firma);
    	pobocka = Utils.emptyToNull(pobocka);

    	// A shop code of "0" marks the head office, which excludes group (C) and local (D) prices.
    	boolean centrala = PREDAJNA_KOD_CENTRALA.equals(predajnaKod);
    	
    	if (filter.length() > 0) {
			filter.append(" and ");
		}
    	
		// The type alternatives are ORed inside one pair of parentheses so they act as a single
		// AND term. Example: predajnaKod "0" and firma null give (typceny='A' or typceny='B').
		filter.append('(');
		filter.append("typceny='" + TYPCENY_ZAKLAD + "'");
		if (typmax >= TYPCENY_AKCIA) {
			filter.append(" or typceny='" + TYPCENY_AKCIA + "'");
		}
		if (typmax >= TYPCENY_SKUP && centrala==false && predajnaTyp != null) {
			filter.append(" or (typceny='" + TYPCENY_SKUP + "' and " + fieldEquals("adrtyp", predajnaTyp) + ")");
		}
		if (typmax >= TYPCENY_LOKAL && centrala==false && predajnaKod != null) {
			filter.append(" or (typceny='" + TYPCENY_LOKAL + "' and " + fieldEquals("adresa", predajnaKod) + ")");
		}
		if (typmax >= TYPCENY_FIRMA && firma != null) {
			filter.append(" or (typceny='" + TYPCENY_FIRMA + "' and " + fieldEquals("firma", firma) + ")");
		}
		// A branch price needs both a company and a branch.
		if (typmax >= TYPCENY_FIRMAPOB && firma != null && pobocka != null) {
			filter.append(" or (typceny='" + TYPCENY_FIRMAPOB + "' and " + fieldEquals("firma", firma) + " and " + fieldEquals("pobocka", pobocka) + ")");
		}
		
		filter.append(')');		
	}
	
	private static final void addFilter(StringBuilder filter, String append) {
		if (filter.length() > 0) {
			filter.append(" and ");
		}
		filter.append(append);
	}
	
	private static String fieldEquals(String fieldname, String fieldvalue) {
		// Returns null for a null or empty value.
		return fieldvalue == null || fieldvalue.length() == 0 ? null : fieldname + "=" + sqlStrValue(fieldvalue);
	}

	private static String sqlStrValue(String value) {
		// Doubles each single quote so the value stays a single SQL string literal, for example
		// O'Neil becomes 'O''Neil'.
		if (value.indexOf('\'') >= 0) {
			value = value.replace("'", "''");
		}
		return "'" + value + "'";			
	}
}

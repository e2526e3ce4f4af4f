/*
 * Drives the vending endpoints for card lookup, card lists, top-ups, sales and cancellation, then
 * reads the stored fo_trans rows back by SQL. Small helpers add client credentials to each vending
 * URL, post a sale dated today on device DEV1, read a card's credit as a BigDecimal and fetch a
 * row by its padded transaction id. The tests that write transactions each use their own card and
 * transid range (V620 with 1xx, V650 with 2xx, V640 with 3xx), so one test's credit checks do not
 * depend on another test's sales.
 */
package tangram.services.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.Test;

import tangram.services.ServicesTestBase;

/** VENDING na kartách, stravníkoch a automate DEV1 z vending.sql a food.sql */
public class VendingRestTest extends ServicesTestBase {

	/**
	 * Today's date in ISO form (yyyy-MM-dd), used both as the transaction date and to check the
	 * server time.
	 */
	static final String T = LocalDate.now().toString();

	/**
	 * The credentials are appended with '&', so the path must already carry a query string, even
	 * an empty one as in "cards?".
	 */
	static String vending(String path) throws Exception {
		return get("/tangram/vending/" + path + "&client=TEST&pswd=heslo");
	}

	/**
	 * Posts a type V sale at 12:05 today on DEV1; the value is the machine's amount, which the
	 * server may replace with its own price, as the tests below show.
	 */
	static String sale(String card, String transid, String slot, String value) throws Exception {
		return vending("transaction?type=V&cardid=" + card + "&transid=" + transid + "&date=" + T + "&time=12:05&value=" + value
				+ "&deviceid=DEV1&slot=" + slot);
	}

	/**
	 * Callers compare the result with compareTo, so 15 and 15.00 count as equal; equals would also
	 * compare the scale.
	 */
	static BigDecimal credit(String card) throws Exception {
		return new BigDecimal(value(vending("card?cardid=" + card), "credit"));
	}

	/**
	 * The stored key is 'V' plus the transid left-padded with zeros to nine digits: for 102,
	 * substring(3) keeps six zeros, giving V000000102. A transid longer than nine characters makes
	 * substring throw.
	 */
	static String trans(String transid) throws Exception {
		return query("SELECT druh,osc,suma,nsuma,dsuma,db,popis FROM fo_trans WHERE xx='V" + "000000000".substring(transid.length()) + transid + "'");
	}

	@Test
	public void indexAndInfo() throws Exception {
		assertTrue(get("/tangram/vending").contains("Tangram Services - VENDING"));
		String xml = get("/tangram/vending/info");
		assertEquals("25.01", value(xml, "version"));
		// The reported time must begin with today's date and must carry a time of day other than
		// 00:00:00.
		assertTrue(xml, value(xml, "time").startsWith(T) && !xml.contains(" 00:00:00"));
	}

	@Test
	public void cards() throws Exception {
		String xml = vending("card?cardid=V600");
		assertEquals("600|Automat Adam|S1|Výroba", value(xml, "pid") + "|" + value(xml, "name") + "|" + value(xml, "department") + "|"
				+ value(xml, "departmentName"));
		// The single-card reply leaves out the card id that was requested.
		assertTrue(xml, !xml.contains("cardid"));
		// menší z denného a mesačného limitu
		assertEquals(0, credit("V600").compareTo(new BigDecimal(15)));
		assertEquals(0, credit("V630").compareTo(new BigDecimal(4)));

		xml = vending("cards?");
		assertTrue(xml, xml.contains("<card><cardid>V600</cardid><pid>600</pid><name>Automat Adam</name><department>S1</department>"));
		// Cards that cannot be used, whether their holder is future, former or unknown or the card
		// is not attached, must not appear in the list.
		for (String card : new String[] { "V601", "V610", "V999", "C000" }) {
			assertTrue(xml, !xml.contains(card));
		}
	}

	@Test
	public void unusableCardsHaveNoCredit() throws Exception {
		// Each pair holds a card id and the text expected in the name field; the card id serves as
		// the assertion message, so a failure shows which card broke.
		String[][] cards = { { "XX", "Unknown card" }, { "C000", "Card not attached" }, { "V999", "Unknown PID" },
				{ "V601", "Budúci Bohuš" }, { "V610", "Bývalý Bystrík" } };
		for (String[] c : cards) {
			String xml = vending("card?cardid=" + c[0]);
			assertEquals(c[0], c[1] + "|0", value(xml, "name") + "|" + value(xml, "credit"));
		}
	}

	@Test
	public void transaction() throws Exception {
		// Type C is a top-up with no slot; it is stored with druh K, and 12:00 is stored as 720,
		// the number of minutes after midnight (12 * 60).
		String xml = vending("transaction?type=C&cardid=V620&transid=101&date=" + T + "&time=12:00&value=10&deviceid=DEV1");
		assertEquals("OK", value(xml, "code"));
		assertEquals("V|K|DEV1|720|V620|620|S1|10", query("SELECT origmodul,druh,device,cas,karta,osc,str,suma FROM fo_trans WHERE xx='V000000101'"));
		// dotovaná cena servera nahradí sumu automatu
		assertEquals("OK", value(sale("V620", "102", "11", "9.99"), "code"));
		// The machine's 9.99 survives only as acena in the description; suma is the negated server
		// price, and in every checked row suma = -(nsuma + dsuma), here -(0 + 1.2).
		assertEquals("V|620|-1.2|0|1.2|1|slot:11, tovar:T2, px:B, cs:CD, acena:9,99", trans("102"));
		// Repeating transid 102, even with a different value, still answers OK but adds no row:
		// the count stays 1 and suma stays -1.2.
		assertEquals("OK", value(sale("V620", "102", "11", "9.99"), "code"));
		assertEquals("OK", value(sale("V620", "102", "11", "5"), "code"));
		assertEquals("1|-1.2", query("SELECT COUNT(*),MAX(suma) FROM fo_trans WHERE xx='V000000102'"));
	}

	@Test
	public void salePricesAndCredit() throws Exception {
		// This first sale of slot 11 is not checked; the full price of the next sale depends on
		// it.
		sale("V650", "201", "11", "9.99");
		// denná dotácia je vyčerpaná: plná cena
		sale("V650", "202", "11", "9.99");
		// With no subsidy left, dsuma is 0 and the whole 3 moves into nsuma.
		assertEquals("V|650|-3|3|0|null|slot:11, tovar:T2, px:B, cs:CN, acena:9,99", trans("202"));
		// tovar za cenu cenníka tovaru
		sale("V650", "203", "12", "9.99");
		assertEquals("V|650|-1.8|1.8|0|null|slot:12, tovar:T9, px:~, cs:CT, acena:9,99", trans("203"));
		// bez ceny: suma automatu
		sale("V650", "204", "13", "2.50");
		assertEquals("V|650|-2.5|2.5|0|null|Neznámy tovar TX", trans("204"));
		// An unknown slot also falls back to the machine's amount, so 0.50 is charged as -0.5.
		sale("V650", "205", "99", "0.50");
		assertEquals("V|650|-0.5|0.5|0|null|Neznámy slot 99", trans("205"));
		// Of the credit used, the four checked sales alone take 3 + 1.8 + 2.5 + 0.5 = 7.8.
		assertEquals(0, credit("V650").compareTo(new BigDecimal("6.00")));

		// Each row gives transid, value, type and the expected error text: a ten-digit transid
		// exceeds the nine digits that the stored key allows, -1 is not positive, and X is neither
		// V nor C.
		for (String[] bad : new String[][] { { "1234567890", "1", "V", "exceed maximum length 9" },
				{ "206", "-1", "V", "is not positive number" }, { "206", "1", "X", "is not 'V' or 'C'" } }) {
			assertError(bad[3], () -> vending("transaction?type=" + bad[2] + "&cardid=V650&transid=" + bad[0] + "&date=" + T + "&value=" + bad[1]
					+ "&deviceid=DEV1"));
		}
	}

	@Test
	public void cancel() throws Exception {
		// Slot 12 costs 1.80, so the credit falls from 15 to 13.20; the cancel must restore
		// exactly 15.
		sale("V640", "301", "12", "1.80");
		assertEquals(0, credit("V640").compareTo(new BigDecimal("13.20")));
		assertEquals("OK", value(vending("cancel?transid=301"), "code"));
		// Cancelling keeps the row and marks it, with storno A and xc 1.
		assertEquals("A|1", query("SELECT storno,xc FROM fo_trans WHERE xx='V000000301'"));
		assertEquals(0, credit("V640").compareTo(new BigDecimal(15)));
		// An unknown transid yields a WARNING code with an explanatory text instead of an error.
		String xml = vending("cancel?transid=399");
		assertEquals("WARNING|Transaction not exists", value(xml, "code") + "|" + value(xml, "text"));
	}
}

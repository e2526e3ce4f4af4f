/*
 * Calls the FOOD REST endpoints with the customers, canteens and menus from food.sql, and checks
 * both the XML replies and the rows written to the fo_ tables through query. The food helper adds
 * the login parameters, fails expects an error text, and meals reduces a meal list to code and
 * actual pairs. T is today and T2 is two days ahead, both computed when the class loads. O and D
 * are query suffixes for meal O in canteen M1 on T2 and meal D in M1 today. The tests cover
 * customer lookup, card locking, menus before and after closing, order rules, subsidies, limits,
 * free food, exchange, delivery, account statements and surveys.
 */
package tangram.services.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import tangram.services.ServicesTestBase;

/** FOOD na stravníkoch, jedálňach a lístkoch z food.sql; O pozajtra pred uzávierkou, D dnes po uzávierke, V dnes skončený */
public class FoodRestTest extends ServicesTestBase {

	/**
	 * LocalDate.toString gives yyyy-MM-dd, the same prefix the service uses in date and time
	 * values.
	 */
	static final String T = LocalDate.now().toString();
	static final String T2 = LocalDate.now().plusDays(2).toString();
	static final String O = "&date=" + T2 + "&canteen=M1&meal=O";
	static final String D = "&date=" + T + "&canteen=M1&meal=D";

	static String food(String path) throws Exception {
		// Uses & when the path already has a query and ? otherwise, so the login always forms a
		// valid query string.
		return get("/tangram/food/" + path + (path.contains("?") ? "&" : "?") + "client=TEST&pswd=heslo");
	}

	/** chyba HTTP 500 s textom message */
	static void fails(String path, String message) throws Exception {
		assertError(message, () -> food(path));
	}

	@Test
	public void indexAndInfo() throws Exception {
		assertTrue(get("/tangram/food").contains("Tangram Services - FOOD"));
		String xml = get("/tangram/food/info");
		assertEquals("25.01", value(xml, "version"));
		assertEquals("false", value(xml, "exchangeEnabled"));
		String time = value(xml, "time");
		// The time must carry today's date and a real clock time, not just midnight.
		assertTrue(time, time.startsWith(T) && !time.endsWith(" 00:00:00"));
	}

	@Test
	public void customerAndCards() throws Exception {
		String xml = food("customer?card=C100");
		assertEquals("100", value(xml, "pid"));
		assertEquals("Kredit Karol", value(xml, "name"));
		assertEquals("Výroba", value(xml, "departmentName"));
		assertEquals("CN", value(xml, "censkupFull"));
		assertEquals("true", value(xml, "orderingOthers"));
		assertEquals("Kredit Karol", value(food("customer?pid=100"), "name"));
		// An unknown card returns an empty customer element, while card C000 reports the pid
		// UNATTACHED.
		assertTrue(food("customer?card=XX").endsWith("<customer/>"));
		assertEquals("UNATTACHED", value(food("customer?card=C000"), "pid"));

		assertEquals("CARD UNKNOWN", value(food("customer.sale?card=XX"), "invalid"));
		assertEquals("CARD UNATTACHED", value(food("customer.sale?card=C000"), "invalid"));
		assertEquals("PID UNKNOWN", value(food("customer.sale?pid=999"), "invalid"));
		xml = food("customer.sale?pid=100&dateForLimits=" + T);
		assertEquals("1", value(xml, "limitA"));
		assertEquals("300", value(xml, "limitAmountMonth", 2));

		// Locking pid 900 reports two cards; card C901 then carries #LOCK with the notice and
		// user, and C900 is reported as locked.
		assertEquals("2", value(food("cards.lock?pid=900&notice=Stratena"), "count"));
		assertEquals("#LOCK|Stratena|1|TEST", query("SELECT osc,popis,xc,xuo FROM fo_karty WHERE xx='C901'"));
		assertEquals("CARD LOCKED", value(food("customer.sale?card=C900"), "invalid"));
	}

	@Test
	public void canteensMealsAndMenu() throws Exception {
		String xml = food("canteens");
		assertTrue(xml, xml.contains("<code>M1</code><name>Jedáleň</name><mandatory>true</mandatory>"));
		assertTrue(xml, xml.contains("<code>M2</code><name>Bufet</name><mandatory>false</mandatory>"));

		// Each result lists code and actual pairs; menu and actual leave out different meals,
		// delivery lists V, D and O, and exchange offers only D.
		assertEquals("D|true|O|false", meals("meals.menu?canteen=M1"));
		assertEquals("V|false|D|true|O|false", meals("meals.delivery?canteen=M1"));
		assertEquals("V|false|D|true", meals("meals.actual?canteen=M1"));
		assertEquals("D|false", meals("meals.exchange?canteen=M1"));
		assertEquals("O|true", meals("meals.menu?canteen=M2"));
		xml = food("meals.menu?canteen=M1");
		// The second meal element of the M1 menu gives closing flags and minute values.
		assertEquals("false|false|660|840|600|1", value(xml, "closed", 2) + "|" + value(xml, "finished", 2) + "|" + value(xml, "minutesStart", 2)
				+ "|" + value(xml, "minutesEnd", 2) + "|" + value(xml, "minutesClose", 2) + "|" + value(xml, "dayClose", 2));

		// pred uzávierkou: ceny pre OSČ, najlacnejšia základná alebo akciová cena, zastavená položka
		xml = food("menu?pid=130" + O);
		assertEquals("Obed pozajtra", value(xml, "notice"));
		assertEquals("1", value(xml, "limitB"));
		assertEquals("Polievka|false|1.20|0.60|-1", value(xml, "pxName") + "|" + value(xml, "pxRequired") + "|"
				+ value(xml, "priceFull") + "|" + value(xml, "priceSubvenced") + "|" + value(xml, "remains"));
		assertEquals("true|2.40", value(xml, "pxRequired", 3) + "|" + value(xml, "priceFull", 3));
		assertEquals("Vyprážaný syr|0|true", value(xml, "name", 4) + "|" + value(xml, "remains", 4) + "|" + value(xml, "closed", 4));
		// po uzávierke: zvyšok voľných jedál, bez OSČ bez cien
		xml = food("menu?" + D);
		// The expected free remainder is read from fo_volne rather than hard-coded, because other
		// tests change vydane.
		assertEquals(query("SELECT pocet-vydane FROM fo_volne WHERE px='B'"), value(xml, "remains", 2));
		assertTrue(xml, !xml.contains("price"));
		assertTrue(food("menu?date=" + T + "&canteen=M2&meal=D").endsWith("<menu/>"));
	}

	/** kód a actual každého jedla */
	private static String meals(String path) throws Exception {
		// The lazy .*? pairs each code with the nearest following actual; for example
		// <meal><code>D</code>...<actual>true</actual> yields D|true.
		Matcher m = Pattern.compile("<meal><code>(\\w+)</code>.*?<actual>(\\w+)</actual>").matcher(food(path));
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			// The separator goes only between pairs, so two meals give D|true|O|false.
			b.append(b.length() > 0 ? "|" : "").append(m.group(1)).append('|').append(m.group(2));
		}
		return b.toString();
	}

	@Test
	public void ordering() throws Exception {
		// The sent price 1.80 is the sum of item A at 0.60 and item B at 1.20, which the response
		// lines repeat.
		String xml = food("order.new?pid=100&card=C100&price=1.80&pa=1&pb=1" + O);
		String id = value(xml, "id");
		String trans = value(xml, "transaction");
		assertEquals("1.80|true|false", value(xml, "price") + "|" + value(xml, "ordering") + "|" + value(xml, "storno"));
		assertEquals("0.60|1.20", value(xml, "price", 2) + "|" + value(xml, "price", 3));
		// The order header stores the total 1.8 in suma, 0 in nsuma and 1.8 in dsuma, and counts
		// one subsidy each in da and db; the time part of datum is midnight.
		assertEquals("100|S1|M1|O|1.8|0|1.8|1|1|0|" + trans + "|" + T2 + " 00:00:00|null",
				query("SELECT osc,str,miesto,druhvydaja,suma,nsuma,dsuma,da,db,dc,transakcia,datum,vydana FROM fo_objh WHERE xx='" + id + "'"));
		// LISTAGG ordered by px makes the concatenation stable, with one segment per order row.
		assertEquals("A|1|J1|T1|0.60|CD|A;B|1|J2|T2|1.20|CD|A", query("SELECT LISTAGG(px||'|'||riadok||'|'||kod||'|'||kod_vyuct||'|'||cena||'|'||cs||'|'||dotacia, ';')"
				+ " WITHIN GROUP (ORDER BY px) FROM fo_objr WHERE xh='" + id + "'"));
		assertEquals("B|O|TEST|" + id + "|100|C100|S1|-1.8|0|1.8|1|1|null",
				query("SELECT origmodul,druh,device,objxx,osc,karta,str,suma,nsuma,dsuma,da,db,storno FROM fo_trans WHERE xx='" + trans + "'"));

		assertTrue(food("orders.all?pid=100&date=" + T2 + "&meal=O").contains("<id>" + id + "</id>"));
		assertEquals(id, value(food("orders.actual?pid=100"), "id"));
		// Exchange is refused while ordering for meal O is still open.
		fails("order.exchange.on?id=" + id, "Objednávanie ešte nie je uzatvorené");

		assertEquals("true", value(food("order.storno?id=" + id), "storno"));
		// Cancelling marks both the order header and its transaction with A.
		assertEquals("A|A", query("SELECT H.storno,T.storno FROM fo_objh H JOIN fo_trans T ON T.xx=H.transakcia WHERE H.xx='" + id + "'"));
		fails("order.storno?id=" + id, "Objednávka už je stornovaná");
		assertEquals("true", value(food("orders.all?pid=100"), "storno"));
	}

	@Test
	public void orderRules() throws Exception {
		fails("order.new?pid=100&price=1.20&pa=1" + O, "V objednávke chýba povinný druh jedla B - Hlavné jedlo");
		fails("order.new?pid=100&price=0" + O, "Objednávka neobsahuje žiadnu položku");
		fails("order.new?pid=100&price=3&pb=9" + O, "Položka B9 neexistuje v jedálnom lístku O");
		fails("order.new?pid=100&price=3&pb=3" + O, "Objednávanie položky B3 Vyprážaný syr je už ukončené");
		fails("order.new?pid=999&price=3&pb=1" + O, "OSČ 999 neexistuje");
		fails("order.new?pid=500&price=3&pb=1" + O, "Bezprávny Bruno (OSČ 500) nemá právo objednávania stravy");
		fails("order.new?pid=400&price=3&pb=1" + O, "Budúci Bohuš (OSČ 400) má účet platný až od");
		fails("order.new?pid=100&price=3&pb=1&date=" + T2 + "&canteen=MX&meal=O", "Neexistujúca jedáleň MX");
		fails("order.new?pid=100&price=3&pb=1&date=" + T2 + "&canteen=M1&meal=X", "Neexistuje jedálny lístok X");
		fails("order.new?pid=100&price=2.40&pb=1&date=" + T + "&canteen=M1&meal=V", "Výdaj jedla V dňa");
		// The client expected total 1,00 but the server computes 3,00 for pid 110 in M2, so the
		// order is refused.
		fails("order.new?pid=110&price=1&pb=1&date=" + T2 + "&canteen=M2&meal=O",
				"Ceny položiek sa medzičasom zmenili, pôvodná suma objednávky 1,00 sa zmenila na 3,00");
		// None of the refused orders left an active, uncancelled row.
		assertEquals("0", query("SELECT COUNT(*) FROM fo_objh WHERE osc IN ('100','110','400','500','999') AND storno IS NULL"));
	}

	@Test
	public void subsidyWhileDayCountAllows() throws Exception {
		// The first order takes the day's B subsidy.
		String first = value(food("order.new?pid=101&price=1.20&pb=1" + O), "id");
		// denná dotácia B je vyčerpaná, A ešte nie
		fails("order.new?pid=101&price=1.80&pa=1&pb=2" + O, "sa zmenila na 3,00");
		// At full price the second order is accepted: nsuma 2.4 plus dsuma 0.6 gives 3.00, with
		// only A subsidized.
		String second = value(food("order.new?pid=101&price=3.00&pa=1&pb=2" + O), "id");
		assertEquals("0|1.2|0|1", query("SELECT nsuma,dsuma,da,db FROM fo_objh WHERE xx='" + first + "'"));
		assertEquals("2.4|0.6|1|0", query("SELECT nsuma,dsuma,da,db FROM fo_objh WHERE xx='" + second + "'"));
		// Each segment joins px, cs and dotacia, so A carries CD with subsidy A and B carries CN
		// with none.
		assertEquals("ACDA;BCN", query("SELECT LISTAGG(px||cs||dotacia, ';') WITHIN GROUP (ORDER BY px) FROM fo_objr WHERE xh='" + second + "'"));
	}

	@Test
	public void mandatoryCanteenAccountsAndLimits() throws Exception {
		// Without a credit or debit account pid 300 is refused in mandatory M1. In M2 the order is
		// accepted with no transaction row.
		fails("order.new?pid=300&price=3&pb=1" + O, "Hotovosť Hana (OSČ 300) nemá kreditný ani debetný účet, účet je typu C");
		String id = value(food("order.new?pid=300&price=3&pb=1&date=" + T2 + "&canteen=M2&meal=O"), "id");
		assertEquals("null|0", query("SELECT transakcia,(SELECT COUNT(*) FROM fo_trans WHERE osc='300') FROM fo_objh WHERE xx='" + id + "'"));
		fails("order.new?pid=110&price=3&pb=1" + O, "Prekročený denný limit!\nSuma objednávky: 3,00\nZostávajúci limit: 1,50");
		fails("order.new?pid=111&price=3&pb=1" + O, "Prekročený mesačný limit!\nSuma objednávky: 3,00\nZostávajúci limit: 1,50");
		fails("order.new?pid=200&price=3&pb=1" + O, "Nedostatok prostriedkov!\nSuma objednávky: 3,00\nAktuálny zostatok: 1,00");
		// Crediting 2 lifts the balance of 1,00 to 3,00, enough for the 3.00 order whose
		// transaction amount is -3; afterwards the balance is 0,00.
		food("credit?device=K1&date=" + T + "&pid=200&docid=D1&amount=2");
		assertEquals("-3", query("SELECT T.suma FROM fo_objh H JOIN fo_trans T ON T.xx=H.transakcia WHERE H.xx='"
				+ value(food("order.new?pid=200&price=3&pb=1" + O), "id") + "'"));
		fails("order.new?pid=200&price=2.40&pb=2" + O, "Aktuálny zostatok: 0,00");
	}

	@Test
	public void freeFoodAfterClosing() throws Exception {
		String xml = food("order.new?pid=140&price=1.20&pa=1" + D);
		String id = value(xml, "id");
		// Meal D is past closing today, so the order is recorded with ordering false and takes a
		// free portion.
		assertEquals("false", value(xml, "ordering"));
		assertEquals("A|1", query("SELECT H.volne,V.vydane FROM fo_objh H, fo_volne V WHERE H.xx='" + id + "' AND V.px='A'"));
		// Only one free A portion existed, so the repeat is refused.
		fails("order.new?pid=140&price=1.20&pa=1" + D, "Položka A1 Kapustnica sa už minula");
		fails("order.storno?id=" + id, "Objednávanie je uzatvorené");
	}

	@Test
	public void exchange() throws Exception {
		// A fixture order that exists in food.sql before the tests run.
		String id = "9000000000000001";
		assertEquals("true", value(food("order.exchange.on?id=" + id), "exchange"));
		fails("order.exchange.on?id=" + id, "Objednávka už je v burze");
		assertEquals("false", value(food("order.exchange.off?id=" + id), "exchange"));
		assertEquals("null", query("SELECT burza FROM fo_objh WHERE xx='" + id + "'"));
		fails("order.exchange.off?id=" + id, "Objednávka nie je v burze");
		food("order.exchange.on?id=" + id);

		String xml = food("orders.exchange?pid=120" + D);
		assertEquals(id, value(xml, "id"));
		assertEquals("1.20", value(xml, "price"));
		assertTrue(xml, !xml.contains("<name>Obedový Oto</name>"));
		// pid 130 already owns the order, so it cannot take it over.
		fails("order.exchange?id=" + id + "&pid=130&price=3", "Objednávka už je na OSČ 130");

		xml = food("order.exchange?id=" + id + "&pid=120&price=1.20");
		String newId = value(xml, "id");
		assertEquals("120|1.20", value(xml, "pid") + "|" + value(xml, "price"));
		// The taken-over order is cancelled together with its transaction, and a new order for pid
		// 120 carries a debit of 1.2.
		assertEquals("A|A", query("SELECT H.storno,T.storno FROM fo_objh H JOIN fo_trans T ON T.xx=H.transakcia WHERE H.xx='" + id + "'"));
		assertEquals("120|D|null|-1.2|1", query("SELECT H.osc,H.druhvydaja,H.volne,T.suma,T.db FROM fo_objh H JOIN fo_trans T ON T.xx=H.transakcia WHERE H.xx='" + newId + "'"));
		fails("order.exchange?id=" + id + "&pid=100&price=1.20", "Objednávka je stornovaná");
	}

	@Test
	public void deliveryAndRemains() throws Exception {
		// Read before ordering so the expected remainder after the order is freeBefore minus one.
		int freeBefore = Integer.parseInt(value(food("remains?" + D), "freeRemain", 2));
		String id = value(food("order.new?pid=150&price=3&pb=1" + D), "id");
		String xml = food("remains?" + D);
		assertEquals("B|1|Rezeň|1|5|" + (freeBefore - 1), value(xml, "pxCode", 2) + "|" + value(xml, "number", 2) + "|" + value(xml, "name", 2)
				+ "|" + value(xml, "orderCount", 2) + "|" + value(xml, "freeCount", 2) + "|" + value(xml, "freeRemain", 2));

		assertEquals(id, value(food("orders.delivery?pid=150" + D), "id"));
		assertEquals("true", value(food("order.deliver?id=" + id), "delivered"));
		// Delivery sets vydana to A and xc to 1, and the order disappears from the delivery list.
		assertEquals("A|1", query("SELECT vydana,xc FROM fo_objh WHERE xx='" + id + "'"));
		assertTrue(food("orders.delivery?pid=150" + D).endsWith("<orders></orders>"));
		fails("order.deliver?id=" + id, "Objednávka je vydaná");
		// vydaná hneď
		assertEquals("A", query("SELECT vydana FROM fo_objh WHERE xx='" + value(food("order.new?pid=150&price=3&pb=1&delivered=true" + O), "id") + "'"));
	}

	@Test
	public void accountCreditAndPayment() throws Exception {
		String credit = value(food("credit?device=K1&date=" + T + "&time=10:30&pid=160&card=C160&department=S1&docid=D1&amount=5.00"), "xx");
		String payment = value(food("payment?device=K1&date=" + T + "&time=11:00&pid=160&docid=D2&amount=2.40&amountFull=1.20&amountSubvence=1.20"
				+ "&sa=0&sb=1&sc=0&sd=0&se=0&sf=0"), "xx");
		// The time 10:30 is stored in cas as 630 minutes, from 10 times 60 plus 30; the 11:00
		// payment gives 660.
		assertEquals("A|K|K1|D1|630|160|C160|S1|5", query("SELECT origmodul,druh,device,pckasaxx,cas,osc,karta,str,suma FROM fo_trans WHERE xx='" + credit + "'"));
		assertEquals("A|P|660|-2.4|1.2|1.2|null|1", query("SELECT origmodul,druh,cas,suma,nsuma,dsuma,da,db FROM fo_trans WHERE xx='" + payment + "'"));

		LocalDate now = LocalDate.now();
		String xml = food("account?pid=160&year=" + now.getYear() + "&month=" + now.getMonthValue());
		// The month closes at 5.00 credit minus 2.40 payment, giving an end of 2.60.
		assertEquals("0|5.00|2.40|2.60", value(xml, "begin") + "|" + value(xml, "credit") + "|" + value(xml, "payment") + "|" + value(xml, "end"));
		assertEquals("K|Dobitie kreditu", value(xml, "kindCode") + "|" + value(xml, "kindName"));
		// The 11:00 payment is listed before the 10:30 credit, so entries come newest first.
		assertEquals(T + " 11:00:00|PC Kasa|-2.40", value(xml, "time") + "|" + value(xml, "kindName", 3) + "|" + value(xml, "price"));
		assertEquals(T + " 10:30:00", value(xml, "time", 2));
	}

	@Test
	public void survey() throws Exception {
		String xml = food("survey.questions");
		assertEquals("Q1|Spokojnosť|Ako vám chutilo?|N", value(xml, "code") + "|" + value(xml, "title") + "|" + value(xml, "text") + "|" + value(xml, "type"));
		// Question Q0 is present in the data but must not be offered.
		assertTrue(xml, !xml.contains("Q0"));
		food("survey.reply?code=Q1&reply=Dobre&pid=100");
		assertTrue(food("survey.reply?code=Q1&reply=Lepsie&pid=100").endsWith("<success/>"));
		// The second reply replaces the first, leaving one row with Lepsie.
		assertEquals("1|Lepsie|TEST|" + T + " 00:00:00", query("SELECT COUNT(*),MAX(odpoved),MAX(xio),MAX(datum) FROM fo_anketar WHERE xh='Q1' AND osc='100'"));
	}
}

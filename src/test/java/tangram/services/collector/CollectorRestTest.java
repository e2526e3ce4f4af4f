/*
 * Exercises the collector REST endpoints of the running service against the seeded database. The
 * helpers add client and password parameters. Most calls run as PDA1, and some as PDA2 to show how
 * collector settings change the output. Responses are compared with the JSON or plain text
 * returned, and side effects are read back with query. The tests cover code lists, items and
 * barcodes, order templates and their locking, document import, warehouse documents, records and
 * places, location-change documents, trackers and serial numbers.
 */
package tangram.services.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import org.junit.Test;

import tangram.services.ServicesTestBase;

/** Kolektor cez HTTP: kolektory PDA1 (sklad KS1 pevný, všetko povolené) a PDA2 (sklad KS2, bez nastavení) zo seed collector.sql */
public class CollectorRestTest extends ServicesTestBase {

	/**
	 * The service's document labels are expected to begin with today's date in this dd.MM.yyyy
	 * form.
	 */
	private static final String TODAY = new SimpleDateFormat("dd.MM.yyyy").format(new Date());

	/**
	 * Shorthand for a GET as collector PDA1.
	 */
	private static String c(String path) throws Exception {
		return as("PDA1", path);
	}

	/**
	 * Joins the client parameters with & when the path already has a query and with ? otherwise;
	 * as("PDA2", "item.details?code=K1") requests
	 * item.details?code=K1&client=COLLECTOR.PDA2&pswd=x.
	 */
	private static String as(String collector, String path) throws Exception {
		return get("/tangram/collector/" + path + (path.contains("?") ? "&" : "?") + "client=COLLECTOR." + collector + "&pswd=x");
	}

	/**
	 * Every POST is sent as PDA1, which is why the PDA1 name appears in the xio columns of the
	 * imported and saved rows.
	 */
	private static String postXml(String path, String xml) throws Exception {
		return post("/tangram/collector/" + path + "?client=COLLECTOR.PDA1&pswd=x", xml);
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text, text.contains(part));
		}
	}

	@Test
	public void indexAndInfo() throws Exception {
		// The collector root path answers without client parameters and returns an index page.
		assertContains(get("/tangram/collector/"), "Tangram Services - COLLECTOR", "skl.record.save");
		String xml = get("/tangram/collector/info");
		assertContains(xml, "<version>25.01</version>");
		Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value(xml, "time"));
		// The server's reported time must lie within one minute of the test machine's clock.
		assertTrue(xml, Math.abs(time.getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void codeListsByCollectorSettings() throws Exception {
		String stores = c("stores");
		// PDA1 sees KS1 with a=2 and KS2 with a=0, while PDA2 sees a=0 and a=1; KS3 is not listed
		// for PDA1.
		assertContains(stores, "{\"c\":\"KS1\",\"n\":\"Sklad K1\",\"a\":\"2\"}", "{\"c\":\"KS2\",\"n\":\"Sklad K2\",\"a\":\"0\"}");
		assertFalse(stores, stores.contains("KS3"));
		assertContains(as("PDA2", "stores"), "{\"c\":\"KS1\",\"n\":\"Sklad K1\",\"a\":\"0\"}", "{\"c\":\"KS2\",\"n\":\"Sklad K2\",\"a\":\"1\"}");
		assertEquals("{\"count\":1,\"rows\":[\n{\"c\":\"KS\",\"n\":\"Stredisko K\"}\n]}", c("centres"));
		assertContains(c("contracts"), "{\"c\":\"KZ\",\"n\":\"Zákazka K\"}");
		assertContains(c("calctags"), "{\"c\":\"KK\",\"n\":\"Kalkulácia K\"}");
		for (String list : new String[] { "centres", "contracts", "calctags" }) {
			// With no settings, PDA2 gets each of these lists empty, with count 0.
			assertEquals("{\"count\":0,\"rows\":[]}", as("PDA2", list));
		}
		// An unknown collector and a client of another type both end in HTTP 500, each with its
		// own message.
		assertError("COLLECTOR client 'NIKTO' not exists", () -> as("NIKTO", "stores"));
		assertError("Klient 'TEST' nie je typu COLLECTOR", () -> get("/tangram/collector/stores?client=TEST&pswd=heslo"));
	}

	@Test
	public void itemsWithPriceFlagsAndBarcodes() throws Exception {
		String items = c("items");
		// Fields with no value, such as the price of K2, are left out of the JSON object instead
		// of being sent empty.
		assertContains(items, "{\"c\":\"K1\",\"n\":\"Koláč\",\"p\":\"13.2\",\"u\":\"ks\",\"u1\":\"kar\",\"v1\":\"6\",\"u2\":\"pal\",\"v2\":\"120\","
				+ "\"l\":\"L-05\",\"f\":\"ADE\",\"b\":\"8580000000011\"}", "{\"c\":\"K2\",\"n\":\"Cukor\",\"u\":\"kg\",\"l\":\"L-01\",\"f\":\"E\"}");
		// K4 and X1 are filtered out for PDA1, while the PDA2 list below does include X1.
		assertFalse(items, items.contains("\"K4\"") || items.contains("\"X1\""));
		// bez cenovej skupiny a filtra, sklad bez relačných príznakov
		assertContains(as("PDA2", "items"), "{\"c\":\"K1\",\"n\":\"Koláč\",\"u\":\"ks\",", "\"f\":\"E\",\"b\":\"8580000000011\"}", "\"c\":\"X1\"");
		assertContains(c("barcodes"), "{\"c\":\"K1\",\"b\":\"8580000000011\",\"m\":\"A\"}", "{\"c\":\"K1\",\"b\":\"8580000000035\",\"p\":\"B\"}");
		// item.details returns a single row with count 1. For PDA2 the price, vat and stock fields
		// are absent, since unit directly follows name.
		assertEquals("{\"count\":1,\"rows\":[\n{\"name\":\"Koláč\",\"price\":\"13.2\",\"vat\":\"20\",\"stock\":\"100\",\"unit\":\"ks\",\"unitpack1\":\"kar\","
				+ "\"unitpack2\":\"pal\",\"pack1\":\"6\",\"pack2\":\"120\",\"weight\":\"0.5\",\"volume\":\"0.001\",\"location\":\"L-05\",\"partno\":\"P-1\"}\n]}",
				c("item.details?code=K1"));
		assertContains(as("PDA2", "item.details?code=K1"), "{\"name\":\"Koláč\",\"unit\":\"ks\",");
	}

	@Test
	public void barcodeAndLocationAssign() throws Exception {
		assertEquals("OK", c("barcode.assign?barcode=8580000000059&item=K5&packing="));
		assertEquals("OK", c("barcode.assign?barcode=8580000000066&item=K5&packing=A"));
		// Assigning ...059 a second time still leaves a single row for that barcode, as the
		// two-row result shows.
		assertEquals("OK", c("barcode.assign?barcode=8580000000059&item=K5&packing=B"));
		assertEquals("8580000000059|A|null|PDA1;8580000000066|null|A|PDA1", query("SELECT barcode,hlavny,balenie,xio FROM tovbarcode WHERE kod='K5' ORDER BY barcode"));
		assertEquals("OK", c("location.assign?item=K5&location=R-7"));
		// The location is set on the item row, with PDA1 recorded in xuo.
		assertEquals("R-7|PDA1|2", query("SELECT lokacia,xuo,xc FROM tovary WHERE xx='K5'"));
		// An unknown item code is reported as having been deleted meanwhile.
		assertError("Tovar NIC bol medzičasom zmazaný", () -> c("location.assign?item=NIC&location=R-7"));
	}

	@Test
	public void templateHeadsAndRows() throws Exception {
		String heads = c("templ.heads?type=OBP");
		// The notice joins company and text with a JSON \n escape; KOBP3 and KOBP4 are not offered
		// as heads.
		assertContains(heads, "{\"id\":\"KOBP1\",\"doc\":\"" + TODAY + " KOP/1\",\"store\":\"KS1\",\"notice\":\"KF1 Odberateľ\\nObjednávka 1\"}", "\"id\":\"KOBP2\"");
		assertFalse(heads, heads.contains("KOBP3") || heads.contains("KOBP4"));
		assertContains(c("templ.heads?type=OBV"), "{\"id\":\"KOBV1\",\"doc\":\"" + TODAY + " KOV/1\",\"store\":\"KS1\",\"notice\":\"KF1/P1 Pobočka Nitra\\nVýdaj\"}");
		assertContains(c("templ.heads?type=EXT"), "{\"id\":\"KEXT1\",\"doc\":\"" + TODAY + " KEX/E-1\",\"store\":\"KS1\",\"notice\":\"KF1 Firma s.r.o.\\nExterný\"}");

		// zostatok bez vydaných záznamov, blokovaný riadok nie, riadok iného skladu len pre kolektor bez pevného skladu
		String rows = c("templ.rows?type=OBP&id=KOBP1");
		assertContains(rows, "{\"count\":2,", "{\"idrow\":\"KOBPR1\",\"r\":\"1\",\"store\":\"KS1\",\"code\":\"K1\",\"quantity\":\"7\",\"weight\":\"35\"}",
				"{\"idrow\":\"KOBPR2\",\"r\":\"2\",\"code\":\"K2\",\"quantity\":\"4\",\"weight\":\"40\"}");
		assertContains(as("PDA2", "templ.rows?type=OBP&id=KOBP1"), "{\"count\":3,", "\"idrow\":\"KOBPR8\"");
		assertContains(c("templ.rows?type=OBP&id=KOBP2"), "{\"idrow\":\"KOBPR4\",\"r\":\"1\",\"store\":\"KS1\",\"code\":\"K1\",\"quantity\":\"6\"");
		// OBV rows carry centre, contract and calctag fields in addition to those of OBP rows.
		assertContains(c("templ.rows?type=OBV&id=KOBV1"),
				"{\"idrow\":\"KOBVR1\",\"r\":\"1\",\"store\":\"KS1\",\"code\":\"K1\",\"quantity\":\"5\",\"weight\":\"25\",\"centre\":\"KS\",\"contract\":\"KZ\",\"calctag\":\"KK\"}");
		assertContains(c("templ.rows?type=EXT&id=KEXT1"), "{\"idrow\":\"KEXTR1\",\"r\":\"1\",\"code\":\"K2\",\"quantity\":\"3\",\"weight\":\"30\"}");
		// An unknown type is refused with the same message for both heads and rows.
		assertError("Nepodporovaný typ kolektor požiadavky 'XXX'", () -> c("templ.heads?type=XXX"));
		assertError("Nepodporovaný typ kolektor požiadavky 'XXX'", () -> c("templ.rows?type=XXX&id=KOBP1"));
	}

	@Test
	public void templateLockAndUnlock() throws Exception {
		// Unlock by PDA1 sets rsstav 1 and records PDA1. The lock request from PDA2 answers OK but
		// leaves rsstav at 1, while the same request from PDA1 sets it to 2.
		assertEquals("OK", c("templ.unlock?type=OBP&id=KOBP3"));
		assertEquals("1|PDA1", query("SELECT rsstav,xuo FROM obph WHERE xx='KOBP3'"));
		assertEquals("OK", as("PDA2", "templ.lock?type=OBP&id=KOBP3"));
		assertEquals("1", query("SELECT rsstav FROM obph WHERE xx='KOBP3'"));
		assertEquals("OK", c("templ.lock?type=OBP&id=KOBP3"));
		assertEquals("2|3", query("SELECT rsstav,xc FROM obph WHERE xx='KOBP3'"));
		// Exactly two OrderNotification messages attributed to PDA1 must exist for KOBP3.
		assertEquals("2", query("SELECT count(*) FROM tn_msg WHERE code='OrderNotification' AND datain='KOBP3' AND xio='PDA1'"));
	}

	@Test
	public void importDoc() throws Exception {
		String row1 = "<row><id>KIMP1</id><idtempl>KOBPR7</idtempl><item>K1</item><quantity>2</quantity><place>KA1</place><batch>S1</batch>"
				+ "<expire>2027-01-31</expire></row>";
		String row2 = "<row><id>KIMP2</id><idtempl>KOBPR7</idtempl><item>K1</item><quantity>1</quantity></row>";
		String row3 = "<row><id>KIMP3</id><idtempl>KOBPR7</idtempl><item>K1</item><quantity>1</quantity></row>";
		assertEquals("OK", postXml("import.doc", "<doc><type>OBP</type><id>KOBP5</id><notice>Zo skenera</notice><rows>" + row1 + row2 + "</rows></doc>"));
		// opakované odoslanie riadka ho nezdvojí, nový riadok pokračuje v číslovaní objednávky
		assertEquals("OK", postXml("import.doc", "<doc><type>OBP</type><id>KOBP5</id><rows>" + row2 + row3 + "</rows></doc>"));
		// Rows are matched by their id: KIMP2 appears once with xn 2, and KIMP3 gets 3. Optional
		// fields missing from the XML read back as null.
		assertEquals("KIMP1|KOBPR7|1|K1|2|KA1|S1|2027-01-31|PDA1;KIMP2|KOBPR7|2|K1|1|null|null|null|PDA1;KIMP3|KOBPR7|3|K1|1|null|null|null|PDA1",
				query("SELECT xx,xh,xn,kod,mn,miesto,sarza,TO_CHAR(d_spotreba,'YYYY-MM-DD'),xio FROM obps WHERE obphxx='KOBP5' ORDER BY xx"));
		// The notice from the first import is put in front of the existing text with CRLF, and
		// rsstav becomes 3; the second import sent no notice and added nothing.
		assertEquals("3|Zo skenera\r\nPôvodný", query("SELECT rsstav,popis FROM obph WHERE xx='KOBP5'"));
		assertContains(c("templ.rows?type=OBP&id=KOBP5"), "\"idrow\":\"KOBPR7\",\"r\":\"1\",\"store\":\"KS1\",\"code\":\"K1\",\"quantity\":\"1\"");
		assertError("Prijatá objednávka neexistuje", () -> postXml("import.doc", "<doc><type>OBP</type><id>NIC</id><rows>" + row3 + "</rows></doc>"));

		// An OBV import creates an external document header with its row. The query finds it by
		// docnum D-7 and status 1, and checks that firm and branch are filled in although the XML
		// did not send them.
		assertEquals("OK", postXml("import.doc", "<doc><type>OBV</type><id>KOBV1</id><date>2026-01-15</date><docnum>D-7</docnum><category>B</category>"
				+ "<store>KS1</store><notice>Z kolektora</notice><rows><row><idtempl>KOBVR1</idtempl><item>K1</item><quantity>5</quantity>"
				+ "<centre>KS</centre><place>KA1</place></row></rows></doc>"));
		assertEquals("KEB|B|2026-01-15|KS1|KF1|P1|PDA1|Z kolektora|1|KOBVR1|K1|5|KS|KA1|PDA1",
				query("SELECT H.druhdok,H.typ,TO_CHAR(H.datum,'YYYY-MM-DD'),H.sklad,H.firma,H.pobocka,H.pda,H.poznamka,R.xn,R.obvxx,R.kod,R.mn,R.str,R.miesto,R.xio"
						+ " FROM extdokh H JOIN extdokr R ON R.xh=H.xx WHERE H.cislo='D-7' AND H.stav='1'"));
		// An empty rows element is refused with HTTP 500.
		assertError("XML data hasn't branch ROWS or branch ROWS is empty", () -> postXml("import.doc",
				"<doc><type>EXT</type><date>2026-01-15</date><docnum>D-8</docnum><category>A</category><rows></rows></doc>"));
	}

	@Test
	public void warehouseDocStatusAndDone() throws Exception {
		assertContains(c("skl.docs?rsfilter=0"), "{\"id\":\"KSKH1\",\"doc\":\"" + TODAY + " KPR/1\",\"status\":\"1\",\"notice\":\"KF1 Firma s.r.o.\\nPríjem\"}");
		// skl.info answers in plain text: the document label, then two more fields separated by |.
		assertEquals(TODAY + " KPR/1|A|1", c("skl.info?id=KSKH1"));
		assertError("Skladový doklad 'NIC' neexistuje", () -> c("skl.info?id=NIC"));
		// KSKH3 has no row for PDA1's store KS1, yet PDA2 may read it.
		assertError("Skladový doklad 'KSKH3' neobsahuje žiaden riadok pre sklad 'KS1'", () -> c("skl.info?id=KSKH3"));
		assertEquals(TODAY + " KPR/2|A|1", as("PDA2", "skl.info?id=KSKH3"));

		// storaging moves KSKH1 from status 1 to 2 and records PDA1; repeating it fails because
		// the status has already changed.
		assertEquals("OK", c("skl.doc.storaging?id=KSKH1"));
		assertEquals("2|PDA1", query("SELECT rsstav,xuo FROM skladh WHERE xx='KSKH1'"));
		assertContains(c("skl.docs?rsfilter=1"), "{\"id\":\"KSKH1\",");
		assertError("Medzičasom došlo k zmene stavu dokladu", () -> c("skl.doc.storaging?id=KSKH1"));
		// done is refused while a row has no saved quantity. With only KSKR1 recorded one row is
		// missing; after KSKR2 it succeeds and sets status 3.
		postXml("skl.record.save", "<rec><idr>KSKR1</idr><item>K1</item><quantity>10</quantity><place>KA3</place></rec>");
		assertError("niektoré riadky nemajú záznam o množstve, počet: 1", () -> c("skl.doc.done?id=KSKH1"));
		postXml("skl.record.save", "<rec><idr>KSKR2</idr><item>K2</item><quantity>4</quantity></rec>");
		assertEquals("OK", c("skl.doc.done?id=KSKH1"));
		assertEquals("3", query("SELECT rsstav FROM skladh WHERE xx='KSKH1'"));
		assertEquals("2", query("SELECT count(*) FROM tn_msg WHERE code='SklDocNotification' AND datain='KSKH1'"));
		// On these rows a positive collector quantity is stored in mnp, with mnv 0.
		assertEquals("KSKR1|10|0|KA3;KSKR2|4|0|null", query("SELECT xh,mnp,mnv,miesto FROM skladz WHERE skladhxx='KSKH1' ORDER BY xh"));
	}

	@Test
	public void warehouseRowsInEveryOrder() throws Exception {
		// 0 poradie, 1 kód, 2 názov, 3 lokácia tovaru, 4 miesto s najbližšou spotrebou nad minimum firmy (30 %)
		String[] first = { "KSKR5", "KSKR4", "KSKR5", "KSKR5", "KSKR4" };
		for (int order = 0; order < first.length; order++) {
			String rows = c("skl.rows?id=KSKH2&orderType=" + order);
			// Each order type must return exactly two rows; only the first row's id is checked.
			assertTrue(order + ": " + rows, rows.startsWith("{\"count\":2,\"rows\":[\n{\"id\":\"" + first[order] + "\""));
		}
		// Order 4 puts KSKR4 first with place KA1 in e, and order 3 gives K2 its item location
		// L-01.
		assertContains(c("skl.rows?id=KSKH2&orderType=4"), "{\"id\":\"KSKR4\",\"r\":\"2\",\"store\":\"KS1\",\"code\":\"K1\",\"qr\":\"-4\",\"e\":\"KA1\","
				+ "\"f\":\"ADE\",\"exp\":\"30\",\"name\":\"Koláč\",\"u\":\"ks\",\"u1\":\"kar\",\"v1\":\"6\",\"u2\":\"pal\",\"v2\":\"120\",\"b\":\"8580000000011\"}");
		assertContains(c("skl.rows?id=KSKH2&orderType=3"), "\"code\":\"K2\",\"qr\":\"-2\",\"e\":\"L-01\"");
		// Order type 5 is refused.
		assertError("Nepodporovaný typ usporiadania '5'", () -> c("skl.rows?id=KSKH2&orderType=5"));
		assertError("Skladový doklad 'NIC' neexistuje", () -> c("skl.rows?id=NIC&orderType=0"));
	}

	@Test
	public void warehouseRecords() throws Exception {
		// výdajový riadok: záporné množstvo kolektora je výdaj
		String id = postXml("skl.record.save", "<rec><idr>KSKR4</idr><item>K1</item><quantity>-3</quantity><place>KA1</place><batch>S1</batch>"
				+ "<made>2026-01-02</made><expire>2027-01-31</expire><sscc>SS1</sscc><notice>pozn</notice></rec>");
		// Sending idz updates that record and returns its id instead of creating a new one.
		assertEquals(id, postXml("skl.record.save", "<rec><idr>KSKR4</idr><idz>" + id + "</idz><item>K1</item><quantity>-2</quantity><place>KA1</place></rec>"));
		String id2 = postXml("skl.record.save", "<rec><idr>KSKR4</idr><item>K1</item><quantity>1</quantity></rec>");
		// On this issue row the collector quantity is stored negated in mnv: -2 gives 2 and 1
		// gives -1, with mnp 0. The update also cleared the batch because it did not send one.
		assertEquals(id + "|1|0|2|KA1|null;" + id2 + "|2|0|-1|null|null", query("SELECT xx,xn,mnp,mnv,miesto,sarza FROM skladz WHERE xh='KSKR4' ORDER BY xn"));
		postXml("skl.record.save", "<rec><idr>KSKR4</idr><idz>" + id + "</idz><item>K1</item><quantity>-2</quantity><place>KA1</place><batch>S1</batch>"
				+ "<made>2026-01-02</made><expire>2027-01-31</expire><sscc>SS1</sscc><notice>pozn</notice></rec>");
		// The earlier full update restored batch and dates. skl.records shows quantities with the
		// collector's sign again, and dates with a 00:00:00 time part.
		assertEquals("{\"count\":2,\"rows\":[\n{\"id\":\"" + id + "\",\"quantity\":\"-2\",\"place\":\"KA1\",\"batch\":\"S1\",\"made\":\"2026-01-02 00:00:00\","
				+ "\"expire\":\"2027-01-31 00:00:00\",\"sscc\":\"SS1\",\"notice\":\"pozn\"},\n{\"id\":\"" + id2 + "\",\"quantity\":\"1\"}\n]}", c("skl.records?id=KSKR4"));

		// Place store, unknown place, item code and missing row are each refused with their own
		// message.
		assertError("Miesto 'KB1' je v sklade 'KS2', v riadku dokladu je sklad 'KS1'",
				() -> postXml("skl.record.save", "<rec><idr>KSKR4</idr><item>K1</item><quantity>1</quantity><place>KB1</place></rec>"));
		assertError("Miesto 'NIC' nie je v zozname skladových miest",
				() -> postXml("skl.record.save", "<rec><idr>KSKR4</idr><item>K1</item><quantity>1</quantity><place>NIC</place></rec>"));
		assertError("V riadku dokladu je kód tovaru 'K1', v zázname je 'K2'",
				() -> postXml("skl.record.save", "<rec><idr>KSKR4</idr><item>K2</item><quantity>1</quantity></rec>"));
		assertError("Riadok skladového dokladu neexistuje", () -> postXml("skl.record.save", "<rec><idr>NIC</idr><item>K1</item><quantity>1</quantity></rec>"));

		// Deleting one record removes only id2; records.delete removes every record of the row.
		assertEquals("OK", c("skl.record.delete?id=" + id2));
		assertEquals(id, query("SELECT xx FROM skladz WHERE xh='KSKR4'"));
		assertEquals("OK", c("skl.records.delete?id=KSKR4"));
		assertEquals("0", query("SELECT count(*) FROM skladz WHERE xh='KSKR4'"));
	}

	@Test
	public void places() throws Exception {
		// Without store, PDA1's store KS1 is used. The percent values match the remaining part of
		// shelf life, rounded down: KA1 has 100 of 200 days left, giving 50, and KA2 has 10 of 60,
		// giving 16.
		assertEquals("{\"count\":2,\"rows\":[\n{\"place\":\"KA1\",\"name\":\"Regál A1\",\"quantity\":\"50\",\"batch\":\"S1\",\"made\":\"" + day(-100) + "\","
				+ "\"expire\":\"" + day(100) + "\",\"percent\":\"50\"},\n{\"place\":\"KA2\",\"name\":\"Regál A2\",\"quantity\":\"10\",\"batch\":\"S2\","
				+ "\"made\":\"" + day(-50) + "\",\"expire\":\"" + day(10) + "\",\"percent\":\"16\"}\n]}", c("skl.places.out?code=K1"));
		// An explicit store parameter replaces the collector's store.
		assertEquals("{\"count\":1,\"rows\":[\n{\"place\":\"KB1\",\"name\":\"Regál B1\",\"quantity\":\"5\",\"percent\":\"100\"}\n]}",
				c("skl.places.out?code=K1&store=KS2"));
		assertEquals("{\"count\":1,\"rows\":[\n{\"place\":\"KA2\",\"name\":\"Regál A2\",\"quantity\":\"0\"}\n]}", c("skl.places.in?code=K2"));
		// KA1 and KB1, which hold stock, are not free, while KX0 with no store is listed.
		String free = c("skl.places.free");
		assertContains(free, "{\"place\":\"KA3\",\"name\":\"Regál A3\"}", "{\"place\":\"KX0\",\"name\":\"Bez skladu\"}");
		assertFalse(free, free.contains("KA1") || free.contains("KB1"));
		assertEquals("{\"count\":1,\"rows\":[\n{\"store\":\"KS1\",\"code\":\"K1\",\"name\":\"Koláč\",\"unit\":\"ks\",\"quantity\":\"10\"}\n]}",
				c("skl.place.items?place=KA2"));
		assertError("Miesto 'NIC' nie je v zozname skladových miest", () -> c("skl.place.items?place=NIC"));
		// A place without a store is refused for the item listing.
		assertError("Miesto 'KX0' nemá v zozname miest zadaný sklad", () -> c("skl.place.items?place=KX0"));
	}

	/**
	 * Builds a date relative to today in the service's form; day(-100) is the date 100 days ago
	 * followed by 00:00:00.
	 */
	private static String day(int days) {
		return LocalDate.now().plusDays(days) + " 00:00:00";
	}

	@Test
	public void locationChange() throws Exception {
		// Returns the new document's id; the query shows it dated today, kind ZM, category I,
		// rsstav 0, and created by PDA1.
		String doc = c("rsmove.create.doc");
		assertEquals(TODAY + "|ZM|8|I|0|PDA1", query("SELECT TO_CHAR(datum,'DD.MM.YYYY'),druhdok,cdok,kategoria,rsstav,xio FROM skladh WHERE xx='" + doc + "'"));
		String move = "<rec><idh>" + doc + "</idh><item>K1</item><quantity>4</quantity><place_out>KA1</place_out><place_in>KA3</place_in><batch>S1</batch></rec>";
		postXml("rsmove.record.save", move);
		String id = postXml("rsmove.record.save", "<rec><idh>" + doc + "</idh><item>K2</item><quantity>1</quantity><place_out>KA2</place_out></rec>");
		// rowscount counts both saved move records.
		assertContains(c("rsmove.docs"), "{\"id\":\"" + doc + "\",\"doc\":\"" + TODAY + " ZM/8\",\"creator\":\"PDA1\",\"rowscount\":\"2\"}");
		// Finishing fails while the K2 record has no target place.
		assertError("nemá pre položku 'K2' zadané nové miesto", () -> c("rsmove.finish.doc?id=" + doc));
		assertError("Miesto 'KB1' je v sklade 'KS2' má byť zo skladu 'KS1'", () -> c("rsmove.update.row?id=" + id + "&place=KB1"));
		assertError("Miesto výberu 'KA2' je rovnaké ako nové miesto uloženia", () -> c("rsmove.update.row?id=" + id + "&place=KA2"));
		assertError("Záznam bol medzičasom zmazaný", () -> c("rsmove.update.row?id=NIC&place=KA1"));
		// Setting KA1 as K2's target completes both records.
		assertEquals("OK", c("rsmove.update.row?id=" + id + "&place=KA1"));
		assertContains(c("rsmove.rows?id=" + doc + "&orderType=0"), "{\"count\":2,", "{\"id\":\"" + id + "\",\"r\":\"2\",\"quantity\":\"1\",\"code\":\"K2\","
				+ "\"store\":\"KS1\",\"place_out\":\"KA2\",\"place_in\":\"KA1\",\"f\":\"E\",\"name\":\"Cukor\",\"u\":\"kg\"}");
		// Variants of the K1 move are refused: a source place in another store, source equal to
		// target, zero quantity, and a document that is not a location change.
		assertError("Miesto 'KB1' je v sklade 'KS2', Collector má v konfigurácii sklad 'KS1'",
				() -> postXml("rsmove.record.save", move.replace("KA1", "KB1")));
		assertError("Miesto výberu 'KA1' je rovnaké ako nové miesto uloženia", () -> postXml("rsmove.record.save", move.replace("KA3", "KA1")));
		assertError("Záznam presunu nemá množstvo", () -> postXml("rsmove.record.save", move.replace(">4<", ">0<")));
		assertError("Skladový doklad 'KSKH2' nie je kategorie Zmena miesta", () -> postXml("rsmove.record.save", move.replace(doc, "KSKH2")));
		// A document that still has records cannot be deleted.
		assertError("Skladový doklad '" + doc + "' nie je prázdny", () -> c("rsmove.delete.doc?id=" + doc));

		// ukončenie: riadok na tovar, ku každému výberu zrkadlový záznam uloženia na nové miesto
		assertEquals("OK", c("rsmove.finish.doc?id=" + doc));
		assertEquals("1", query("SELECT rsstav FROM skladh WHERE xx='" + doc + "'"));
		// Finishing writes one skladr row per item, with zero quantities and category T.
		assertEquals("1|K1|T|0|0|0|ZM|8;2|K2|T|0|0|0|ZM|8", query("SELECT xn,kod,kategoria,mnp,mnv,nadcena,druhdok,cdok FROM skladr WHERE xh='" + doc + "' ORDER BY xn"));
		// K1 moves 4 from KA1 to KA3 with batch S1, and K2 moves 1 from KA2 to KA1; each source
		// record holds mnv and its mirror holds mnp.
		assertEquals("K1|1|0|4|KA1|S1;K1|2|4|0|KA3|S1;K2|1|0|1|KA2|null;K2|2|1|0|KA1|null", query("SELECT Z.kod,Z.xn,Z.mnp,Z.mnv,Z.miesto,Z.sarza"
				+ " FROM skladz Z JOIN skladr R ON R.xx=Z.xh AND R.kod=Z.kod WHERE Z.skladhxx='" + doc + "' ORDER BY Z.kod,Z.xn"));
		// A finished document cannot be finished again; the empty KZM1 cannot be finished but can
		// be deleted.
		assertError("už nie je rozpracovaný doklad", () -> c("rsmove.finish.doc?id=" + doc));
		assertError("Doklad zmeny miesta 'KZM1' je prázdny", () -> c("rsmove.finish.doc?id=KZM1"));
		assertEquals("OK", c("rsmove.delete.doc?id=KZM1"));
		assertEquals("0", query("SELECT count(*) FROM skladh WHERE xx='KZM1'"));
		// Order type 4 is refused for location-change rows.
		assertError("Nepodporovaný typ usporiadania '4'", () -> c("rsmove.rows?id=" + doc + "&orderType=4"));
	}

	@Test
	public void tracker() throws Exception {
		assertContains(c("tracker.heads"), "{\"id\":\"KTR1\",\"store_doc_id\":\"KSKH1\",\"store_doc_info\":\"" + TODAY + " KPR/1\",\"company\":\"KF1 Firma s.r.o.\","
				+ "\"notice\":\"Sledovanie\"}");
		assertEquals("{\"count\":0,\"rows\":[]}", c("tracker.heads?storeDocId=KSKH2"));
		// %1D in the barcode parameter is the GS control character, and the query shows it stored
		// as #. GTIN ...028 resolves to K1 with quantity 6, while the SSCC row has no item and
		// quantity 1.
		String ui = c("tracker.create.row.ui?trackerDocId=KTR1&ui=UI1&gtin=8580000000028&barcode=01%1D21X");
		String sscc = c("tracker.create.row.sscc?trackerDocId=KTR1&sscc=SSCC1");
		assertEquals("1|K1|8580000000028|UI1|null|6|01#21X|PDA1;2|null|null|null|SSCC1|1|null|PDA1",
				query("SELECT xn,kod,gtin,uicode,sscc,mn,poznamka,xio FROM sktrackr WHERE xh='KTR1' ORDER BY xn"));
		assertEquals("{\"count\":2,\"rows\":[\n{\"id\":\"" + ui + "\",\"ui\":\"UI1\",\"gtin\":\"8580000000028\",\"quantity\":\"6\",\"code\":\"K1\",\"name\":\"Koláč\","
				+ "\"unit\":\"ks\"},\n{\"id\":\"" + sscc + "\",\"sscc\":\"SSCC1\",\"quantity\":\"1\"}\n]}", c("tracker.rows?trackerDocId=KTR1"));
		// Duplicate UI and SSCC codes, an ambiguous or unknown GTIN, a document no longer in
		// progress and a missing document are each refused.
		assertError("V doklade už je UI kód UI1", () -> c("tracker.create.row.ui?trackerDocId=KTR1&ui=UI1&gtin=8580000000011"));
		assertError("V doklade už je kód palety SSCC1", () -> c("tracker.create.row.sscc?trackerDocId=KTR1&sscc=SSCC1"));
		assertError("GTIN 8580000000099 obsahuje viac tovarov, počet 2", () -> c("tracker.create.row.ui?trackerDocId=KTR1&ui=UI2&gtin=8580000000099"));
		assertError("Nenájdený tovar pre GTIN 000", () -> c("tracker.create.row.ui?trackerDocId=KTR1&ui=UI2&gtin=000"));
		assertError("Doklad už nie je v stave rozpracovaný", () -> c("tracker.create.row.ui?trackerDocId=KTR2&ui=UI2&gtin=8580000000011"));
		assertError("Doklad už neexistuje", () -> c("tracker.create.row.sscc?trackerDocId=NIC&sscc=SSCC2"));
		// Deleting a row returns its id and leaves only the UI row.
		assertEquals(sscc, c("tracker.delete.row?trackerRowId=" + sscc));
		assertEquals(ui, query("SELECT xx FROM sktrackr WHERE xh='KTR1'"));
	}

	@Test
	public void serialNumbers() throws Exception {
		// KSKH4 is listed with qt 2 and qa 0, and KSKH1 is not listed.
		String docs = c("sn.docs?snfilter=1");
		assertContains(docs, "{\"id\":\"KSKH4\",\"doc\":\"" + TODAY + " KPR/3\",\"qt\":\"2\",\"qa\":\"0\"}", "{\"id\":\"KSKH5\",");
		assertFalse(docs, docs.contains("KSKH1"));
		String sn1 = c("sn.attach?id=KSKH4&doc=KPR/3&code=K3&pv=P&sn=SN1");
		c("sn.attach?id=KSKH4&doc=KPR/3&code=K3&pv=P&sn=SN2");
		// After two numbers are attached, qa equals qt and KSKH4 drops out of the snfilter=1 list,
		// while snfilter=0 still shows it with qa 2.
		assertFalse(c("sn.docs?snfilter=1").contains("KSKH4"));
		assertContains(c("sn.docs?snfilter=0"), "{\"id\":\"KSKH4\",\"doc\":\"" + TODAY + " KPR/3\",\"qt\":\"2\",\"qa\":\"2\"}");
		assertEquals("{\"count\":1,\"rows\":[\n{\"code\":\"K3\",\"name\":\"Kamera\",\"qt\":\"2\",\"qa\":\"2\",\"pv\":\"P\"}\n]}", c("sn.rows?id=KSKH4&orderType=0"));
		// A number already attached on receipt cannot be attached again, either in this document
		// or in another.
		assertError("Výrobné číslo 'SN1' už je pridelené v tomto doklade", () -> c("sn.attach?id=KSKH4&doc=KPR/3&code=K3&pv=P&sn=SN1"));
		assertError("Výrobné číslo 'SN1' už je pridelené v inom doklade", () -> c("sn.attach?id=KSKH3&doc=KPR/2&code=K3&pv=P&sn=SN1"));
		// výdaj už prijatého čísla
		assertEquals(sn1, c("sn.attach?id=KSKH5&doc=KVY/6&code=K3&pv=V&sn=SN1"));
		// Issuing SN1 in KSKH5 returns the same id and fills the v_ columns of the same vyr_cisla
		// row.
		assertEquals("KSKH4|KPR/3|KSKH5|KVY/6|PDA1|PDA1", query("SELECT p_xx,p_doklad,v_xx,v_doklad,xio,xuo FROM vyr_cisla WHERE kod='K3' AND vyr_cislo='SN1'"));
		assertEquals("{\"count\":2,\"rows\":[\n{\"sn\":\"SN1\"},\n{\"sn\":\"SN2\"}\n]}", c("sn.list?id=KSKH4&code=K3&pv=P"));
		// Detaching SN2 clears its receipt columns.
		assertEquals("OK", c("sn.detach?id=KSKH4&code=K3&pv=P&sn=SN2"));
		assertEquals("null|null", query("SELECT p_xx,p_doklad FROM vyr_cisla WHERE kod='K3' AND vyr_cislo='SN2'"));
		assertEquals("{\"count\":1,\"rows\":[\n{\"sn\":\"SN1\"}\n]}", c("sn.list?id=KSKH5&code=K3&pv=V"));
		// A pv value of X is refused.
		assertError("Príznak PV má hodnotu X", () -> c("sn.attach?id=KSKH5&doc=KVY/6&code=K3&pv=X&sn=SN1"));
	}
}

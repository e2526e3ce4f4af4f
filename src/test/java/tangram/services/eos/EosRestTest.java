package tangram.services.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import tangram.services.App;
import tangram.services.ConfigStore;
import tangram.services.ServicesTestBase;

public class EosRestTest extends ServicesTestBase {

	private static final String LOGIN = "client=TEST&pswd=heslo";

	/** GET /tangram/eos/path s prihlásením */
	private static String eos(String path) throws Exception {
		// LOGIN is joined with '&' if the path already has a query, else '?'. "info" becomes
		// "info?client=TEST&pswd=heslo".
		return get("/tangram/eos/" + path + (path.contains("?") ? "&" : "?") + LOGIN);
	}

	/** POST XML na /tangram/eos/path s prihlásením */
	private static String eosXml(String path, String xml) throws Exception {
		return post("/tangram/eos/" + path + (path.contains("?") ? "&" : "?") + LOGIN, xml);
	}

	private static String today(String format) {
		// Uses the local clock, so a test crossing midnight or a month change can disagree with
		// values the service produced just before.
		return new SimpleDateFormat(format).format(new Date());
	}

	@Test
	public void indexAndInfo() throws Exception {
		assertTrue(get("/tangram/eos").contains("create.favstorno.ppg"));
		String xml = get("/tangram/eos/info");
		assertEquals("25.01", value(xml, "version"));
		String time = value(xml, "time");
		// The time must be today and not the bare midnight of a truncated date.
		assertTrue(xml, time.startsWith(today("yyyy-MM-dd")) && !time.endsWith("00:00:00"));
	}

	@Test
	public void tableSelectAndSql() throws Exception {
		// %25 encodes '%' for the LIKE pattern and '+' is a space. DESC order puts EOSM09 first of
		// the 9 matches.
		String xml = eos("table.xml?name=tovary&filter=xx+LIKE+'EOSM0%25'&order=xx+DESC&columns=xx,nazov,jkoef");
		assertTrue(xml, xml.contains("<rows count=\"9\">\n<row><xx>EOSM09</xx><nazov>Multi 09</nazov></row>"));
		String json = eos("table.json?name=tovary&filter=xx='EOS1'&structure=true");
		// With structure=true empty columns appear as "". Without it they are omitted, as jkoef is
		// in the XML above.
		assertTrue(json, json.startsWith("{\"count\":1,\"rows\":[\n{\"xx\":\"EOS1\"") && json.contains("\"jkoef\":\"0.5\"") && json.contains("\"druh\":\"\""));
		assertFalse(json, eos("table.json?name=tovary&filter=xx='EOS1'").contains("\"druh\""));
		File folder = new File(filesDir, "eos");
		folder.mkdirs();
		// ${akcia} in the .sel file is filled from the request parameter of the same name.
		Files.write(new File(folder, "akcie.sel").toPath(), "SELECT xx, nazov FROM c_skakcie WHERE xx='${akcia}'".getBytes(StandardCharsets.UTF_8));
		xml = eos("select.xml?folder=eos&name=akcie&akcia=EAK");
		assertTrue(xml, xml.contains("<rows count=\"1\">\n<row><xx>EAK</xx><nazov>Jarná akcia</nazov></row>"));
		json = eos("select.json?folder=eos&name=akcie&akcia=EAK");
		assertTrue(json, json.contains("{\"xx\":\"EAK\",\"nazov\":\"Jarná akcia\"}"));
		// Only EAKX is expected to exist, so the update count is 1.
		Files.write(new File(folder, "zmena.sql").toPath(), "UPDATE c_skakcie SET nazov='${nazov}' WHERE xx IN ('EAKX','NIE')".getBytes(StandardCharsets.UTF_8));
		assertEquals("1", value(eos("sql?folder=eos&name=zmena&nazov=Zmenen%C3%A1"), "count"));
		assertEquals("Zmenená", query("SELECT nazov FROM c_skakcie WHERE xx='EAKX'"));
		assertTrue(error(() -> eos("sql?folder=eos&name=chyba")).contains("Neexistuje súbor"));
	}

	@Test
	public void firmaAndPobocka() throws Exception {
		String xml = eosXml("update.firma", "<firma><firma>EOSN</firma><nazov1>Nová</nazov1><adresa>Ulica 1\nMesto</adresa></firma>");
		assertEquals("EOSN", value(xml, "xx"));
		// Expected values are the selected columns joined by '|'. Rows are joined by ';', null
		// reads "null" and no row reads "". The \n in adresa is stored as \r\n.
		assertEquals("EOSN|Nová|Ulica 1\r\nMesto|A|F|O|A|-|1|TEST",
				query("SELECT firma,nazov1,adresa,zlavatyp,f,do,druh_statu,icdph,xc,xio FROM firmy WHERE xx='EOSN' AND pobocka IS NULL"));
		eosXml("update.firma", "<firma><firma>EOSN</firma><nazov1>Nová 2</nazov1><icdph>SK1</icdph></firma>");
		// A partial update changes only the sent fields, and xc goes from 1 to 2.
		assertEquals("Nová 2|SK1|2|TEST", query("SELECT nazov1,icdph,xc,xuo FROM firmy WHERE xx='EOSN'"));
		xml = eosXml("update.pobocka", "<pobocka><firma>EOSN</firma><pobocka>B</pobocka><nazov1>Sklad</nazov1></pobocka>");
		// The branch xx is firma, a dot and pobocka.
		assertEquals("EOSN.B", value(xml, "xx"));
		assertEquals("EOSN|B|Sklad|A|1", query("SELECT firma,pobocka,nazov1,zlavatyp,xc FROM firmy WHERE xx='EOSN.B'"));
		eosXml("update.pobocka", "<pobocka><firma>EOSN</firma><pobocka>B</pobocka><nazov1>Sklad 2</nazov1></pobocka>");
		assertEquals("Sklad 2|2", query("SELECT nazov1,xc FROM firmy WHERE xx='EOSN.B'"));
		// povinné a zakázané hodnoty
		assertTrue(error(() -> eosXml("update.firma", "<firma><firma>EOSX</firma></firma>")).contains("povinnú hodnotu 'nazov1'"));
		assertTrue(error(() -> eosXml("update.firma", "<firma><firma>EOSX</firma><nazov1>X</nazov1><pobocka>B</pobocka></firma>"))
				.contains("nepovolenú hodnotu 'pobocka'"));
		assertTrue(error(() -> eosXml("update.pobocka", "<pobocka><firma>EOSX</firma><pobocka>B</pobocka><nazov1>X</nazov1><xc>5</xc></pobocka>"))
				.contains("nepovolenú hodnotu 'xc'"));
		assertTrue(error(() -> eosXml("update.firma", "<pobocka><firma>EOSX</firma></pobocka>")).contains("neobsahuje vetvu 'firma'"));
		// Rejected requests must leave no row behind.
		assertEquals("", query("SELECT xx FROM firmy WHERE firma='EOSX'"));
	}

	@Test
	public void karta() throws Exception {
		assertEquals("K1", value(eosXml("update.karta", "<karta><xx>K1</xx><nazov>Ján</nazov><zlava>5</zlava></karta>"), "xx"));
		assertEquals("Ján|5|1|TEST", query("SELECT nazov,zlava,xc,xio FROM ecr_zak WHERE xx='K1' AND xid IS NOT NULL"));
		eosXml("update.karta", "<karta><xx>K1</xx><nazov>Ján Nový</nazov></karta>");
		assertEquals("Ján Nový|5|TEST", query("SELECT nazov,zlava,xuo FROM ecr_zak WHERE xx='K1' AND xud IS NOT NULL"));
		assertTrue(error(() -> eosXml("update.karta", "<karta><nazov>X</nazov></karta>")).contains("povinnú hodnotu 'xx'"));
		assertTrue(error(() -> eosXml("update.karta", "<karta><xx>K2</xx><xid>2025-01-01</xid></karta>")).contains("nepovolenú hodnotu 'xid'"));
	}

	@Test
	public void tovar() throws Exception {
		String xml = "<tovar><xx>EOST1</xx><nazov>Slivka</nazov><mj>kg</mj><pozn>a\nb</pozn>"
				+ "<eany><any><barcode>8580000000099</barcode><poznamka>hlavný</poznamka></any><any><barcode>EOST1B</barcode></any></eany></tovar>";
		assertEquals("EOST1", value(eosXml("create.tovar", xml), "xx"));
		assertEquals("Slivka|kg|T|a\r\nb|1|TEST", query("SELECT nazov,mj,kategoria,pozn,xc,xio FROM tovary WHERE xx='EOST1'"));
		assertEquals("2|8580000000099,EOST1B|hlavný|TEST",
				query("SELECT COUNT(*),LISTAGG(barcode,',') WITHIN GROUP (ORDER BY barcode),MAX(poznamka),MAX(xio) FROM tovbarcode WHERE kod='EOST1' AND xx IS NOT NULL"));
		// duplicitný tovar, zakázaný kód čiarového kódu, chýbajúci čiarový kód
		assertTrue(error(() -> eosXml("create.tovar", xml)).contains("EOST1"));
		assertTrue(error(() -> eosXml("create.tovar", "<tovar><xx>EOST2</xx><nazov>X</nazov><eany><any><barcode>1</barcode><kod>EOS1</kod></any></eany></tovar>"))
				.contains("nepovolenú hodnotu 'kod'"));
		assertTrue(error(() -> eosXml("create.tovar", "<tovar><xx>EOST2</xx><nazov>X</nazov><eany><any><poznamka>1</poznamka></any></eany></tovar>"))
				.contains("povinnú hodnotu 'barcode'"));
		assertEquals("", query("SELECT xx FROM tovary WHERE xx='EOST2'"));
	}

	@Test
	public void obpPricesAndStav() throws Exception {
		String xml = "<obp><datum>2025-06-10</datum><druhdok>EOB</druhdok><popis>A\nB</popis><rows>"
				+ "<r><kod>EOS1</kod><sklad>EOS</sklad><mn>3</mn><cm_sdph>12</cm_sdph><sadzba_dph>20</sadzba_dph><zavazna>A</zavazna></r>"
				+ "<r><kod>EOS2</kod><sklad>EOS</sklad><mn>2</mn><cm_bdph>5</cm_bdph><sadzba_dph>20</sadzba_dph><cm_jedn>6</cm_jedn><mnzost>1</mnzost></r>"
				+ "<r><kod>EOS2</kod><sklad>EOS</sklad><mn>1</mn></r></rows></obp>";
		String xx = value(eosXml("create.obp", xml), "xx");
		assertEquals("42|2025-06-10 00:00:00|0|A\r\nB|1|TEST", query("SELECT cdok,d_termin,rsstav,popis,xc,xio FROM obph WHERE xx=?", xx));
		// cena s DPH dá cenu bez DPH a naopak, sumy z množstva
		assertEquals("1|10|10|12|12|30|36|3",
				query("SELECT xn,cm_bdph,cm_jedn,cd_jedn,cd_cena,cm_suma,cd_suma,mnzost FROM obpr WHERE xh=? AND xn=1", xx));
		// Row 2 gives the net price: cd_cena = 5 * 1.20 = 6, cm_suma = 2 * 5 = 10, cd_suma = 2 * 6
		// = 12. The explicit mnzost 1 is kept.
		assertEquals("5|6|6|10|12|1",
				query("SELECT cm_bdph,cm_jedn,cd_cena,cm_suma,cd_suma,mnzost FROM obpr WHERE xh=? AND xn=2", xx));
		// Row 3 has no prices, so the price columns stay null and mnzost takes mn (1).
		assertEquals("1", query("SELECT mnzost FROM obpr WHERE xh=? AND xn=3 AND cm_bdph IS NULL AND cd_cena IS NULL", xx));
		// An explicit cdok overrides the assigned one.
		String xx2 = value(eosXml("create.obp", xml.replace("<popis>", "<cdok>7</cdok><popis>")), "xx");
		assertEquals("7", query("SELECT cdok FROM obph WHERE xx=?", xx2));
		// zmena stavu so správou
		assertEquals(xx, value(eos("update.obp.stav?xx=" + xx + "&stav=2"), "xx"));
		assertEquals("2|2|TEST", query("SELECT rsstav,xc,xuo FROM obph WHERE xx=?", xx));
		// The state change writes an OrderNotification message whose datain is the document xx.
		assertEquals("TEST", query("SELECT xio FROM tn_msg WHERE code='OrderNotification' AND datain=?", xx));
		// pravidlá riadkov
		String r = "<obp><datum>2025-06-10</datum><druhdok>EOB</druhdok><rows><r><kod>EOS1</kod><sklad>EOS</sklad><mn>1</mn>%s</r></rows></obp>";
		assertTrue(error(() -> eosXml("create.obp", String.format(r, "<zavazna>A</zavazna>"))).contains("povinnú hodnotu 'cm_sdph'"));
		assertTrue(error(() -> eosXml("create.obp", String.format(r, "<cm_sdph>1</cm_sdph>"))).contains("povinnú hodnotu 'sadzba_dph'"));
		assertTrue(error(() -> eosXml("create.obp", String.format(r, "<zlava>5</zlava><cm_bdph>1</cm_bdph>"))).contains("povinnú hodnotu 'cm_jedn'"));
		assertTrue(error(() -> eosXml("create.obp", String.format(r, "<xn>1</xn>"))).contains("nepovolenú hodnotu 'xn'"));
		assertTrue(error(() -> eosXml("create.obp", "<obp><datum>2025-06-10</datum><rows><r><kod>1</kod></r></rows></obp>")).contains("'druhdok'"));
		// Only the two successful creates wrote headers; every rejected one wrote none.
		assertEquals("2", query("SELECT COUNT(*) FROM obph WHERE druhdok='EOB' AND datum=DATE '2025-06-10'"));
	}

	@Test
	public void extdokUctAndMajetok() throws Exception {
		String xx = value(eosXml("create.extdok", "<extdok><datum>2025-05-02</datum><cislo>E-1</cislo><rows><r><kod>EOS1</kod><mn>4</mn></r><r><kod>EOS2</kod><mn>1</mn></r></rows></extdok>"), "xx");
		assertEquals("E-1|1|C|TEST", query("SELECT cislo,stav,typ,xio FROM extdokh WHERE xx=?", xx));
		assertEquals("2|EOS2|1;1|EOS1|4", query("SELECT xn,kod,mn FROM extdokr WHERE xh=? ORDER BY xn DESC", xx));
		assertTrue(error(() -> eosXml("create.extdok", "<extdok><datum>2025-05-02</datum><cislo>E-2</cislo><rows><r><kod>EOS1</kod></r></rows></extdok>"))
				.contains("povinnú hodnotu 'mn'"));
		xx = value(eosXml("create.uct", "<uct><datum>2025-05-20</datum><druhdok>ID</druhdok><cdok>3</cdok><rows>"
				+ "<r><md>M</md><suma>10.5</suma><ucet>311</ucet></r><r><md>D</md><suma>10.5</suma><ucet>604</ucet><datum>2025-05-21</datum></r></rows></uct>"), "xx");
		// uo is the header date's year and month, 2025-05-20 giving 202505. Row 1 has no date and
		// takes the header date.
		assertEquals("202505|B|3", query("SELECT uo,kategoria,cdok FROM ucth WHERE xx=?", xx));
		assertEquals("311|2025-05-20 00:00:00|604|2025-05-21 00:00:00",
				query("SELECT A.ucet,A.datum,B.ucet,B.datum FROM uctr A JOIN uctr B ON B.xh=A.xh AND B.xn=2 WHERE A.xh=? AND A.xn=1", xx));
		assertTrue(error(() -> eosXml("create.uct", "<uct><datum>2025-05-20</datum><druhdok>ID</druhdok><cdok>4</cdok><uo>202501</uo><rows/></uct>"))
				.contains("nepovolenú hodnotu 'uo'"));
		String stavy = "<stavy><stav><xx>M1</xx><karta>IM1</karta><stav>%s</stav><mst>Kancelária</mst><pozn>ok</pozn></stav>"
				+ "<stav><xx>M2</xx><karta>IM2</karta><stav>0</stav></stav></stavy>";
		assertEquals("SUCCESS", value(eosXml("import.majetok.stavy", String.format(stavy, "0")), "xx"));
		assertEquals("IM1|0|null|Kancelária|ok|TEST", query("SELECT xh,stav,spracovane,miesto,poznamka,xio FROM imainv WHERE xx='M1'"));
		eosXml("import.majetok.stavy", String.format(stavy, "1"));
		// The second import updates M1 and M2 in place. 'M_' matches exactly two rows, and
		// spracovane becomes A once stav is 1.
		assertEquals("1|A|2", query("SELECT stav,spracovane,(SELECT COUNT(*) FROM imainv WHERE xx LIKE 'M_') FROM imainv WHERE xx='M1'"));
		assertTrue(error(() -> eosXml("import.majetok.stavy", "<stavy><stav><xx>M3</xx><karta>IM3</karta></stav></stavy>")).contains("'stav'"));
	}

	private static String pckasa(String xx, String typ, String rows) {
		return "<pckasa><xx>" + xx + "</xx><xp>0</xp><kasa>K01</kasa><sklad>EOS</sklad><typdokladu>" + typ + "</typdokladu><datum>2025-04-10</datum>"
				+ "<cas>2025-04-10 10:20:30</cas><cdok>15</cdok><suma>4.35</suma><dodlist>12</dodlist><firma>EOSF</firma><rows>" + rows + "</rows></pckasa>";
	}

	/**
	 * %1$s prefixes every xx and the {RETS} vyr_cislo, so each test gets distinct keys. Row 2 is
	 * marked deleted.
	 */
	private static final String ROWS = "<r><xx>%1$s1</xx><xn>1</xn><kod>EOS1</kod><mn>2</mn><cena>1.8</cena><suma>3.6</suma><cm_bdph>1.5</cm_bdph>"
			+ "<cm_suma>3</cm_suma><sadzba_dph>20</sadzba_dph><vyr_cislo>V1</vyr_cislo><poznamka>pozn</poznamka></r>"
			+ "<r><xx>%1$s2</xx><xn>2</xn><kod>EOS2</kod><mn>1</mn><cena>1</cena><suma>1</suma><zmazany>A</zmazany></r>"
			+ "<r><xx>%1$s3</xx><xn>3</xn><kod>{RETS}</kod><mn>1</mn><cena>0.75</cena><suma>0.75</suma><cm_bdph>0.75</cm_bdph><cm_suma>0.75</cm_suma>"
			+ "<sadzba_dph>0</sadzba_dph><vyr_cislo>%1$sOBAL</vyr_cislo><str>S09</str></r>";

	@Test
	public void pckasaWithRetpck() throws Exception {
		String xml = pckasa("PK1", "A", String.format(ROWS, "PK1")).replace("</pckasa>",
				"<vats><v><xx>PK1V</xx><xn>1</xn><dph>0.6</dph><bdph>3</bdph><sdph>3.6</sdph><sadzba_dph>20</sadzba_dph></v></vats>"
				+ "<pays><p><xx>PK1P</xx><xn>1</xn><suma>4.35</suma><platbadruh>H</platbadruh></p></pays></pckasa>");
		File log = new File("log/services_" + today("yyyyMM") + ".log");
		// The offset is taken before the request so only log text written by this call is checked.
		// The file is named after the current month, and a missing file counts as length 0.
		int logStart = (int) log.length();
		assertEquals("PK1", value(eosXml("create.pckasa", xml), "xx"));
		byte[] logged = Files.readAllBytes(log.toPath());
		// bez procedúry PCKASA_INSERT v databáze nie je chyba
		assertFalse(new String(logged, logStart, logged.length - logStart, StandardCharsets.UTF_8).contains("PCKASA_INSERT"));
		assertEquals("K01|2025-04-10 10:20:30|1|3|1|1|1", query("SELECT kasa,cas,xc,"
				+ "(SELECT COUNT(*) FROM pckasadokr WHERE xh=H.xx AND xc=1),(SELECT COUNT(*) FROM pckasadokd WHERE xh=H.xx AND dph=0.6),"
				+ "(SELECT COUNT(*) FROM pckasadokp WHERE xh=H.xx AND platbadruh='H'),(SELECT COUNT(*) FROM pckasaobaly WHERE pckasaxx=H.xx) FROM pckasadokh H WHERE xx='PK1'"));
		// opakovaný doklad vráti svoje xx a nič nezapíše
		assertEquals("PK1", value(eosXml("create.pckasa", xml.replace("<kasa>K01", "<kasa>K02")), "xx"));
		assertEquals("K01|3|1", query("SELECT kasa,(SELECT COUNT(*) FROM pckasadokr WHERE xh='PK1'),(SELECT COUNT(*) FROM pckasaobaly WHERE pckasaxx='PK1') FROM pckasadokh WHERE xx='PK1'"));
		// The barcode is the vyr_cislo of the {RETS} row, prefix plus OBAL.
		String ret = eos("checkRetpck?barcode=PK1OBAL");
		assertEquals(List.of("true", "2025-04-10 00:00:00", "K01", "0"), List.of(value(ret, "used"), value(ret, "date"), value(ret, "kasa"), value(ret, "xp")));
		assertEquals("false", value(eos("checkRetpck?barcode=NIE"), "used"));
		assertTrue(error(() -> eosXml("create.pckasa", pckasa("PK9", "A", "<r><xx>PK9R</xx><xn>1</xn><kod>EOS1</kod><mn>1</mn><cena>1</cena></r>")))
				.contains("povinnú hodnotu 'suma'"));
		assertTrue(error(() -> eosXml("create.pckasa", xml.replace("<cdok>15</cdok>", ""))).contains("povinnú hodnotu 'cdok'"));
	}

	@Test
	public void pckasaLogTerminalAndError() throws Exception {
		String log = "<pckasalog><xx>PL1</xx><typ>I</typ><kod>LOGIN</kod><kasa>K01</kasa><cas>2025-04-10 08:00:00</cas><operacia>%s</operacia></pckasalog>";
		assertEquals("PL1", value(eosXml("create.pckasalog", String.format(log, "Prihlásenie")), "xx"));
		// Resending the same xx returns it but keeps the first operacia. COUNT OVER() = 1 proves a
		// single row.
		assertEquals("PL1", value(eosXml("create.pckasalog", String.format(log, "Znova")), "xx"));
		assertEquals("Prihlásenie|2025-04-10 08:00:00|1", query("SELECT operacia,cas,COUNT(*) OVER() FROM pckasalog WHERE xx='PL1' AND prijate IS NOT NULL"));
		String term = "<pckasaterminal><xx>PT1</xx><dokument>%s</dokument><kasa>K01</kasa><cas>2025-04-10 08:01:00</cas><operacia>PLATBA</operacia></pckasaterminal>";
		assertEquals("PT1", value(eosXml("create.pckasaterminal", String.format(term, "D1")), "xx"));
		assertEquals("PT1", value(eosXml("create.pckasaterminal", String.format(term, "D2")), "xx"));
		assertEquals("D1|PLATBA", query("SELECT dokument,operacia FROM pckasaterminal WHERE xx='PT1'"));
		// An empty dokument counts as missing.
		assertTrue(error(() -> eosXml("create.pckasaterminal", String.format(term, ""))).contains("povinnú hodnotu 'dokument'"));
		assertTrue(get("/tangram/eos/create.pckasaerror?" + LOGIN + "&text=Tla%C4%8Diare%C5%88&time=2025-04-10+09:00:00").contains("<success/>"));
		// The message is the client, the time as dd.MM.yyyy HH:mm:ss, \r\n, then the text.
		assertEquals("PCKASA: TEST, ČAS: 10.04.2025 09:00:00\r\nTlačiareň", query("SELECT datain FROM tn_msg WHERE code='PCKASA_ERROR' AND datain LIKE '%Tlačiareň'"));
	}

	@Test
	public void pckasaDoc() throws Exception {
		String xml = eosXml("create.pckasa.doc", pckasa("PD1", "B", String.format(ROWS, "PD1")));
		String dlxx = value(xml, "dlxx");
		assertEquals("PD1", value(xml, "xx"));
		assertNull(xml, value(xml, "error"));
		// dodlist is kasa/cdok (K01/15), and the header links back via pckasadokh.flgodpis.
		assertEquals("0|1|2025-04-10 00:00:00|EDL|12|D|K01/15|EOSF|PCkasa K01 10.04.2025 B/15|PD1",
				query("SELECT S.xp,S.rsstav,S.datum,S.druhdok,S.cdok,S.kategoria,S.dodlist,S.firma,S.popis,H.xx FROM skladh S JOIN pckasadokh H ON H.flgodpis=S.xx WHERE S.xx=?", dlxx));
		// zmazaný riadok sa vynechá, str zo skladu ak ho riadok nemá
		assertEquals("1|EOS1|T|2|3|1.8|3.6|N|EUR|S01|V1 pozn|0",
				query("SELECT xn,kod,kategoria,mnv,cm_suma,cd_cena,cd_suma,info_flag,mena,str,popis,mnp FROM skladr WHERE xh=? AND xn=1", dlxx));
		// The deleted row is skipped, so {RETS} becomes xn 2 and keeps its own str S09. Only 2
		// rows exist.
		assertEquals("2|{RETS}|S09", query("SELECT xn,kod,str FROM skladr WHERE xh=? AND xn=2 AND (SELECT COUNT(*) FROM skladr WHERE xh=?)=2", dlxx, dlxx));
		// A repeated document returns the existing dlxx even with no rows.
		assertEquals(dlxx, value(eosXml("create.pckasa.doc", pckasa("PD1", "B", "")), "dlxx"));
		// fiškálny doklad nemá dodací list
		xml = eosXml("create.pckasa.doc", pckasa("PD2", "A", String.format(ROWS, "PD2")));
		assertEquals("PD2", value(xml, "xx"));
		assertNull(xml, value(xml, "dlxx"));
		assertEquals("null", query("SELECT flgodpis FROM pckasadokh WHERE xx='PD2'"));
	}
	@Test
	public void pckasaFa() throws Exception {
		String xml = eosXml("create.pckasa.fa?store=EOS&xp=0", pckasa("PF1", "B", String.format(ROWS, "PF1")));
		String dlxx = value(xml, "dlxx");
		String faxx = value(xml, "faxx");
		String faktura = value(xml, "faktura");
		assertNull(xml, value(xml, "error"));
		// Invoice number is yyyyMM/EFA/ followed by yy, A and five digits, all from the current
		// date.
		assertTrue(faktura, faktura.matches(today("yyyyMM") + "/EFA/" + today("yy") + "A\\d{5}"));
		// scmbd 3.75 = 3 (EOS1) + 0.75 ({RETS}). The deleted EOS2 row is not counted. The vs
		// condition drops the third character of faktc.
		assertEquals("EFA|EOSF|null|P|0|SK2020999999|SK2020123456|77|Ďakujeme za nákup|2025-04-10 00:00:00|3.75|0.6|4.35|EUR|1|2|3|" + faktura + "|A",
				query("SELECT F.df,F.firma,F.pobocka,F.sp_uhrady,F.xp,F.icdph,F.uicdph,F.ss,F.text,F.d_zdanpl,F.scmbd,F.scmdan,F.scmuhr,F.c,F.kurz,"
				+ "(SELECT COUNT(*) FROM favrozuct WHERE xh=F.xx AND typ='D'),(SELECT MAX(xn) FROM favrozuct WHERE xh=F.xx AND typ='D' AND kvoddiel='A1'),"
				+ "K.faktura,S.ddtyp FROM fav F JOIN pckasadokh K ON K.xx='PF1' JOIN skladh S ON S.xx=? AND S.ddxx=F.xx WHERE F.xx=? AND F.uo||'/'||F.df||'/'||F.faktc=?"
				+ " AND F.d_vystav=TRUNC(SYSDATE) AND F.d_splatn=TRUNC(SYSDATE)+30 AND F.vs=SUBSTR(F.faktc,1,2)||SUBSTR(F.faktc,4)", dlxx, faxx, faktura));
		// dodací list s faktúrou vráti tú faktúru
		xml = eosXml("create.pckasa.fa?store=EOS&xp=0", pckasa("PF1", "B", ""));
		assertEquals(List.of(dlxx, faxx, faktura), List.of(value(xml, "dlxx"), value(xml, "faxx"), value(xml, "faktura")));
		assertEquals("1", query("SELECT COUNT(*) FROM favrozuct WHERE skladhxx=?", dlxx));
		// chyba faktúry sa vráti v odpovedi
		xml = eosXml("create.pckasa.fa?store=NIE&xp=0", pckasa("PF2", "B", String.format(ROWS, "PF2")));
		assertTrue(xml, value(xml, "dlxx") != null && value(xml, "faxx") == null && value(xml, "error").contains("Sklad NIE neexistuje"));
	}

	@Test
	public void priceChecker() throws Exception {
		String xml = eos("priceChecker?barcode=8589000000011&censkup=EOSC");
		// Splitting on the item tag yields one more part than there are items.
		assertEquals(1, xml.split("<priceCheckerItem>").length - 1);
		String[] tags = { "kod", "nazov", "poznamka", "alergeny", "vyrobca", "mj", "jmj", "jcena", "cena", "mena", "akcia", "zlava", "sadzbaDph" };
		List<String> values = new ArrayList<>();
		for (String t : tags) {
			values.add(value(xml, t));
		}
		assertEquals(List.of("EOS1", "Jablko", "Sladké", "žiadne", "Sad Hruštín", "kg", "g", "3.240", "1.62", "EUR", "Jarná akcia", "10", "20"), values);
		// cena predajne je lepšia ako akcia, akcia sa neuvedie
		xml = eos("priceChecker?barcode=8589000000011&censkup=EOSC&predajna_typ=X&predajna_kod=P1");
		assertEquals(Arrays.asList("1.2", null, null), Arrays.asList(value(xml, "cena"), value(xml, "akcia"), value(xml, "zlava")));
		xml = eos("priceChecker?barcode=EOSMULTI&censkup=EOSC");
		// EOSMULTI matches 32 goods. The list stops at 30 items, and one extra item reports the
		// remaining 2, giving 31 items.
		assertEquals(31, xml.split("<priceCheckerItem>").length - 1);
		assertTrue(xml, xml.contains("<kod>EOSM30</kod>") && !xml.contains("EOSM31"));
		assertTrue(xml, xml.endsWith("<priceCheckerItem><kod>...</kod><nazov>Čiarový kód EOSMULTI má ďalších 2 tovarov</nazov></priceCheckerItem></priceCheckerItems>"));
	}

	@Test
	public void pictureUrls() throws Exception {
		// Two-digit folder from the code's hash, abs(hashCode) % 100 padded with a leading zero.
		// The asserted URL shows the service uses the same folder.
		String nn = String.format("%02d", Math.abs("EOS2".hashCode()) % 100);
		File dir = new File(filesDir, "documents/ITEMS/" + nn);
		dir.mkdirs();
		Files.write(new File(dir, "EOS2_VIEW_foto 1.jpg").toPath(), "JPG".getBytes(StandardCharsets.UTF_8));
		String url = value(eos("getItemPictureUrl?code=EOS2"), "url");
		assertEquals("http://localhost:" + httpPort + "/items/" + nn + "/EOS2_VIEW_foto%201.jpg", url);
		// The host part is stripped so get() fetches the relative path.
		assertEquals("JPG", get(url.substring(url.indexOf("/items"))));
		// Host bez portu (služba na porte 80 alebo za proxy)
		try (Socket s = new Socket("localhost", httpPort)) {
			// A raw socket is used to send a Host header with no port. HTTP/1.0 makes the server
			// close the connection, so readAllBytes returns.
			s.getOutputStream().write(("GET /tangram/eos/getItemPictureUrl?code=EOS2&" + LOGIN + " HTTP/1.0\r\nHost: obchod.sk\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<url>http://obchod.sk/items/" + nn + "/EOS2_VIEW_foto%201.jpg</url>"));
		}
		assertEquals("NONE", value(eos("getItemPictureUrl?code=EOS9"), "url"));
		nn = String.format("%02d", Math.abs("IM1".hashCode()) % 100);
		dir = new File(filesDir, "documents/IMKARTY/" + nn);
		dir.mkdirs();
		Files.write(new File(dir, "IM1_VIEW_a.png").toPath(), "PNG".getBytes(StandardCharsets.UTF_8));
		assertEquals("http://localhost:" + httpPort + "/imkarty/" + nn + "/IM1_VIEW_a.png", value(eos("getImkartaPictureUrl?code=IM1"), "url"));
		assertEquals("NONE", value(eos("getImkartaPictureUrl?code=EOS2"), "url"));
	}

	@Test
	public void favFromDls() throws Exception {
		String q = "create.fav.dls?xp=0&spuhrady=H&";
		assertTrue(error(() -> eos(q + "store=EOS&limit=100&dls=EOSDL1,EOSDL2")).contains("Suma faktúry 190,00 je väčšia ako limit 100,00"));
		assertTrue(error(() -> eos(q + "store=NIE&dls=EOSDL1")).contains("Sklad NIE neexistuje"));
		assertTrue(error(() -> eos(q + "store=EOS&dls=EOSDL1,EOSDL3")).contains("rôznych odberateľov"));
		String xx = value(eos(q + "store=EOS&limit=190&dls=EOSDL1,EOSDL2"), "xx");
		// The two notes total 160 net plus 30 VAT, which is 190. Only the 150 at rate E20 carries
		// tax (30.00); 10 is at E0.
		assertEquals("EFA|EOSF|H|2025-03-05 00:00:00|160|30|190|EOSDL1,EOSDL2|E0:10:0,E20:150:30.00|2",
				query("SELECT df,firma,sp_uhrady,d_zdanpl,scmbd,scmdan,scmuhr,"
				+ "(SELECT LISTAGG(skladhxx,',') WITHIN GROUP (ORDER BY xn) FROM favrozuct WHERE xh=F.xx AND typ='X'),"
				+ "(SELECT LISTAGG(dphtyp||':'||scmbd||':'||scmdan,',') WITHIN GROUP (ORDER BY xn) FROM favrozuct WHERE xh=F.xx AND typ='D'),"
				+ "(SELECT COUNT(*) FROM skladh WHERE ddtyp='A' AND ddxx=F.xx) FROM fav F WHERE xx=?", xx));
		// This must run after the invoice above, since EOSDL2 is now linked to it.
		assertTrue(error(() -> eos(q + "store=EOS&dls=EOSDL2")).contains("Dodací list EOSDL2 už má daňový doklad"));
	}

	@Test
	public void ppgStorno() throws Exception {
		// Start with no PPG config file, so the missing-configuration errors below can be
		// observed.
		File file = new File("config_ppg.xml");
		file.delete();
		App.getConfigPpg().load();
		String body = "<rows><row><xx>EOSDL0R1</xx><storno>3</storno></row></rows>";
		String create = "create.favstorno.ppg?store=EOS&xp=0&faxx=EOSFA0&dlxx=EOSDL0";
		assertTrue(error(() -> eos("load.favstorno.ppg?id=2400099&idisxx=false")).contains("Neexistuje konfigurácia PPG"));
		assertTrue(error(() -> eosXml(create, body)).contains("Neexistuje konfigurácia PPG"));
		ConfigStore store = new ConfigStore();
		store.setString("storno_df_orig", "EFP");
		// Only storno_df_orig is set, to trigger the error about the other required keys.
		store.save(file, "PPG");
		App.getConfigPpg().load();
		assertTrue(error(() -> eos("load.favstorno.ppg?id=2400099&idisxx=false")).contains("nemá nastavené storno_df_orig, storno_dl_new a storno_df_new"));
		assertTrue(error(() -> eosXml(create, body)).contains("nemá nastavené"));
		store.setInt("storno_max_days", 30);
		store.setString("storno_dl_new", "EDS");
		store.setString("storno_df_new", "EFS");
		store.save(file, "PPG");
		// The config is reloaded after every save so the service sees the new file.
		App.getConfigPpg().load();
		// pôvodná faktúra podľa čísla a podľa xx
		String xml = eos("load.favstorno.ppg?id=2400099&idisxx=false");
		String[] tags = { "cfgDf", "cfgMaxDays", "exists", "xx", "df", "faktc", "vystavene", "firma", "vs", "suma", "dlcount", "dlxx", "dl" };
		List<String> values = new ArrayList<>();
		for (String t : tags) {
			values.add(value(xml, t));
		}
		assertEquals(List.of("EFP", "30", "true", "EOSFA0", "EFP", "2400099", "2024-03-01", "EOSF", "2400099", "30", "1", "EOSDL0", "EDL/5"), values);
		assertEquals("false", value(eos("load.favstorno.ppg?id=2400098&idisxx=false"), "exists"));
		assertEquals("2400099", value(eos("load.favstorno.ppg?id=EOSFA0&idisxx=true"), "faktc"));
		// storno dodací list so zápornými riadkami a dobropis
		assertTrue(error(() -> eosXml(create, body.replace("row>", "r>"))).contains("neočakávaný XML node 'r'"));
		String xx = value(eosXml(create, body), "xx");
		String fav = query("SELECT df,faktc,povodna,sp_uhrady,vs,xp,objcis,uicdph,f_dph68,scmbd,scmdan,scmuhr,"
				+ "(SELECT dphtyp||':'||kvoddiel FROM favrozuct WHERE xh=F.xx AND typ='D'),(SELECT skladhxx FROM favrozuct WHERE xh=F.xx AND typ='X') FROM fav F WHERE xx=?", xx);
		// The storno delivery note xx is the last '|' field of the invoice row.
		String dl = fav.substring(fav.lastIndexOf('|') + 1);
		// The credit note reverses 3 units of EOS1 at 1.5: base -4.5, VAT at 20% -0.9, total -5.4.
		// faktc is the two-digit year, S and a five-digit sequence.
		assertEquals("EFS|" + today("yy") + "S00001|EFP/2400099|V|555|0|OBJ-7|SK2020123456|A|-4.5|-0.9|-5.4|E20S:C1|" + dl, fav);
		assertEquals("EDS|8|202403/EDL/5|SKL:EOS Predaj|1|0|TEST|EOSF|A|" + xx + "|1",
				query("SELECT druhdok,cdok,dodlist,popis,rsstav,xp,xio,firma,ddtyp,ddxx,(SELECT COUNT(*) FROM skladr WHERE xh=H.xx) FROM skladh H WHERE xx=? AND datum=TRUNC(SYSDATE)", dl));
		assertEquals("EOS1|-3|0|-4.5|-5.4|-3|N|S01|TEST|EDS|8",
				query("SELECT kod,mnv,mnp,cm_suma,cd_suma,uc_suma,info_flag,str,xio,druhdok,cdok FROM skladr WHERE xh=?", dl));
	}
}

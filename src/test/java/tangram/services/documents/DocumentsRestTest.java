package tangram.services.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tangram.services.files.FilesRestTest.LOGIN;
import static tangram.services.files.FilesRestTest.TIME;
import static tangram.services.files.FilesRestTest.file;
import static tangram.services.files.FilesRestTest.fmt;
import static tangram.services.files.FilesRestTest.open;
import static tangram.services.files.FilesRestTest.text;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import tangram.services.ServicesTestBase;

public class DocumentsRestTest extends ServicesTestBase {

	private static final String D = "/tangram/documents/";

	/** súbor dokumentu na disku: documents/modul/NN/vlastník_druh_dokument */
	private static String path(String module, String owner, String brand, String document) {
		return "documents/" + module + "/" + String.format("%02d", Math.abs(owner.hashCode()) % 100) + "/" + owner + "_" + brand + "_" + document;
	}

	private static File doc(String module, String owner, String brand, String document) {
		return new File(filesDir, path(module, owner, brand, document));
	}

	private static File data(File doc) {
		return new File(doc.getPath() + ".data");
	}

	private static String enc(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String send(String job, String params, String content) throws Exception {
		byte[] body = content.getBytes(StandardCharsets.UTF_8);
		return post(D + job + "?" + LOGIN + params + "&bytes=" + body.length + "&modified=" + enc(fmt(TIME)), body);
	}

	private static String add(String module, String owner, String brand, String document, String note, String content) throws Exception {
		return send("add", "&module=" + module + "&owner=" + owner + "&brand=" + brand + "&document=" + enc(document)
				+ "&note=" + enc(note) + "&user=jano", content);
	}

	/** riadky katalógu modulu: vlastník|druh|dokument|popis|veľkosť|používateľ|zmazaný, zoradené */
	private static String rows(String module) throws Exception {
		return query("SELECT origxx,druh,nazov,popis,file_size,xo,deleted,url FROM EKO.DOCUMENTS WHERE modul=? ORDER BY origxx,druh,nazov", module);
	}

	@Test
	public void pageAndInfo() throws Exception {
		assertTrue(get("/tangram/documents").contains("<td>rebuildCatalog</td>"));
		assertTrue(get(D + "info").contains("<version>25.01</version>"));
	}

	@Test
	public void listExistsDownload() throws Exception {
		add("RD", "O1", "VIEW", "a b.jpg", "Prvá fotka", "obrázok");
		add("RD", "O1", "PDF", "n.pdf", "", "pdf");
		String q = D + "list?" + LOGIN + "&module=RD&owner=O1";
		assertTrue(get(q).contains("<documents><document><document>n.pdf</document><brand>PDF</brand><size>3</size><time>" + fmt(TIME)
				+ "</time><user>jano</user><recorded>"));
		assertTrue(get(q).contains("<document><document>a b.jpg</document><brand>VIEW</brand><note>Prvá fotka</note><size>8</size>"));
		assertFalse(get(q + "&brand=PDF").contains("VIEW"));
		q = D + "exists?" + LOGIN + "&module=RD&owner=O1&brand=VIEW&document=";
		assertTrue(get(q + "a+b.jpg").endsWith("<documentFile><exists>true</exists><size>8</size><time>" + fmt(TIME) + "</time></documentFile>"));
		assertTrue(get(q + "c.jpg").endsWith("<documentFile><exists>false</exists></documentFile>"));
		HttpURLConnection c = open(D + "download?" + LOGIN + "&module=RD&owner=O1&brand=VIEW&document=a+b.jpg");
		assertEquals("8", c.getHeaderField("File-Bytes"));
		assertEquals(fmt(TIME), c.getHeaderField("File-Modified"));
		assertEquals("attachment; filename=\"a b.jpg\"", c.getHeaderField("Content-Disposition"));
		assertEquals("obrázok", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void add() throws Exception {
		assertTrue(add("AD", "O1", "VIEW", "a.jpg", "Prvá fotka\ndruhý riadok", "obsah").contains("<success/>"));
		File f = doc("AD", "O1", "VIEW", "a.jpg");
		assertEquals("obsah", text(f));
		assertEquals(TIME, f.lastModified());
		assertEquals("USER:jano\nPrvá fotka\ndruhý riadok", text(data(f)));
		assertEquals("O1|VIEW|a.jpg|Prvá fotka\ndruhý riadok|5|jano|null|null", rows("AD"));
		assertError("Súbor dokumentu a.jpg už existuje",
				() -> post(D + "add?" + LOGIN + "&module=AD&owner=O1&brand=VIEW&document=a.jpg&user=x&bytes=1&modified=" + enc(fmt(TIME)), "x"));
		assertEquals("obsah", text(f));
	}

	@Test
	public void copy() throws Exception {
		add("CP", "O1", "VIEW", "a.jpg", "pôvodná", "obsah");
		get(D + "copy?" + LOGIN + "&module=CP&ownerFrom=O1&ownerTo=O22&brand=VIEW&document=a.jpg&note=k%C3%B3pia&user=eva");
		File f = doc("CP", "O22", "VIEW", "a.jpg");
		assertEquals("obsah", text(f));
		assertEquals(TIME, f.lastModified());
		assertEquals("USER:eva\nkópia", text(data(f)));
		assertEquals("O1|VIEW|a.jpg|pôvodná|5|jano|null|null;O22|VIEW|a.jpg|kópia|5|eva|null|null", rows("CP"));
	}

	@Test
	public void changeOnlyContent() throws Exception {
		add("CO", "O1", "VIEW", "a.jpg", "popis", "obsah");
		send("changeOnlyContent", "&module=CO&owner=O1&brand=VIEW&document=a.jpg&user=eva", "nový obsah");
		File f = doc("CO", "O1", "VIEW", "a.jpg");
		assertEquals("nový obsah", text(f));
		assertEquals("USER:eva\npopis", text(data(f)));
		assertEquals("O1|VIEW|a.jpg|popis|11|eva|null|null", rows("CO"));
		// súbor popisu, ktorý sa nedá prečítať, ostane aj s popisom v katalógu
		add("CO", "O2", "VIEW", "b.jpg", "popis", "obsah");
		file(path("CO", "O2", "VIEW", "b.jpg.data"), "ručne písaný popis", TIME);
		assertError("Prvý riadok nezačína USER:",
				() -> send("changeOnlyContent", "&module=CO&owner=O2&brand=VIEW&document=b.jpg&user=eva", "nový obsah"));
		assertEquals("ručne písaný popis", text(data(doc("CO", "O2", "VIEW", "b.jpg"))));
		assertEquals("O1|VIEW|a.jpg|popis|11|eva|null|null;O2|VIEW|b.jpg|popis|5|jano|null|null", rows("CO"));
	}

	@Test
	public void changeWithContent() throws Exception {
		add("CW", "O1", "VIEW", "a.jpg", "popis", "obsah");
		send("changeWithContent", "&module=CW&ownerOld=O1&ownerNew=O22&brandOld=VIEW&brandNew=PDF&documentOld=a.jpg&documentNew=b.pdf"
				+ "&note=" + enc("nový") + "&user=eva", "pdf");
		File f = doc("CW", "O22", "PDF", "b.pdf");
		assertEquals("pdf", text(f));
		assertEquals("USER:eva\nnový", text(data(f)));
		assertFalse(doc("CW", "O1", "VIEW", "a.jpg").exists() || data(doc("CW", "O1", "VIEW", "a.jpg")).exists());
		assertEquals("O22|PDF|b.pdf|nový|3|eva|null|null", rows("CW"));
	}

	@Test
	public void changeWithoutContent() throws Exception {
		add("CN", "O1", "VIEW", "a.jpg", "popis", "obsah");
		get(D + "changeWithoutContent?" + LOGIN + "&module=CN&ownerOld=O1&ownerNew=O1&brandOld=VIEW&brandNew=VIEW&documentOld=a.jpg"
				+ "&documentNew=b.jpg&note=premenovan%C3%A1&user=eva");
		File f = doc("CN", "O1", "VIEW", "b.jpg");
		assertEquals("obsah", text(f));
		assertEquals(TIME, f.lastModified());
		assertEquals("USER:eva\npremenovaná", text(data(f)));
		assertFalse(doc("CN", "O1", "VIEW", "a.jpg").exists() || data(doc("CN", "O1", "VIEW", "a.jpg")).exists());
		assertEquals("O1|VIEW|b.jpg|premenovaná|5|eva|null|null", rows("CN"));
	}

	@Test
	public void changeOwner() throws Exception {
		add("OW", "O1", "VIEW", "a.jpg", "prvý", "a");
		add("OW", "O1", "PDF", "b.pdf", "druhý", "bb");
		get(D + "changeOwner?" + LOGIN + "&module=OW&ownerOld=O1&ownerNew=O22&user=eva");
		assertTrue(get(D + "list?" + LOGIN + "&module=OW&owner=O1").endsWith("<documents></documents>"));
		assertEquals("USER:eva\ndruhý", text(data(doc("OW", "O22", "PDF", "b.pdf"))));
		assertEquals("a", text(doc("OW", "O22", "VIEW", "a.jpg")));
		assertEquals("O22|PDF|b.pdf|druhý|2|eva|null|null;O22|VIEW|a.jpg|prvý|1|eva|null|null", rows("OW"));
	}

	@Test
	public void delete() throws Exception {
		add("DE", "O1", "VIEW", "a.jpg", "popis", "obsah");
		add("DE", "O1", "VIEW", "b.jpg", "popis", "obsah");
		get(D + "delete?" + LOGIN + "&module=DE&owner=O1&brand=VIEW&document=a.jpg&user=eva");
		File f = doc("DE", "O1", "VIEW", "a.jpg");
		assertFalse(f.exists() || data(f).exists());
		assertEquals("O1|VIEW|a.jpg|popis|5|eva|A|null;O1|VIEW|b.jpg|popis|5|jano|null|null", rows("DE"));
	}

	@Test
	public void deleteAll() throws Exception {
		add("DA", "O1", "VIEW", "a.jpg", "popis", "obsah");
		add("DA", "O1", "PDF", "b.pdf", "popis", "obsah");
		add("DA", "O22", "VIEW", "a.jpg", "popis", "obsah");
		get(D + "deleteAll?" + LOGIN + "&module=DA&owner=O1&user=eva");
		assertFalse(doc("DA", "O1", "VIEW", "a.jpg").exists() || doc("DA", "O1", "PDF", "b.pdf").exists());
		assertTrue(doc("DA", "O22", "VIEW", "a.jpg").exists());
		assertEquals("O1|PDF|b.pdf|popis|5|eva|A|null;O1|VIEW|a.jpg|popis|5|eva|A|null;O22|VIEW|a.jpg|popis|5|jano|null|null", rows("DA"));
	}

	@Test
	public void rebuildCatalog() throws Exception {
		file(path("REB", "T7", "VIEW", "disk.txt"), "z disku", TIME);
		file(path("REB", "T7", "VIEW", "disk.txt.data"), "USER:eva\npopis zo súboru", TIME);
		file("documents/REB/07/T8_VIEW_bez.txt", "x", TIME);
		file("documents/REB/07/zlý.txt", "x", TIME);
		file("documents/REB/xy/T9_VIEW_inde.txt", "x", TIME);
		get(D + "rebuildCatalog?" + LOGIN + "&module=REB");
		assertEquals("T7|VIEW|disk.txt|popis zo súboru|7|eva|null|null;T8|VIEW|bez.txt|Chýba súbor popisu dokumentu|1|?|null|null;"
				+ "W1|LINK|web|null|null|null|null|http://tangram.sk", rows("REB"));
		assertEquals("S1|VIEW|stale.jpg|iný modul|null|null|null|null", rows("REB2"));
	}

	@Test
	public void namesRefused() throws Exception {
		String[][] cases = { { "A_B", "O1", "V", "d", "Module dokumentu A_B obsahuje nepovolený znak '_'" },
				{ "..", "O1", "V", "d", "Module dokumentu .. obsahuje nepovolený znak '.'" },
				{ "NM", "O/1", "V", "d", "Vlastník dokumentu O/1 obsahuje nepovolený znak '/'" },
				{ "NM", "O1", "V_W", "d", "Druh dokumentu V_W obsahuje nepovolený znak '_'" },
				{ "NM", "O1", "V", "d.TMP", "Súbor dokumentu d.TMP má nepovolenú príponu .tmp" },
				{ "NM", "O1", "V", "d.data", "Súbor dokumentu d.data má nepovolenú príponu .data" },
				{ "NM", "O1", "V", "../d", "Súbor dokumentu ../d obsahuje nepovolený znak '/'" } };
		for (String[] c : cases) {
			assertError(c[4], () -> post(D + "add?" + LOGIN + "&module=" + c[0] + "&owner=" + c[1] + "&brand=" + c[2] + "&document=" + enc(c[3])
					+ "&user=x&bytes=1&modified=" + enc(fmt(TIME)), "x"));
		}
		add("NM", "O1", "V", "ok", "", "x");
		assertError("Vlastník dokumentu O_2 obsahuje nepovolený znak '_'", () -> get(D + "changeWithoutContent?" + LOGIN
				+ "&module=NM&ownerOld=O1&ownerNew=O_2&brandOld=V&brandNew=V&documentOld=ok&documentNew=ok&user=x"));
		assertEquals("O1|V|ok|null|1|jano|null|null", rows("NM"));
		assertFalse(new File(filesDir, "documents/A_B").exists());
	}

	@Test
	public void wrongByteCountRefused() throws Exception {
		add("WB", "O1", "V", "b", "popis", "abc");
		assertError("Prijatých 3 bajtov, očakávaných 9", () -> post(D + "changeOnlyContent?" + LOGIN
				+ "&module=WB&owner=O1&brand=V&document=b&user=eva&bytes=9&modified=" + enc(fmt(TIME)), "xyz"));
		File f = doc("WB", "O1", "V", "b");
		assertEquals("abc", text(f));
		assertEquals(2, f.getParentFile().list().length);
		assertEquals("O1|V|b|popis|3|jano|null|null", rows("WB"));
	}
}

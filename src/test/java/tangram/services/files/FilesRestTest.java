/*
 * Drives the files REST endpoints over HTTP against a directory tree under filesDir, using get,
 * post and assertError from ServicesTestBase. The local helpers create files with a chosen text
 * and modification time, read them back, and open raw connections when response headers must be
 * checked. The tests check folder and file listings with recursion, regex and modification-time
 * filters, download headers and throttling, and upload byte-count checks. They also check that
 * names ending in .tmp are refused, and so are paths that would leave the files directory.
 */
package tangram.services.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;

import tangram.services.App;
import tangram.services.ServicesTestBase;

public class FilesRestTest extends ServicesTestBase {

	/**
	 * Query prefix appended to every protected request.
	 */
	public static final String LOGIN = "client=TEST&pswd=heslo";
	/**
	 * Modification times in milliseconds; OLD is earlier than TIME so a modifiedFrom filter can
	 * tell the two files apart.
	 */
	public static final long TIME = 1714972089000L;
	public static final long OLD = 1577872800000L;

	/**
	 * Formats to whole seconds in the JVM default zone, the form compared with time elements and
	 * the File-Modified header; both constants end in 000, so no milliseconds are lost.
	 */
	public static String fmt(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
	}

	/** súbor vo files_path s obsahom a časom zmeny */
	public static File file(String path, String text, long modified) throws Exception {
		// The path is relative to filesDir, and mkdirs builds the whole parent chain, so a call
		// like fo/Alfa/Sub/x also creates the folders that the listings expect.
		File f = new File(filesDir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Set after writing, because the write itself would stamp the current time.
		f.setLastModified(modified);
		return f;
	}

	public static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
		// Asserts status 200 before returning, so callers can read headers and body directly.
		assertEquals(200, c.getResponseCode());
		return c;
	}

	@Test
	public void pageAndInfo() throws Exception {
		assertTrue(get("/tangram/files").contains("<td>upload</td>"));
		assertTrue(get("/tangram/files/info").contains("<version>25.01</version>"));
	}

	@Test
	public void folders() throws Exception {
		// Both gama.tmp and any .tmp folder are absent from the expected listing, while recursive
		// mode adds slash-joined relative names such as Alfa/Sub.
		file("fo/Alfa/Sub/x", "", TIME);
		file("fo/beta/x", "", TIME);
		file("fo/gama.tmp/x", "", TIME);
		String q = "/tangram/files/folders?" + LOGIN + "&folder=fo";
		assertTrue(get(q).endsWith("<folders><folder><name>Alfa</name></folder><folder><name>beta</name></folder></folders>"));
		assertTrue(get(q + "&recursive=true").contains("<name>Alfa</name></folder><folder><name>Alfa/Sub</name></folder><folder><name>beta</name>"));
		// The lowercase pattern al.* is expected to match Alfa.
		assertTrue(get(q + "&regex=al.*").endsWith("<folders><folder><name>Alfa</name></folder></folders>"));
		file("items/pictures/akcie/leto/x", "", TIME);
		// The folder pictures is expected to resolve to items/pictures on disk.
		assertTrue(get("/tangram/files/folders?" + LOGIN + "&folder=pictures&recursive=true").endsWith("<folder><name>akcie</name></folder><folder><name>akcie/leto</name></folder></folders>"));
	}

	@Test
	public void files() throws Exception {
		file("fi/new.txt", "nový", TIME);
		file("fi/old.txt", "", OLD);
		file("fi/part.tmp", "", TIME);
		String q = "/tangram/files/files?" + LOGIN + "&folder=fi";
		// The size of nový is 5 because n, o and v take one UTF-8 byte each and ý takes two;
		// part.tmp is left out.
		assertTrue(get(q).endsWith("<folderFiles><file><file>new.txt</file><size>5</size><time>" + fmt(TIME) + "</time></file>"
				+ "<file><file>old.txt</file><size>0</size><time>" + fmt(OLD) + "</time></file></folderFiles>"));
		// One second before TIME keeps new.txt and drops old.txt; the space becomes + to survive
		// in the query string.
		String xml = get(q + "&modifiedFrom=" + fmt(TIME - 1000).replace(' ', '+'));
		assertTrue(xml, xml.contains("new.txt") && !xml.contains("old.txt"));
		// For files the regex is expected to be case-sensitive, so N.* matches nothing.
		assertFalse(get(q + "&regex=N.*").contains("<file>"));
		assertTrue(get(q + "&regex=n.*").contains("new.txt"));
	}

	@Test
	public void download() throws Exception {
		file("items/pictures/p.jpg", "obrázok", TIME);
		HttpURLConnection c = open("/tangram/files/download?" + LOGIN + "&folder=pictures&file=p.jpg");
		// File-Bytes is 8 because obrázok has seven characters and á takes two UTF-8 bytes.
		assertEquals("8", c.getHeaderField("File-Bytes"));
		assertEquals(fmt(TIME), c.getHeaderField("File-Modified"));
		assertEquals("attachment; filename=\"p.jpg\"", c.getHeaderField("Content-Disposition"));
		assertEquals("obrázok", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void slowDownloadPausesAfterEachMB() throws Exception {
		File big = new File(filesDir, "big/big.bin");
		big.getParentFile().mkdirs();
		// Writes a zero-filled file of five mebibytes plus one byte.
		Files.write(big.toPath(), new byte[5 * 1024 * 1024 + 1]);
		App.getConfig().setSlowDownload(1);
		try {
			long start = System.currentTimeMillis();
			assertEquals(big.length(), open("/tangram/files/download?" + LOGIN + "&folder=big&file=big.bin").getInputStream().readAllBytes().length);
			assertTrue(System.currentTimeMillis() - start >= 3500); // 4 prestávky po 1 s
		} finally {
			// Reset in finally so a failed assertion leaves no throttling on for later tests.
			App.getConfig().setSlowDownload(0);
		}
	}

	@Test
	public void uploadCreatesFolder() throws Exception {
		assertTrue(post("/tangram/files/upload?" + LOGIN + "&folder=up/new&file=u.txt&bytes=5", "obsah").contains("<success/>"));
		File dir = new File(filesDir, "up/new");
		assertEquals("obsah", text(new File(dir, "u.txt")));
		// Only u.txt remains in the new folder, with no leftover working file.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void uploadWrongByteCountRefused() throws Exception {
		assertError("Prijatých 3 bajtov, očakávaných 4", () -> post("/tangram/files/upload?" + LOGIN + "&folder=wr&file=w.txt&bytes=4", "abc"));
		// The folder is expected to exist but stay empty; list would return null if wr were never
		// created.
		assertEquals(0, new File(filesDir, "wr").list().length);
	}

	@Test
	public void temporaryNamesRefused() throws Exception {
		file("tm/a.tmp/x.txt", "", TIME);
		file("tm/b.tmp", "", TIME);
		assertError("Neprístupný dočasný adresár", () -> get("/tangram/files/files?" + LOGIN + "&folder=tm/a.tmp"));
		assertError("Neprístupný dočasný súbor", () -> get("/tangram/files/download?" + LOGIN + "&folder=tm&file=b.tmp"));
		// An uppercase .TMP extension is refused too, and so is a .tmp folder name in the next
		// request.
		assertError("má príponu .tmp", () -> post("/tangram/files/upload?" + LOGIN + "&folder=tm&file=c.TMP&bytes=1", "c"));
		assertError("má príponu .tmp", () -> post("/tangram/files/upload?" + LOGIN + "&folder=tm/d.tmp&file=d&bytes=1", "d"));
		// Only the two prepared entries remain, so the refused uploads created nothing.
		assertEquals(2, new File(filesDir, "tm").list().length);
	}

	@Test
	public void folderOutsideFilesPathRefused() throws Exception {
		// A sibling directory whose name begins with the files directory name, so a check that
		// compares only string prefixes would let it through.
		String out = "../" + filesDir.getName() + "x";
		file("out/x", "", TIME);
		assertError("Neprístupná cesta", () -> get("/tangram/files/folders?" + LOGIN + "&folder=.."));
		assertError("Neprístupná cesta", () -> get("/tangram/files/files?" + LOGIN + "&folder=out/../.."));
		assertError("Neprístupná cesta", () -> get("/tangram/files/download?" + LOGIN + "&folder=out&file=../../config.xml"));
		assertError("Neprístupná cesta", () -> post("/tangram/files/upload?" + LOGIN + "&folder=" + out + "&file=o&bytes=1", "o"));
		// The refused upload must not have created that sibling.
		assertFalse(new File(filesDir.getParentFile(), filesDir.getName() + "x").exists());
	}
}

/*
 * Exercises the root endpoints over HTTP as API client TEST against an H2 database. The info test
 * checks the reported versions and host, and that the server and database clocks agree within a
 * minute. The index test calls info first, then checks the HTML page with and without the sysinfo
 * parameter, and finally the ping reply.
 */
package tangram.services.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import tangram.services.ServicesTestBase;

public class RootRestTest extends ServicesTestBase {

	@Test
	public void infoOfApiClient() throws Exception {
		String xml = get("/tangram/info?client=TEST&pswd=heslo");
		assertEquals("25.01", value(xml, "servicesVersion"));
		assertEquals("25.01", value(xml, "schemaVersion"));
		assertEquals("EKO", value(xml, "schemaNames"));
		assertEquals("localhost", value(xml, "oracleHost"));
		assertTrue(xml, value(xml, "oracleVersion").startsWith("H2 Database Engine"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Both times are parsed with the same pattern and the default zone, so the difference is
		// their skew in milliseconds; for example, 12:00:30 against 12:00:00 gives 30000, which
		// passes the one-minute limit of 60000.
		long diff = f.parse(value(xml, "servicesTime")).getTime() - f.parse(value(xml, "oracleTime")).getTime();
		assertTrue(xml, Math.abs(diff) < 60000);
	}

	@Test
	public void infoWrongPassword() throws Exception {
		// A wrong password must fail with an error that names the client.
		assertError("Password for API client 'TEST' is invalid", () -> get("/tangram/info?client=TEST&pswd=zle"));
	}

	@Test
	public void indexPage() throws Exception {
		get("/tangram/info?client=TEST&pswd=heslo");
		String page = get("/tangram/");
		assertTrue(page, page.contains("Tangram Services 25.01") && page.contains("19.11.2024 09:59"));
		assertTrue(page, page.contains("href=\"/tangram/collector\">COLLECTOR<"));
		assertTrue(page, page.contains("Testovací klient"));
		// The connection pool section appears only when the sysinfo parameter is present, as the
		// next request checks.
		assertTrue(page, !page.contains("CONNECTION POOL"));
		page = get("/tangram/?sysinfo");
		assertTrue(page, page.contains("CONNECTION POOL<br>"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><success/>", get("/tangram/ping"));
	}
}

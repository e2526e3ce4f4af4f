/*
 * Integration tests for client login through /tangram/info against the running test server.
 * Prefixes PCKASA., COLLECTOR. and SYS. select a client type, and a bare name is an API client.
 * They check unknown and inactive clients, the warning that an inactive login writes to the
 * console, the status page, and the log lines written when a client's IP or name changes.
 */
package tangram.services;

import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

public class AccessTest extends ServicesTestBase {

	private static String info(String client, String pswd) throws Exception {
		// Client and password go into the query unencoded, so only values that need no URL
		// encoding work here.
		return get("/tangram/info?client=" + client + "&pswd=" + pswd);
	}

	@Test
	public void loginsByClientType() throws Exception {
		// A successful login returns XML containing a schemaVersion element.
		assertTrue(info("PCKASA.K1", "").contains("<schemaVersion>"));
		assertTrue(info("COLLECTOR.Z1", "").contains("<schemaVersion>"));
		assertTrue(info("SYS.servis", "bezhesla").contains("<schemaVersion>"));
		assertError("API client 'NIKTO' not exists", () -> info("NIKTO", "heslo"));
		assertError("PCKASA client 'K9' not exists", () -> info("PCKASA.K9", ""));
		assertError("COLLECTOR client 'Z9' not exists", () -> info("COLLECTOR.Z9", ""));
		assertError("PCKASA client 'K2' is inactive", () -> info("PCKASA.K2", ""));
		// (?s) lets .* span lines: the warning line with the request must be followed on the next
		// line by the error text.
		waitFor(() -> consoleLog().matches("(?s).*!Varovanie: Nie je možné vykonať požiadavku GET [^\n]*client=PCKASA.K2[^\n]*\nPCKASA client 'K2' is inactive.*"));
		String page = get("/tangram/");
		assertTrue(page, page.contains("Pokladňa 2") && page.contains("is inactive"));
		assertTrue(page, page.contains("servis 127.0.0.1"));
	}

	@Test
	public void changeOfIpAndNameIsLogged() throws Exception {
		// The first request records the client's current IP and name for the later comparison.
		info("MENO", "heslo");
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + dbPort + "/XE", "EKO", "eko")) {
			c.createStatement().executeUpdate("UPDATE EKO.API_CLIENTS SET nazov='Nový názov' WHERE xx='MENO'");
		}
		URLConnection proxied = new URL("http://localhost:" + httpPort + "/tangram/info?client=MENO&pswd=heslo").openConnection();
		// The assertions below expect the server to take the client IP from X-Forwarded-For.
		proxied.setRequestProperty("X-Forwarded-For", "127.0.0.2");
		// Opening the input stream sends the request; the body is not needed.
		proxied.getInputStream().close();
		waitFor(() -> consoleLog().contains("Klient MENO zmenil IP adresu z 127.0.0.1 na 127.0.0.2"));
		waitFor(() -> consoleLog().contains("Klient MENO zmenil názov z Pôvodný názov na Nový názov"));
	}
}

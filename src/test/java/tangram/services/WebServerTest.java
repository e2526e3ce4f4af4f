/*
 * Checks the HTTP side of the instance started by ServicesTestBase. It covers static files from
 * the web folder and from the documents folders under filesDir, a conditional GET of the favicon,
 * and the 404 response with its console warning. It also sends an HTTPS request that must appear
 * in a requests_ log file, and restarts the service with the keystore moved away.
 */
package tangram.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class WebServerTest extends ServicesTestBase {

	@Test
	public void staticFolders() throws Exception {
		byte[] favicon = Files.readAllBytes(Paths.get("web/resources/img/favicon.ico"));
		HttpURLConnection c = open("/res/img/favicon.ico");
		assertArrayEquals(favicon, c.getInputStream().readAllBytes());
		// Each documents folder is served under its own lowercase URL prefix. The file's content
		// is the folder name, so the response shows which folder was served.
		for (String folder : new String[] { "ITEMS", "IMKARTY" }) {
			File file = new File(filesDir, "documents/" + folder + "/07/K1_VIEW_a.txt");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), folder.getBytes(StandardCharsets.UTF_8));
			assertEquals(folder, get("/" + (folder.equals("ITEMS") ? "items" : "imkarty") + "/07/K1_VIEW_a.txt"));
		}
	}

	@Test
	public void faviconAndNotFound() throws Exception {
		HttpURLConnection c = open("/favicon.ico");
		assertEquals(200, c.getResponseCode());
		long modified = c.getLastModified();
		// Compared in whole seconds because HTTP dates carry no milliseconds.
		assertEquals(new File("web/resources/img/favicon.ico").lastModified() / 1000, modified / 1000);
		c = open("/favicon.ico");
		// Sending back the received Last-Modified as If-Modified-Since must give 304.
		c.setIfModifiedSince(modified);
		assertEquals(304, c.getResponseCode());
		try {
			get("/nic.html");
			fail();
		} catch (HttpError e) {
			assertEquals(404, e.code);
			assertTrue(e.getMessage().endsWith("HTTP error 404"));
		}
		waitFor(() -> consoleLog().contains("!Varovanie: HTTP error 404, klient IP 127.0.0.1, požiadavka GET http://localhost:" + httpPort + "/nic.html"));
	}

	@Test
	public void httpsAndRequestLog() throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Accepts any certificate and host name, because the keystore holds a certificate for
		// CN=localhost that startProgram generated itself.
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + httpsPort + "/tangram/ping?https").openConnection();
		c.setSSLSocketFactory(ssl.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<success/>"));
		waitFor(() -> {
			// Polls because the log line may be written only after the response has arrived.
			for (File log : new File("log").listFiles((d, n) -> n.startsWith("requests_"))) {
				if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("\"GET /tangram/ping?https HTTP/1.1\" 200")) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void startFailsWithoutKeystore() throws Exception {
		File keystore = new File("keystore");
		File moved = new File("keystore.bak");
		// With the keystore renamed, the start attempt must log the missing-file message; finally
		// restores the file even when that message never appears.
		assertTrue(keystore.renameTo(moved));
		try {
			App.startService();
			waitFor(() -> consoleLog().contains("Neexistuje súbor HTTPS certifikátu " + keystore.getAbsolutePath()));
		} finally {
			assertTrue(moved.renameTo(keystore));
		}
		// Starting again with the keystore back must bring the service up for the tests that
		// follow.
		App.startService();
		waitForService();
	}

	private static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
	}
}

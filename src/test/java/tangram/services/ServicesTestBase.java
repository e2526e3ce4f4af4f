package tangram.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.BeforeClass;

/** Spustí databázu (H2 za Oracle náhradou) a program cez App.main raz pre celé testovacie JVM */
public abstract class ServicesTestBase {

	protected static int dbPort;
	protected static int httpPort;
	protected static File filesDir;
	private static boolean started;

	@BeforeClass
	public static synchronized void startProgram() throws Exception {
		if (started) {
			return;
		}
		Path work = Paths.get("").toAbsolutePath();
		Path root = work.getParent().getParent();
		for (String dir : new String[] { "web", "custom" }) {
			Path link = work.resolve(dir);
			if (!Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS) && Files.exists(root.resolve(dir))) {
				Files.createSymbolicLink(link, root.resolve(dir));
			}
		}
		filesDir = Files.createTempDirectory(work, "files").toFile();
		Path db = Files.createTempDirectory(work, "db");
		dbPort = freePort();
		Server.createTcpServer("-tcp", "-tcpPort", Integer.toString(dbPort), "-ifNotExists", "-baseDir", db.toString()).start();
		try (Connection c = DriverManager.getConnection(
				"jdbc:h2:tcp://localhost:" + dbPort + "/XE;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", "EKO", "eko")) {
			RunScript.execute(c, Files.newBufferedReader(root.resolve("sql/eko.sql"), StandardCharsets.UTF_8));
			File[] seeds = root.resolve("src/test/resources").toFile().listFiles((d, n) -> n.endsWith(".sql"));
			Arrays.sort(seeds);
			for (File seed : seeds) {
				RunScript.execute(c, Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8));
			}
		}
		httpPort = freePort();
		ConfigStore store = new ConfigStore();
		store.setInt("http_port", httpPort);
		store.setInt("port", dbPort);
		store.setString("files_path", filesDir.getAbsolutePath());
		store.save(new File("config.xml"), "test");

		App.main(new String[0]);
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				if (get("/tangram/ping").contains("success")) {
					App.getConnectionPool().getConnection().closeConnectionSafe();
					break;
				}
			} catch (Throwable e) {
				if (System.currentTimeMillis() > end) {
					throw new Exception("Program sa nespustil", e);
				}
			}
			Thread.sleep(200);
		}
		started = true;
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** GET, vráti telo odpovede; pri chybe výnimku s kódom a textom */
	protected static String get(String path) throws Exception {
		return request("GET", path, null);
	}

	protected static String post(String path, byte[] body) throws Exception {
		return request("POST", path, body);
	}

	protected static String request(String method, String path, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body);
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		String text = out.toString(StandardCharsets.UTF_8);
		if (code >= 400) {
			throw new HttpError(code, text);
		}
		return text;
	}

	public static final class HttpError extends Exception {
		public final int code;

		HttpError(int code, String text) {
			super("HTTP " + code + ": " + text);
			this.code = code;
		}
	}
}

/*
 * Shared JUnit base whose startProgram prepares, once per JVM, a file-based H2 database filled
 * from the project SQL scripts, a fresh keystore and a config.xml on free ports. It then starts
 * App before the database TCP server, so the program's wait-for-database path runs, and waits
 * until the service answers. The remaining static helpers poll conditions, read and click Swing
 * components on the event thread, send HTTP requests to the service and read the database over
 * JDBC. All state is static and shared by every subclass.
 */
package tangram.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.BeforeClass;

/** Spustí databázu (H2 za Oracle náhradou) a program cez App.main raz pre celé testovacie JVM */
public abstract class ServicesTestBase {

	/**
	 * Filled by freePort during startup and written into config.xml; the values stay fixed for the
	 * rest of the JVM.
	 */
	protected static int dbPort;
	protected static int httpPort;
	protected static int httpsPort;
	/**
	 * Keystore and key password; config.xml receives it only in the form returned by
	 * Crypt.encrypt.
	 */
	protected static final String HTTPS_PSWD = "tajne123";
	/**
	 * Temporary folder configured as files_path; tests create files under it and fetch them over
	 * HTTP.
	 */
	protected static File filesDir;
	private static boolean started;

	/**
	 * Runs before every subclass; synchronized together with the started flag lets only the first
	 * successful call do the work.
	 */
	@BeforeClass
	public static synchronized void startProgram() throws Exception {
		if (started) {
			return;
		}
		// The project root is taken as two levels above the working directory. Its web and custom
		// folders are linked into the working directory unless an entry of that name already
		// exists; NOFOLLOW_LINKS counts even a broken link as existing.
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
		// Oracle compatibility mode with nulls ordered high, as Oracle does. The database file is
		// created at db/XE so the TCP server started later with baseDir db serves the same data
		// under the name XE.
		try (Connection c = DriverManager.getConnection(
				"jdbc:h2:" + db + "/XE;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", "EKO", "eko")) {
			RunScript.execute(c, Files.newBufferedReader(root.resolve("sql/eko.sql"), StandardCharsets.UTF_8));
			// Seed scripts run after the schema script in file-name order; listFiles returns no
			// defined order, hence the sort.
			File[] seeds = root.resolve("src/test/resources").toFile().listFiles((d, n) -> n.endsWith(".sql"));
			Arrays.sort(seeds);
			for (File seed : seeds) {
				RunScript.execute(c, Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8));
			}
		}
		// The old keystore is removed because keytool -genkeypair would otherwise find the tangram
		// alias already present.
		Files.deleteIfExists(Paths.get("keystore"));
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", "keystore", "-storetype", "JKS", "-storepass", HTTPS_PSWD, "-keypass", HTTPS_PSWD,
				"-alias", "tangram", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		// The keystore must exist before App starts its HTTPS listener.
		keytool.waitFor();
		dbPort = freePort();
		httpPort = freePort();
		httpsPort = freePort();
		ConfigStore store = new ConfigStore();
		store.setInt("http_port", httpPort);
		store.setBoolean("https_enabled", true);
		store.setInt("https_port", httpsPort);
		store.setString("https_password", new Crypt().encrypt(HTTPS_PSWD));
		store.setBoolean("log_enabled", true);
		store.setInt("port", dbPort);
		store.setString("files_path", filesDir.getAbsolutePath());
		store.save(new File("config.xml"), "test");

		// program sa spustí skôr ako databáza, čaká na ňu
		App.main(new String[0]);
		waitFor(() -> consoleLog().contains("Čakanie na pripojenie Oracle"));
		// The TCP server on dbPort is started only after the console logs the waiting message, so
		// the service has to connect later by retrying.
		Server.createTcpServer("-tcp", "-tcpPort", Integer.toString(dbPort), "-baseDir", db.toString()).start();
		waitForService();
		started = true;
	}

	/** Čaká, kým služba odpovedá a databázové pripojenie je otvorené */
	protected static void waitForService() throws Exception {
		// Each try pings the service and borrows and returns one pooled connection; any exception
		// makes waitFor retry until its deadline.
		waitFor(() -> {
			get("/tangram/ping");
			App.getConnectionPool().getConnection().closeConnectionSafe();
			return true;
		});
	}

	/**
	 * A boolean probe that may throw, so checks can fail while the program is not yet ready.
	 */
	protected interface Condition {
		boolean test() throws Exception;
	}

	/**
	 * Polls every 200 ms for up to 60 seconds. An exception counts as not ready yet; after the
	 * deadline the last exception is rethrown, or an AssertionError is thrown if the probe only
	 * returned false.
	 */
	protected static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				if (condition.test()) {
					return;
				}
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Podmienka nebola splnená");
			}
			Thread.sleep(200);
		}
	}

	/** Text logu v okne programu */
	protected static String consoleLog() throws Exception {
		// The text is read on the Swing event thread through invokeAndWait, and the one-element
		// array carries it out of the lambda.
		JTextArea area = find(JTextArea.class, console());
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] = area.getText());
		return text[0];
	}

	/** Klikne na tlačidlo okna, modálne dialógy potom neblokujú test */
	protected static void click(Container window, String button) throws Exception {
		AbstractButton b = find(AbstractButton.class, window, button);
		// A disabled button ignores doClick, so the click waits until the button becomes enabled.
		waitFor(b::isEnabled);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Čaká na zobrazený dialóg s daným titulkom */
	protected static JDialog dialog(String title) throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			// Window.getWindows also returns hidden dialogs, hence the isShowing check.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					found[0] = (JDialog) w;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Returns the first Console among the application's frames and fails the test if none is open.
	 */
	protected static Console console() {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof Console) {
				return (Console) frame;
			}
		}
		throw new AssertionError("Okno programu nie je otvorené");
	}

	/** Prvý komponent danej triedy (a textu tlačidla alebo mena poľa, ak je zadaný) v okne */
	protected static <T extends Component> T find(Class<T> type, Container parent, String... text) {
		// Depth-first search in child order. Buttons match on their text and other components on
		// getName, and only the first text argument is used. Returns null when nothing matches.
		for (Component c : parent.getComponents()) {
			String name = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c.getName();
			if (type.isInstance(c) && (text.length == 0 || text[0].equals(name))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find(type, (Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Binding port 0 lets the OS choose a free port; the socket is closed at once so the service
	 * can bind that port later.
	 */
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

	protected static String post(String path, String xml) throws Exception {
		return post(path, xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Status codes below 400 read the normal stream, others the error stream, which may be null.
	 * Bodies are sent and read as UTF-8, and any status of 400 or more becomes an HttpError with
	 * message "HTTP code: body".
	 */
	protected static String request(String method, String path, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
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

	/** Text chyby HTTP 500, ktorou požiadavka skončila */
	protected static String error(Callable<?> call) throws Exception {
		try {
			// fail throws AssertionError, which the HttpError handler does not catch, so a call
			// that succeeds fails the test and the return after the try is never reached.
			fail("Bez chyby: " + call.call());
		} catch (HttpError e) {
			assertEquals(e.getMessage(), 500, e.code);
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Passes only when the request ends in HTTP 500 and its message contains expected.
	 */
	protected static void assertError(String expected, Callable<?> call) throws Exception {
		String message = error(call);
		assertTrue(message, message.contains(expected));
	}

	/** Obsah n-tého (bez n prvého) elementu tag, null ak nie je */
	protected static String value(String xml, String tag, int... n) {
		// DOTALL lets the lazy group span line breaks. n counts from 1 and defaults to 1:
		// value(xml, "time") returns the first time element's body, value(xml, "row", 2) the
		// second.
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		for (int k = n.length > 0 ? n[0] : 1; k > 0; k--) {
			if (!m.find()) {
				return null;
			}
		}
		return m.group(1);
	}

	/** Riadky dotazu cez JDBC: stĺpce oddelené '|', riadky ';', čísla bez koncových núl */
	protected static String query(String sql, Object... args) throws Exception {
		// Opens its own TCP connection to the EKO schema on each call, so it sees only what the
		// service has committed. For example, rows (1, 2.50) and (2, null) give 1|2.5;2|null, and
		// toPlainString keeps 100 from turning into 1E+2.
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + dbPort + "/XE;MODE=Oracle;SCHEMA=EKO", "EKO", "eko");
				PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			ResultSet rs = st.executeQuery();
			StringBuilder b = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object value = rs.getObject(i);
					b.append(i > 1 ? "|" : b.length() > 0 ? ";" : "")
							.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : rs.getString(i));
				}
			}
			return b.toString();
		}
	}

	/**
	 * Keeps the status code apart from the message, so tests can assert on it.
	 */
	public static final class HttpError extends Exception {
		public final int code;

		HttpError(int code, String text) {
			super("HTTP " + code + ": " + text);
			this.code = code;
		}
	}
}

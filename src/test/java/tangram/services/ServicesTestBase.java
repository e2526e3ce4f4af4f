package tangram.services;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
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

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.BeforeClass;

/** Spustí databázu (H2 za Oracle náhradou) a program cez App.main raz pre celé testovacie JVM */
public abstract class ServicesTestBase {

	protected static int dbPort;
	protected static int httpPort;
	protected static int httpsPort;
	protected static final String HTTPS_PSWD = "tajne123";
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
		try (Connection c = DriverManager.getConnection(
				"jdbc:h2:" + db + "/XE;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", "EKO", "eko")) {
			RunScript.execute(c, Files.newBufferedReader(root.resolve("sql/eko.sql"), StandardCharsets.UTF_8));
			File[] seeds = root.resolve("src/test/resources").toFile().listFiles((d, n) -> n.endsWith(".sql"));
			Arrays.sort(seeds);
			for (File seed : seeds) {
				RunScript.execute(c, Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8));
			}
		}
		Files.deleteIfExists(Paths.get("keystore"));
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", "keystore", "-storetype", "JKS", "-storepass", HTTPS_PSWD, "-keypass", HTTPS_PSWD,
				"-alias", "tangram", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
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
		Server.createTcpServer("-tcp", "-tcpPort", Integer.toString(dbPort), "-baseDir", db.toString()).start();
		waitForService();
		started = true;
	}

	/** Čaká, kým služba odpovedá a databázové pripojenie je otvorené */
	protected static void waitForService() throws Exception {
		waitFor(() -> {
			get("/tangram/ping");
			App.getConnectionPool().getConnection().closeConnectionSafe();
			return true;
		});
	}

	protected interface Condition {
		boolean test() throws Exception;
	}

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
		JTextArea area = find(JTextArea.class, console());
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] = area.getText());
		return text[0];
	}

	/** Klikne na tlačidlo okna, modálne dialógy potom neblokujú test */
	protected static void click(Container window, String button) throws Exception {
		AbstractButton b = find(AbstractButton.class, window, button);
		waitFor(b::isEnabled);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Čaká na zobrazený dialóg s daným titulkom */
	protected static JDialog dialog(String title) throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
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

/*
 * Holds the single shared configuration, web server, connection pool, client access and log file
 * instances, and runs the console program's lifecycle. main opens the log, then either runs the
 * configuration dialog (argument CONFIG) or shows the console. Once the console is shown,
 * consoleShowed starts the service on a background thread. The log methods write each entry both
 * to the log file and to the console's log area. The console field is assigned in main, and
 * startService, stopService and every logging method use it, so main must run first.
 */
package tangram.services;

public final class App {
	private static final Config config = new Config();

	private static final ConfigPpg configPpg = new ConfigPpg();

	private static final WebServer webServer = new WebServer();

	private static final ConnectionPool connectionPool = new ConnectionPool();

	private static final Access access = new Access();

	private static final LogFile logFile = new LogFile();

	/**
	 * Not final, because it is created in main after Swing is initialized.
	 */
	private static Console console;

	public static Config getConfig() {
		return config;
	}

	public static ConfigPpg getConfigPpg() {
		return configPpg;
	}

	public static ConnectionPool getConnectionPool() {
		return connectionPool;
	}

	public static Access getAccess() {
		return access;
	}

	public static void showAbout() {
		try {
			StringBuilder h = new StringBuilder();
			h.append("APPLICATION\n");
			h.append(AppInfo.APPLICATION_FULL);
			h.append("\n\n");
			h.append(getSysInfo());
			Swing.msgText("O programe", h.toString());
		} catch (Throwable e) {
			logError(e);
		}
	}

	public static String getSysInfo() throws Exception {
		StringBuilder h = new StringBuilder();
		h.append("JAVA");
		h.append("\nVersion: ").append(System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
		h.append("\nPath: ").append(System.getProperty("java.home"));
		h.append("\n");
		h.append(getMemoryInfo());
		h.append("\n\n");
		h.append(webServer.getInfo());
		h.append("\n\n");
		h.append(connectionPool.getInfo());
		return h.toString();
	}

	/** Volna pamata */
	private static String getMemoryInfo() {
		// Used memory is the heap in use; free counts headroom up to maxMemory. Example: max 1024
		// MB and used 256 MB give free 768 MB and p = 75, shown as "75%".
		long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long max = Runtime.getRuntime().maxMemory();
		long free = max - used;
		float p = ((float) free / (float) max) * 100;
		String freeMemoryInPercent = "---";
		// Any percentage outside the range 0 to 99.99, such as exactly 100 when used is 0, is
		// shown as "---".
		if (p >= 0 && p < 100) {
			freeMemoryInPercent = (int) p + "%";
		}
		return "Free memory: " + freeMemoryInPercent + " , " + (free / 1024) + " kB of " + (max / 1024) + " kB";
	}

	/** Pusti vlakno na pozadi */
	public static void startThread(Runnable r) {
		try {
			Thread t = new Thread(r);
			t.start();
		} catch (Throwable e) {
			logError(e);
		}
	}

	/**
	 * Spusti sluzbu - web server a connection pool
	 */
	public static synchronized void startService() {
		// Runs off the caller's thread. Any error is logged, and the wait indicator is switched
		// off in finally even when a step fails.
		Runnable r = () -> {
			try {
				console.setWaitOn();
				logInfo("Spustenie služby");
				config.load();
				configPpg.load();
				logInfoWithoutTime(config.getInfo());
				// The ConfigPpg details are logged only when its configuration exists.
				if (configPpg.exists) {
					logInfoWithoutTime(configPpg.getInfo());
				}
				// The web server starts before the connection pool opens; stopService stops them
				// in the reverse order.
				webServer.start();
				connectionPool.open();
			} catch (Throwable e) {
				logError(e);
			} finally {
				console.setWaitOff();
			}
		};
		startThread(r);
	}

	/** Zastavi sluzbu */
	public static synchronized void stopService() {
		Runnable r = () -> {
			try {
				console.setWaitOn();
				logInfo("Zastavenie služby");
				webServer.stop();
				connectionPool.close();
			} catch (Throwable e) {
				logError(e);
			} finally {
				console.setWaitOff();
			}
		};
		startThread(r);
	}

	/** Server stav sa zmenil */
	public static void serverStatusChanged() {
		String status = webServer.getStatus();
		logInfo("Server status: " + status);
		console.changeStatus(status);
	}

	/**
	 * These methods are synchronized, so entries from the service thread and the UI thread do not
	 * interleave between the file and the console.
	 */
	public static synchronized void logInfoWithoutTime(String text) {
		logFile.write(text);
		console.addToLogArea(text);
	}

	/**
	 * The wait dot goes only to the console, never to the log file.
	 */
	public static void logWaitDot() {
		console.addToLogWaitDot();
	}

	public static synchronized void logInfo(String text) {
		String tt = Utils.timeText(text);
		logFile.write(tt);
		console.addToLogArea(tt);
	}

	/**
	 * Prints the exception with Utils.exceptionLog, then writes a timestamped "!Chyba" block
	 * padded with blank lines.
	 */
	public static synchronized void logError(Throwable e) {
		Utils.exceptionLog(e);
		String text = Utils.exceptionInfo(e);
		String tt = "\n" + Utils.timeText("!Chyba:\n" + text) + "\n";
		logFile.write(tt);
		console.addToLogArea(tt);
	}

	public static synchronized void logWarning(String text) {
		String tt = Utils.timeText("!Varovanie: " + text);
		logFile.write(tt);
		console.addToLogArea(tt);
	}

	public static void exitWithAsk() {
		if (Swing.msgAsk("Naozaj si želáte ukončiť tento program?")) {
			exit();
		}
	}

	public static synchronized void exit() {
		logInfo("Koniec");
		// needStop decides whether stopService is called before the final log line is written, the
		// log is closed and the program ends.
		if (webServer.needStop()) {
			stopService();
		}
		logFile.write(Utils.timeText("Ukončenie programu " + AppInfo.APPLICATION_FULL));
		logFile.close();
		System.exit(0);
	}

	public static void consoleShowed() {
		startService();
	}

	public static void main(String[] args) {
		try {
			logFile.open("services");
			Swing.initialize();
			console = new Console();
			// Exactly one argument equal to "CONFIG" in any case loads the configuration and opens
			// ConfigDlg modally instead of showing the console.
			if (args.length == 1 && "CONFIG".equalsIgnoreCase(args[0])) {
				logFile.write(Utils.timeText("Spustenie konfigurácie " + AppInfo.APPLICATION_FULL));
				config.load();
				ConfigDlg.runModal(null);
			} else {
				logFile.write(Utils.timeText("Spustenie programu " + AppInfo.APPLICATION_FULL));
				Swing.windowCenter(console);
				console.setVisible(true);
			}
		} catch (Throwable e) {
			// Any startup failure is shown in an error dialog and ends the process with status 1.
			Swing.msgError(e);
			System.exit(1);
		}
	}
}

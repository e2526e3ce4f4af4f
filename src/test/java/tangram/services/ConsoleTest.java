/*
 * Drives the program's Swing console window of the instance started once by ServicesTestBase: it
 * reads the log area, clicks buttons by their text and waits for dialogs by title. The tests cover
 * the startup log, stopping and restarting the HTTP service, the about box, the exit confirmation,
 * and the configuration dialog's port validation and saving.
 */
package tangram.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

public class ConsoleTest extends ServicesTestBase {

	@Test
	public void startWaitsForDatabaseAndLogs() throws Exception {
		waitFor(() -> consoleLog().contains("Verzia schémy EKO: 25.01"));
		String log = consoleLog();
		assertTrue(log, log.contains("Port HTTP: " + httpPort));
		assertTrue(log, log.contains("Server status: STARTED"));
		assertTrue(log, log.contains("Databáza: H2 Database Engine"));
	}

	@Test
	public void stopAndStartService() throws Exception {
		Console console = console();
		click(console, "Zastaviť službu");
		JLabel status = find(JLabel.class, console);
		waitFor(() -> status.getText().endsWith("STOPPED"));
		// While the service is stopped nothing listens on the HTTP port, so the request must fail
		// with a refused connection rather than an HTTP error.
		try {
			get("/tangram/ping");
			fail();
		} catch (ConnectException expected) {
		}
		click(console, "Spustiť službu");
		waitForService();
		assertTrue(status.getText().endsWith("STARTED"));
	}

	@Test
	public void aboutShowsSysInfo() throws Exception {
		click(console(), "O programe");
		JDialog dlg = dialog("O programe");
		String text = find(JOptionPane.class, dlg.getContentPane()).getMessage().toString();
		click(dlg, "OK");
		assertTrue(text, text.contains("Tangram Services 25.01"));
		assertTrue(text, text.contains("JAVA\nVersion: "));
		assertTrue(text, text.contains("Status: STARTED"));
		assertTrue(text, text.contains("Total requests: "));
		assertTrue(text, text.contains("CONNECTION POOL") && text.contains("\nActive connections: ") && text.contains("\nAvailable connections: "));
	}

	@Test
	public void exitAsksAndNoKeepsProgram() throws Exception {
		click(console(), "Koniec");
		JDialog dlg = dialog("Tangram Services");
		assertEquals("Naozaj si želáte ukončiť tento program?", find(JOptionPane.class, dlg.getContentPane()).getMessage());
		// Answering No must leave the service running, which the ping afterwards proves.
		click(dlg, "Nie");
		waitFor(() -> !dlg.isShowing());
		assertTrue(get("/tangram/ping").contains("success"));
	}

	@Test
	public void configurationRefusesWrongPortAndSavesForNextStart() throws Exception {
		click(console(), "Konfigurácia");
		JDialog dlg = dialog("Konfigurácia " + AppInfo.APPLICATION_FULL);
		JTextField port = find(JTextField.class, dlg.getContentPane(), "Port HTTP");
		// 70000 is above the highest port 65535, so OK must show the range message and leave the
		// configuration dialog open.
		port.setText("70000");
		click(dlg, "OK");
		JDialog msg = dialog("Nesprávna hodnota");
		assertEquals("Port HTTP je mimo rozsah <1,65535>.", find(JOptionPane.class, msg.getContentPane()).getMessage());
		click(msg, "OK");
		waitFor(() -> !msg.isShowing());
		assertTrue(dlg.isShowing());
		// OK uloží config.xml, bežiaca služba má staré hodnoty až do ďalšieho spustenia
		port.setText(Integer.toString(httpPort));
		find(JTextField.class, dlg.getContentPane(), "Oracle host").setText("dbhost");
		click(dlg, "OK");
		waitFor(() -> !dlg.isShowing());
		try {
			assertTrue(Files.readString(Paths.get("config.xml")).contains(">dbhost<"));
			assertEquals("localhost", App.getConfig().getHost());
		} finally {
			// Saves the in-memory configuration, which still holds localhost, so the dbhost edit
			// written by the dialog does not remain in config.xml for later starts in this JVM.
			App.getConfig().save();
		}
	}
}

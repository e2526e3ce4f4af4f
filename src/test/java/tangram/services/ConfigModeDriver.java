/*
 * Separate test program that starts App in CONFIG mode on the main thread while a daemon thread
 * drives the configuration dialog. The driver finds the dialog by title. With SAVE it fills each
 * text field by its label, ticks the HTTPS and log boxes and clicks OK. Any other argument prints
 * the fields and clicks Zrušiť. A failure prints the stack trace and exits with status 2.
 */
package tangram.services;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Spustí App CONFIG a ovláda jeho dialóg: SAVE zadá hodnoty a uloží, PRINT vypíše hodnoty polí a zruší */
public final class ConfigModeDriver {

	/**
	 * Labels must equal the addRow texts in ConfigDlg exactly, because fields are found by their
	 * label.
	 */
	private static final String[][] VALUES = { { "Port HTTP", "8181" }, { "Port HTTPS", "8553" },
			{ "Heslo HTTPS certifikátu", "tajne-ssl" }, { "Adresár súborov", "subory" }, { "Pomalý download (0-10)", "3" },
			{ "Oracle host", "dbserver" }, { "Oracle port", "1600" }, { "Oracle service", "ORCL" }, { "Schéma EOS", "EOS1" },
			{ "Schéma FOOD", "FOOD1" }, { "Užívateľ", "TNG" }, { "Heslo", "tajne-db" } };

	public static void main(String[] args) throws Exception {
		Thread driver = new Thread(() -> {
			try {
				JDialog dlg = ServicesTestBase.dialog("Konfigurácia " + AppInfo.APPLICATION_FULL);
				// Field reads and writes run on the event thread, and invokeAndWait ensures they
				// finish before the click.
				SwingUtilities.invokeAndWait(() -> {
					if (args[0].equals("SAVE")) {
						for (String[] v : VALUES) {
							ServicesTestBase.find(JTextField.class, dlg.getContentPane(), v[0]).setText(v[1]);
						}
						ServicesTestBase.find(JCheckBox.class, dlg.getContentPane(), "Povolený HTTPS").setSelected(true);
						ServicesTestBase.find(JCheckBox.class, dlg.getContentPane(), "Podrobný log").setSelected(true);
					} else {
						// Component 0 of the content pane is the form panel, so fields print in
						// grid order, row by row.
						for (Component c : ((java.awt.Container) dlg.getContentPane().getComponent(0)).getComponents()) {
							if (c instanceof JTextField) {
								System.out.println(c.getName() + "=" + ((JTextField) c).getText());
							} else if (c instanceof JCheckBox) {
								System.out.println(((JCheckBox) c).getText() + "=" + ((JCheckBox) c).isSelected());
							}
						}
					}
				});
				ServicesTestBase.click(dlg, args[0].equals("SAVE") ? "OK" : "Zrušiť");
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(2);
			}
		});
		// As a daemon, the driver thread does not keep the JVM running once App is done.
		driver.setDaemon(true);
		driver.start();
		App.main(new String[] { "CONFIG" });
	}
}

/*
 * Modal form that edits the program configuration. The constructor lays out one grid row per
 * setting through addRow, fills the fields from App.getConfig() through loadValues, then packs and
 * centres the window. OK runs save. It checks the fields in form order and stops at the first
 * ExceptionNovalid. It then builds a new Config from every field, saves it and closes the dialog.
 * Cancel and the window's close box only dispose, so nothing is stored.
 */
package tangram.services;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Dialóg konfigurácie programu - config.xml */
public final class ConfigDlg extends JDialog {

	/**
	 * Numbers passed to the field constructors are widths in columns, which set each field's
	 * preferred size for pack().
	 */
	private final JTextField httpPort = new JTextField(6);
	private final JCheckBox httpEnabled = new JCheckBox("Povolený HTTP");
	private final JTextField httpsPort = new JTextField(6);
	private final JCheckBox httpsEnabled = new JCheckBox("Povolený HTTPS");
	private final JPasswordField httpsPswd = new JPasswordField(20);
	private final JTextField filesPath = new JTextField(30);
	private final JTextField slowDownload = new JTextField(3);
	private final JCheckBox logEnabled = new JCheckBox("Podrobný log");
	private final JTextField host = new JTextField(30);
	private final JTextField port = new JTextField(6);
	private final JTextField service = new JTextField(20);
	private final JTextField schemaEos = new JTextField(20);
	private final JTextField schemaFood = new JTextField(20);
	private final JTextField user = new JTextField(20);
	private final JPasswordField userPswd = new JPasswordField(20);

	/**
	 * Three-column grid that holds a label, a field and an optional extra component; row is the
	 * next free grid row.
	 */
	private final JPanel form = new JPanel(new GridBagLayout());
	private int row;

	/** Zobrazí dialóg */
	public static void runModal(Window owner) {
		// The dialog is application-modal, so setVisible blocks here until it is disposed by OK,
		// Cancel or closing.
		new ConfigDlg(owner).setVisible(true);
	}

	private ConfigDlg(Window owner) {
		super(owner, "Konfigurácia " + AppInfo.APPLICATION_FULL, ModalityType.APPLICATION_MODAL);
		// Closing the window disposes it without saving, the same as Cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Directory chooser button, placed in the third column of the files row.
		JButton filesSelect = new JButton("...");
		filesSelect.addActionListener(e -> selectFilesPath());
		addRow("Port HTTP", httpPort, httpEnabled);
		addRow("Port HTTPS", httpsPort, httpsEnabled);
		addRow("Heslo HTTPS certifikátu", httpsPswd, null);
		addRow("Adresár súborov", filesPath, filesSelect);
		// The log checkbox sits beside the slow-download field only for layout; the two values are
		// stored separately.
		addRow("Pomalý download (0-10)", slowDownload, logEnabled);
		addRow("Oracle host", host, null);
		addRow("Oracle port", port, null);
		addRow("Oracle service", service, null);
		addRow("Schéma EOS", schemaEos, null);
		addRow("Schéma FOOD", schemaFood, null);
		addRow("Užívateľ", user, null);
		addRow("Heslo", userPswd, null);

		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Zrušiť");
		ok.addActionListener(e -> save());
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		// Enter in any field triggers OK and so save().
		getRootPane().setDefaultButton(ok);

		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Runs after every row exists so each field can be filled, and before pack() so the window
		// is sized with the loaded text.
		loadValues();
		pack();
		Swing.windowCenter(this);
	}

	/**
	 * GridBagLayout copies the constraints on each add, so one object serves all cells; gridx
	 * stays RELATIVE, so label, field and extra fall into columns 0, 1 and 2.
	 */
	private void addRow(String label, JTextField field, JComponent extra) {
		JLabel l = new JLabel(label);
		Swing.setLabel(field, l);
		GridBagConstraints c = new GridBagConstraints();
		// Rows stack in call order: the first call gets row 0 and the twelfth gets row 11.
		c.gridy = row++;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		form.add(l, c);
		form.add(field, c);
		// A null extra leaves the third cell of the row empty.
		if (extra != null) {
			form.add(extra, c);
		}
	}

	private void loadValues() {
		Config config = App.getConfig();
		httpPort.setText(Integer.toString(config.getHttpPort()));
		httpEnabled.setSelected(config.getHttpEnabled());
		httpsPort.setText(Integer.toString(config.getHttpsPort()));
		httpsEnabled.setSelected(config.getHttpsEnabled());
		// Passwords are shown decrypted inside password fields, which mask them.
		httpsPswd.setText(config.getHttpsPswdDecrypted());
		filesPath.setText(config.getFilesPath());
		slowDownload.setText(Integer.toString(config.getSlowDownload()));
		logEnabled.setSelected(config.getLogEnabled());
		host.setText(config.getHost());
		port.setText(Integer.toString(config.getPort()));
		service.setText(config.getService());
		schemaEos.setText(config.getSchemaEos());
		schemaFood.setText(config.getSchemaFood());
		user.setText(config.getUser());
		userPswd.setText(config.getUserPswdDecrypted());
	}

	private void selectFilesPath() {
		String path = Swing.selectDirectory(this, filesPath.getText(), "Adresár súborov");
		// A null result leaves the current path unchanged.
		if (path != null) {
			filesPath.setText(path);
		}
	}

	private void save() {
		// Only these fields are checked: ports must be 1 to 65535 and slow download 0 to 10.
		// Schema FOOD and both passwords are not checked. Slow download passes false where the
		// ports pass true.
		try {
			Swing.validateInt(httpPort, true, 1, 65535);
			Swing.validateInt(httpsPort, true, 1, 65535);
			Swing.validateNotNull(filesPath);
			Swing.validateInt(slowDownload, false, 0, 10);
			Swing.validateNotNull(host);
			Swing.validateInt(port, true, 1, 65535);
			Swing.validateNotNull(service);
			Swing.validateNotNull(schemaEos);
			Swing.validateNotNull(user);
		} catch (ExceptionNovalid e) {
			Swing.msgNovalid(e);
			// Returning leaves the dialog open so the value can be corrected.
			return;
		}
		try {
			// A fresh Config is filled from the form and saved; the object returned by
			// App.getConfig() is not changed here.
			Config config = new Config();
			config.setHttpPort(Integer.parseInt(httpPort.getText().trim()));
			config.setHttpEnabled(httpEnabled.isSelected());
			config.setHttpsPort(Integer.parseInt(httpsPort.getText().trim()));
			config.setHttpsEnabled(httpsEnabled.isSelected());
			// Passwords are taken from the char array as they are, without the trim used for the
			// text fields.
			config.setHttpsPswdDecrypted(new String(httpsPswd.getPassword()));
			config.setFilesPath(filesPath.getText().trim());
			// Slow download goes through Utils.intFromStr with 0 as its fallback argument, unlike
			// the ports, which use parseInt.
			config.setSlowDownload(Utils.intFromStr(slowDownload.getText().trim(), 0));
			config.setLogEnabled(logEnabled.isSelected());
			config.setHost(host.getText().trim());
			config.setPort(Integer.parseInt(port.getText().trim()));
			config.setService(service.getText().trim());
			config.setSchemaEos(schemaEos.getText().trim());
			config.setSchemaFood(schemaFood.getText().trim());
			config.setUser(user.getText().trim());
			config.setUserPswdDecrypted(new String(userPswd.getPassword()));
			// The dialog closes only after a successful save. Any Throwable from parsing or saving
			// is shown, and the form stays open.
			config.save();
			dispose();
		} catch (Throwable e) {
			Swing.msgError(e);
		}
	}
}

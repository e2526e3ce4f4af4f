/*
 * Keeps key-value pairs in java.util.Properties, stored in the Properties XML format. Typed
 * getters parse the stored strings with a caller default, and setters store strings. load adds to
 * the entries already held rather than replacing them.
 */
package tangram.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Konfiguračný súbor - dvojice kľúč a hodnota v XML */
public final class ConfigStore {

	private final Properties properties = new Properties();

	public void load(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			properties.loadFromXML(in);
		}
	}

	public void save(File file, String comment) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			// The XML is written in UTF-8 with the comment in its header.
			properties.storeToXML(out, comment, "UTF-8");
		}
	}

	public String getString(String key) {
		return properties.getProperty(key);
	}

	public int getInt(String key, int def) {
		return Utils.intFromStr(getString(key), def);
	}

	public boolean getBoolean(String key, boolean def) {
		String value = getString(key);
		// A missing or empty value gives def. Otherwise only "true" in any case gives true, so
		// "yes" gives false.
		return Utils.isEmpty(value) ? def : Boolean.parseBoolean(value.trim());
	}

	public void setString(String key, String value) {
		properties.setProperty(key, value);
	}

	public void setInt(String key, int value) {
		setString(key, Integer.toString(value));
	}

	public void setBoolean(String key, boolean value) {
		setString(key, Boolean.toString(value));
	}
}

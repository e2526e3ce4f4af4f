/*
 * Holds the optional PPG invoice-storno settings read from config_ppg.xml in the working directory
 * through ConfigStore. When the file is missing, load reads from an empty store, so every string
 * is null and the day limit is null. checkForStorno turns the loaded state into an error message,
 * or null when storno can run. getInfo formats the values for display. Both read fields set by
 * load, so load has to run first.
 */
package tangram.services;

import java.io.File;

/** Doplnková konfigurácia PPG - storno faktúr, súbor config_ppg.xml */
public final class ConfigPpg {

	public static final String FILE_NAME = "config_ppg.xml";

	/**
	 * Set by load(): false when config_ppg.xml is not a regular file.
	 */
	public boolean exists;

	public String stornoDfOrig; // druh faktúr, ktoré sa stornujú
	public Integer stornoMaxDays; // maximálny vek faktúry v dňoch
	public String stornoDlNew; // druh dokladu storno DL
	public String stornoDfNew; // druh storno faktúry

	public void load() throws Exception {
		File file = new File(FILE_NAME);
		exists = file.isFile();
		ConfigStore store = new ConfigStore();
		if (exists) {
			store.load(file);
		}
		stornoDfOrig = store.getString("storno_df_orig");
		// -1 marks a missing value. A result below zero becomes null (no age limit), while "30"
		// gives 30.
		int days = store.getInt("storno_max_days", -1);
		stornoMaxDays = days < 0 ? null : days;
		stornoDlNew = store.getString("storno_dl_new");
		stornoDfNew = store.getString("storno_df_new");
	}

	public String checkForStorno() {
		if (!exists) {
			return "Neexistuje konfigurácia PPG " + new File(FILE_NAME).getAbsolutePath();
		}
		// stornoMaxDays is optional and is not required here.
		if (Utils.isEmpty(stornoDfOrig) || Utils.isEmpty(stornoDlNew) || Utils.isEmpty(stornoDfNew)) {
			return "Konfigurácia PPG nemá nastavené storno_df_orig, storno_dl_new a storno_df_new";
		}
		return null;
	}

	public String getInfo() {
		StringBuilder h = new StringBuilder();
		h.append("PPG storno druh faktúr: ").append(stornoDfOrig);
		h.append("\nPPG storno max. dní: ").append(stornoMaxDays);
		h.append("\nPPG storno druh DL: ").append(stornoDlNew);
		h.append("\nPPG storno druh faktúry: ").append(stornoDfNew);
		return h.toString();
	}
}

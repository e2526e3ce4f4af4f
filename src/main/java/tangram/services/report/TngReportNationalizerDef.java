/*
 * Reads the comma-separated language codes of a design's tng.langs property, trimmed and without
 * empty entries, so "SK, ,cs" gives [SK, cs]; a missing property leaves the list empty.
 * getLangIndex finds a code case-insensitively, and getLangProperty builds the element property
 * name from the stored spelling, so CS gives index 1 and then tng.lang.cs.
 */
package tangram.services.report;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.design.JasperDesign;

// jazyky zostavy z vlastnosti tng.langs (napr. "SK,CS"), prvy je jazyk textov v navrhu
public class TngReportNationalizerDef {
	public static final String PROPERTY_LANGS = "tng.langs";
	public static final String PROPERTY_LANG_PREFIX = "tng.lang.";
	private final List<String> langs = new ArrayList<>();

	public TngReportNationalizerDef(JasperDesign jasperDesign) {
		String value = jasperDesign.getPropertiesMap().getProperty(PROPERTY_LANGS);
		if (value == null) {
			return;
		}
		for (String lang : value.split(",")) {
			lang = lang.trim();
			if (!lang.isEmpty()) {
				langs.add(lang);
			}
		}
	}

	public boolean hasLangs() {
		return !langs.isEmpty();
	}

	// 0 pre jazyk navrhu, -1 ak ho zostava nepozna
	public int getLangIndex(String lang) {
		lang = lang.trim();
		for (int i = 0; i < langs.size(); i++) {
			if (langs.get(i).equalsIgnoreCase(lang)) {
				return i;
			}
		}
		return -1;
	}

	public String getLangProperty(int langIndex) {
		return PROPERTY_LANG_PREFIX + langs.get(langIndex);
	}
}

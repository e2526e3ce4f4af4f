package tangram.services.report;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Jazyky, ktoré tlačová zostava deklaruje.
 * <p>
 * Vlastnosť zostavy {@code tng.langs} je zoznam kódov jazykov oddelených čiarkou, prvý je vlastný jazyk zostavy
 * (texty v návrhu sú v ňom), napr. {@code <property name="tng.langs" value="SK,CS"/>}. Zostava bez tejto vlastnosti
 * sa neprekladá.
 * <p>
 * Preklad prvku do jazyka XX je vo vlastnosti prvku {@code tng.lang.XX} (kód tak, ako je v zozname):
 * pri {@code staticText} je to text, pri {@code textField} výraz, napr.
 * <pre>
 * &lt;staticText&gt;&lt;reportElement x="0" y="0" width="200" height="20"&gt;
 *     &lt;property name="tng.lang.CS" value="Faktura"/&gt;&lt;/reportElement&gt;
 *     &lt;text&gt;&lt;![CDATA[Faktúra]]&gt;&lt;/text&gt;&lt;/staticText&gt;
 * &lt;textField&gt;&lt;reportElement x="0" y="20" width="200" height="20"&gt;
 *     &lt;property name="tng.lang.CS"&gt;&lt;![CDATA["Strana " + $V{PAGE_NUMBER}]]&gt;&lt;/property&gt;&lt;/reportElement&gt;
 *     &lt;textFieldExpression&gt;&lt;![CDATA["Strana " + $V{PAGE_NUMBER}]]&gt;&lt;/textFieldExpression&gt;&lt;/textField&gt;
 * </pre>
 * Prvok bez prekladu zostane vo vlastnom jazyku zostavy.
 */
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

	/**
	 * @return 0 pre vlastný jazyk zostavy, &gt;0 pre ďalší deklarovaný jazyk, &lt;0 ak ho zostava nepozná
	 */
	public int getLangIndex(String lang) {
		if (lang == null) {
			return -1;
		}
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

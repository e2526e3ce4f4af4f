/*
 * Puts one language's texts into a report design in place. For each static text and text field
 * visited, the element property tng.lang.<code> named by TngReportNationalizerDef, if set,
 * replaces the static text or becomes the text field's expression; elements without it keep their
 * text.
 */
package tangram.services.report;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.JRTextField;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

// vlozi do navrhu zostavy texty jazyka z vlastnosti tng.lang.XX prvkov
public class TngReportNationalizer {
	private final JasperDesign jasperDesign;
	private final TngReportNationalizerDef def;

	public TngReportNationalizer(JasperDesign jasperDesign, TngReportNationalizerDef def) {
		this.jasperDesign = jasperDesign;
		this.def = def;
	}

	public void nationalize(String lang) throws Exception {
		// A language missing from tng.langs gives index -1, which getLangProperty passes to
		// List.get, so this throws IndexOutOfBoundsException before any element changes.
		final String property = def.getLangProperty(def.getLangIndex(lang));
		JRElementsVisitor.visitReport(jasperDesign, new JRVisitorSupport() {
			@Override
			public void visitStaticText(JRStaticText staticText) {
				String text = getText(staticText, property);
				if (text != null) {
					staticText.setText(text);
				}
			}

			@Override
			public void visitTextField(JRTextField textField) {
				String text = getText(textField, property);
				if (text != null) {
					// The value is expression source, not plain text; a blank one becomes the
					// empty string literal so the field still gets a valid expression.
					if (text.trim().isEmpty()) {
						text = "\"\"";
					}
					((JRDesignTextField) textField).setExpression(new JRDesignExpression(text));
				}
			}
		});
	}

	private static String getText(JRElement element, String property) {
		if (!element.hasProperties()) {
			return null;
		}
		return element.getPropertiesMap().getProperty(property);
	}
}

/*
 * Rewrites a design in place: each template source, image or subreport expression that is one
 * plain string literal is replaced by the expression text that fileLocator.findFileUrlJavaCreate
 * returns for that name. Other expressions and lazy images are left alone. Visitor callbacks
 * cannot throw checked exceptions, so the first failure is kept in error, later visits are
 * skipped, and prepare rethrows it after the walk. If anything was replaced, java.net.URL is added
 * to the imports.
 */
package tangram.services.report;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRImage;
import net.sf.jasperreports.engine.JRReportTemplate;
import net.sf.jasperreports.engine.JRSubreport;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignReportTemplate;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

// subory, ktore zostava menuje retazcom (obrazok, .jasper, .jrtx), nahradi ich URL z TngReportFileLocator
public class TngReportPreparer {
	private final JasperDesign jasperDesign;
	private final TngReportFileLocator fileLocator;
	private boolean changed;
	private Exception error;

	private TngReportPreparer(JasperDesign jasperDesign, TngReportFileLocator fileLocator) {
		this.jasperDesign = jasperDesign;
		this.fileLocator = fileLocator;
	}

	public static void prepareReport(JasperDesign jasperDesign, TngReportFileLocator fileLocator) throws Exception {
		new TngReportPreparer(jasperDesign, fileLocator).prepare();
	}

	private void prepare() throws Exception {
		// Templates are handled outside the visitor, so an exception here propagates at once.
		for (JRReportTemplate template : jasperDesign.getTemplatesList()) {
			JRExpression expression = resolve(template.getSourceExpression());
			if (expression != null) {
				((JRDesignReportTemplate) template).setSourceExpression(expression);
			}
		}

		JRElementsVisitor.visitReport(jasperDesign, new JRVisitorSupport() {
			@Override
			public void visitImage(JRImage image) {
				if (error != null || image.isLazy()) {
					return;
				}
				try {
					JRExpression expression = resolve(image.getExpression());
					if (expression != null) {
						((JRDesignImage) image).setExpression(expression);
					}
				} catch (Exception e) {
					error = e;
				}
			}

			@Override
			public void visitSubreport(JRSubreport subreport) {
				if (error != null) {
					return;
				}
				try {
					JRExpression expression = resolve(subreport.getExpression());
					if (expression != null) {
						((JRDesignSubreport) subreport).setExpression(expression);
					}
				} catch (Exception e) {
					error = e;
				}
			}
		});
		if (error != null) {
			throw error;
		}

		if (changed) {
			jasperDesign.addImport("java.net.URL");
		}
	}

	// vrati novy vyraz s URL suboru, alebo null ak sa vyraz nemeni
	private JRExpression resolve(JRExpression expression) throws Exception {
		if (expression == null || expression.getText() == null) {
			return null;
		}
		String text = expression.getText().trim();
		if (!isStringLiteral(text)) {
			return null;
		}
		String fileName = TngReportBase.expresionToSingleString(new JRDesignExpression(text));
		if (fileName.isEmpty()) {
			return null;
		}

		changed = true;
		return new JRDesignExpression(fileLocator.findFileUrlJavaCreate(fileName));
	}

	// "nazov" bez dalsich uvodzoviek a escape znakov
	private static boolean isStringLiteral(String v) {
		// E.g. "logo.png" passes; "a" + "b" fails because a quote appears before the last
		// character, and a literal holding any backslash fails.
		return v.length() > 1 && v.charAt(0) == '"' && v.indexOf('"', 1) == v.length() - 1 && v.indexOf('\\') < 0;
	}
}

/*
 * Merges a customer report design into its main design, changing the main one in place. Imports
 * and properties are copied; styles, parameters, fields, variables and datasets are added only
 * under names main lacks. Keys of main's elements are collected first, then modifyBand merges each
 * band: a custom element with a known key takes that element's place, and others are appended.
 * attachToMain first points each custom element's style and groups at main's objects of the same
 * name, so styles must be merged before bands.
 */
package tangram.services.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRChild;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRElementGroup;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignElementGroup;
import net.sf.jasperreports.engine.design.JRDesignFrame;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;

import tangram.services.Nat;
import tangram.services.Utils;

// zakaznicka zostava s vlastnostou tng.mainReport sa polozi na hlavnu zostavu: prvky s rovnakym key nahradi, ostatne prida
public class TngReportModifier {
	public static final String PROPERTY_MAIN_REPORT = "tng.mainReport";

	public static String getMainReport(JasperDesign jasperDesign) {
		String mainReport = jasperDesign.getPropertiesMap().getProperty(PROPERTY_MAIN_REPORT);
		if (mainReport == null || mainReport.trim().isEmpty()) {
			return null;
		}
		return mainReport.trim();
	}

	public static void modifyReport(JasperDesign main, JasperDesign custom) throws Exception {
		if (custom.getImports() != null) {
			for (String imp : custom.getImports()) {
				main.addImport(imp);
			}
		}
		// Custom values overwrite main ones of the same name; only the tng.mainReport marker is
		// skipped, so the merged design does not carry the marker that getMainReport reads.
		for (String name : custom.getPropertiesMap().getPropertyNames()) {
			if (!PROPERTY_MAIN_REPORT.equals(name)) {
				main.getPropertiesMap().setProperty(name, custom.getPropertiesMap().getProperty(name));
			}
		}
		modifyStyles(main, custom);
		// Main wins on a name clash: a custom parameter, field, variable or dataset whose name the
		// main design has is dropped without comparing the two.
		for (JRParameter parameter : custom.getParametersList()) {
			if (!main.getParametersMap().containsKey(parameter.getName())) {
				main.addParameter(parameter);
			}
		}
		for (JRField field : custom.getFieldsList()) {
			if (!main.getFieldsMap().containsKey(field.getName())) {
				main.addField(field);
			}
		}
		for (JRVariable variable : custom.getVariablesList()) {
			if (!main.getVariablesMap().containsKey(variable.getName())) {
				// Reset and increment groups are swapped for main's groups of the same name; a
				// group main lacks throws.
				JRDesignVariable v = (JRDesignVariable) variable;
				v.setResetGroup(getMainGroup(main, v.getResetGroup()));
				v.setIncrementGroup(getMainGroup(main, v.getIncrementGroup()));
				main.addVariable(v);
			}
		}
		for (JRDataset dataset : custom.getDatasetsList()) {
			if (!main.getDatasetMap().containsKey(dataset.getName())) {
				main.addDataset((JRDesignDataset) dataset);
			}
		}

		// Collected once, from main only. A replaced element is stored under its key, so a later
		// custom element with that key replaces the earlier custom one; keys new to main are never
		// recorded, so each such element is appended.
		Map<String, JRDesignElement> keys = new HashMap<>();
		for (JRBand band : main.getAllBands()) {
			collectKeys(band, keys);
		}

		main.setBackground(modifyBand(main, main.getBackground(), custom.getBackground(), keys));
		main.setTitle(modifyBand(main, main.getTitle(), custom.getTitle(), keys));
		main.setPageHeader(modifyBand(main, main.getPageHeader(), custom.getPageHeader(), keys));
		main.setColumnHeader(modifyBand(main, main.getColumnHeader(), custom.getColumnHeader(), keys));
		modifySection(main, (JRDesignSection) main.getDetailSection(), (JRDesignSection) custom.getDetailSection(), keys);
		main.setColumnFooter(modifyBand(main, main.getColumnFooter(), custom.getColumnFooter(), keys));
		main.setPageFooter(modifyBand(main, main.getPageFooter(), custom.getPageFooter(), keys));
		main.setLastPageFooter(modifyBand(main, main.getLastPageFooter(), custom.getLastPageFooter(), keys));
		main.setSummary(modifyBand(main, main.getSummary(), custom.getSummary(), keys));
		main.setNoData(modifyBand(main, main.getNoData(), custom.getNoData(), keys));

		// Only groups the custom design declares are visited, matched by name; their header and
		// footer sections are merged, no group is added, and a custom group main lacks throws.
		for (JRGroup group : custom.getGroupsList()) {
			JRDesignGroup mainGroup = (JRDesignGroup) getMainGroup(main, group);
			modifySection(main, (JRDesignSection) mainGroup.getGroupHeaderSection(), (JRDesignSection) group.getGroupHeaderSection(), keys);
			modifySection(main, (JRDesignSection) mainGroup.getGroupFooterSection(), (JRDesignSection) group.getGroupFooterSection(), keys);
		}
	}

	/**
	 * Two passes. First, custom styles with new names are added. Then each one that went in, found
	 * by identity in main's map, gets as parent main's style with its parent's name, possibly
	 * another just-added custom style, or null if main has none. A custom style whose name main
	 * already had fails the identity test and is ignored.
	 */
	private static void modifyStyles(JasperDesign main, JasperDesign custom) throws Exception {
		for (JRStyle style : custom.getStylesList()) {
			if (!main.getStylesMap().containsKey(style.getName())) {
				main.addStyle(style);
			}
		}
		for (JRStyle style : custom.getStylesList()) {
			if (style.getStyle() != null && main.getStylesMap().get(style.getName()) == style) {
				((JRDesignStyle) style).setParentStyle(main.getStylesMap().get(style.getStyle().getName()));
			}
		}
	}

	private static JRGroup getMainGroup(JasperDesign main, JRGroup group) throws Exception {
		// Null passes through as null, so optional group references stay unset; a name the main
		// design lacks raises an exception whose message comes from Nat.x.
		if (group == null) {
			return null;
		}
		JRGroup mainGroup = main.getGroupsMap().get(group.getName());
		if (mainGroup == null) {
			throw new Exception(Nat.x("Skupina %1 neexistuje v hlavnej tlačovej zostave", group.getName()));
		}
		return mainGroup;
	}

	private static void collectKeys(JRElementGroup group, Map<String, JRDesignElement> keys) {
		// Recurses into frames and element groups, so nested elements are found too; keys that
		// Utils.isEmpty rejects are skipped, and for a duplicate key the element met last wins.
		if (group == null) {
			return;
		}
		for (JRChild child : group.getChildren()) {
			if (child instanceof JRDesignElement) {
				JRDesignElement element = (JRDesignElement) child;
				if (!Utils.isEmpty(element.getKey())) {
					keys.put(element.getKey(), element);
				}
			}
			if (child instanceof JRElementGroup) {
				collectKeys((JRElementGroup) child, keys);
			}
		}
	}

	private static void modifySection(JasperDesign main, JRDesignSection mainSection, JRDesignSection customSection, Map<String, JRDesignElement> keys) throws Exception {
		if (customSection == null) {
			return;
		}
		List<JRBand> customBands = customSection.getBandsList();
		// Merges by position: custom band i goes into main band i, and custom bands past main's
		// count become new bands appended to the section; mainSection must be non-null whenever
		// customSection is.
		for (int i = 0; i < customBands.size(); i++) {
			List<JRBand> mainBands = mainSection.getBandsList();
			if (i < mainBands.size()) {
				modifyBand(main, mainBands.get(i), customBands.get(i), keys);
			} else {
				JRBand band = modifyBand(main, null, customBands.get(i), keys);
				if (band != null) {
					mainSection.addBand(band);
				}
			}
		}
	}

	private static JRBand modifyBand(JasperDesign main, JRBand mainBand, JRBand customBand, Map<String, JRDesignElement> keys) throws Exception {
		if (customBand == null) {
			return mainBand;
		}

		JRDesignBand band = (JRDesignBand) mainBand;
		if (band == null) {
			band = new JRDesignBand();
			band.setSplitType(customBand.getSplitTypeValue());
			band.setPrintWhenExpression(customBand.getPrintWhenExpression());
		}
		// The band never shrinks: main 40 and custom 55 give 55, while main 60 and custom 55 keep
		// 60.
		band.setHeight(Math.max(band.getHeight(), customBand.getHeight()));

		for (JRChild child : customBand.getChildren().toArray(new JRChild[0])) {
			attachToMain(main, child);
			if (child instanceof JRDesignElement) {
				JRDesignElement element = (JRDesignElement) child;
				// The key map spans all main bands, so a matching element is replaced where it
				// sits, possibly in another band or inside a frame; unkeyed elements and unknown
				// keys are appended to this band.
				JRDesignElement old = element.getKey() == null ? null : keys.get(element.getKey());
				if (old != null) {
					replaceElement(old, element);
					keys.put(element.getKey(), element);
				} else {
					band.addElement(element);
				}
			} else if (child instanceof JRDesignElementGroup) {
				// Element groups are added whole and their children are not matched against keys;
				// children of any other kind are not carried over.
				band.addElementGroup((JRDesignElementGroup) child);
			}
		}
		return band;
	}

	private static void replaceElement(JRDesignElement old, JRDesignElement element) throws Exception {
		// Inserts at the old element's index, read before removal, so the order among siblings is
		// kept; a parent that is neither a frame nor an element group throws.
		JRElementGroup parent = old.getElementGroup();
		if (parent instanceof JRDesignFrame) {
			JRDesignFrame frame = (JRDesignFrame) parent;
			int index = frame.getChildren().indexOf(old);
			frame.removeElement(old);
			frame.addElement(index, element);
		} else if (parent instanceof JRDesignElementGroup) {
			JRDesignElementGroup group = (JRDesignElementGroup) parent;
			int index = group.getChildren().indexOf(old);
			group.removeElement(old);
			group.addElement(index, element);
		} else {
			throw new Exception(Nat.x("Prvok %1 hlavnej tlačovej zostavy sa nedá nahradiť", old.getKey()));
		}
	}

	// prvky zakaznickej zostavy budu pouzivat styly a skupiny hlavnej zostavy s rovnakym menom
	private static void attachToMain(JasperDesign main, JRChild child) throws Exception {
		if (child instanceof JRDesignElement) {
			JRDesignElement element = (JRDesignElement) child;
			if (element.getStyle() != null) {
				element.setStyle(main.getStylesMap().get(element.getStyle().getName()));
			}
			element.setPrintWhenGroupChanges(getMainGroup(main, element.getPrintWhenGroupChanges()));
		}
		if (child instanceof JRDesignTextField) {
			JRDesignTextField textField = (JRDesignTextField) child;
			textField.setEvaluationGroup(getMainGroup(main, textField.getEvaluationGroup()));
		}
		if (child instanceof JRDesignImage) {
			JRDesignImage image = (JRDesignImage) child;
			image.setEvaluationGroup(getMainGroup(main, image.getEvaluationGroup()));
		}
		if (child instanceof JRElementGroup) {
			for (JRChild c : ((JRElementGroup) child).getChildren()) {
				attachToMain(main, c);
			}
		}
	}
}

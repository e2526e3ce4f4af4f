/*
 * Loads a JasperReports template from disk or from inside a ZIP, localizes and compiles it, fills
 * it with map records and exports the result as PDF or as a serialized print. The constructor runs
 * load then fill, and on any failure it calls close before rethrowing. load drops earlier state,
 * resolves the template, applies the language and any main-report merge through
 * TngReportFileLocator, then compiles. fill needs a compiled report and keeps a swap-file
 * virtualizer in the instance until close or the next fill. Every export throws when the fill
 * produced no pages.
 */
package tangram.services.report;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.fill.JRBaseFiller;
import net.sf.jasperreports.engine.fill.JRFiller;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

import tangram.services.Nat;
import tangram.services.Utils;

public class TngReportBase {
	/**
	 * Splits a path into archive and entry: "r/reports.zip?x/a.jrxml" loads entry x/a.jrxml from
	 * r/reports.zip.
	 */
	public static final char ZIP_SEPARATOR = '?';
	private JasperReport jasperReport;
	private JasperPrint jasperPrint;
	private JRSwapFileVirtualizer virtualizer;

	public TngReportBase(TngReportData rsd) throws Exception {
		try {
			load(rsd.fileXjrxml, rsd.lang);
			fill(rsd.params, rsd.records);
		} catch (Throwable e) {
			close();
			throw e;
		}
	}

	/**
	 * Can be called repeatedly; it clears the report and print and cleans up the virtualizer's
	 * swapped pages, after which getPages returns 0.
	 */
	public void close() {
		jasperReport = null;
		jasperPrint = null;
		if (virtualizer != null) {
			virtualizer.cleanup();
		}
		virtualizer = null;
	}

	/**
	 * Returns 0 before a successful fill and after close, which the export guards rely on.
	 */
	public int getPages() {
		if (jasperPrint == null) {
			return 0;
		}
		return jasperPrint.getPages().size();
	}

	public void exportToPdf(String pdfFile) throws Exception {
		if (getPages() == 0) {
			throw new Exception(Nat.x("Tlačová zostava je prázdna"));
		}

		JRPdfExporter exporter = new JRPdfExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(pdfFile));
		exporter.exportReport();
	}

	public void exportToPdf(OutputStream os) throws Exception {
		if (getPages() == 0) {
			throw new Exception(Nat.x("Tlačová zostava je prázdna"));
		}

		JRPdfExporter exporter = new JRPdfExporter();
		exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(os));
		exporter.exportReport();
	}

	/**
	 * Saves the filled JasperPrint in JasperReports' serialized form, so it can be reused without
	 * refilling.
	 */
	public void exportToJrprint(String printFile) throws Exception {
		if (getPages() == 0) {
			throw new Exception(Nat.x("Tlačová zostava je prázdna"));
		}
		JRSaver.saveObject(jasperPrint, printFile);
	}

	public void exportToJrprint(OutputStream os) throws Exception {
		if (getPages() == 0) {
			throw new Exception(Nat.x("Tlačová zostava je prázdna"));
		}
		JRSaver.saveObject(jasperPrint, os);
	}

	public void load(String fileXjrxml, String lang) throws Exception {
		// Paths may use '/' on any platform; the entry part is turned back to '/' below because
		// ZIP entry names use it.
		fileXjrxml = fileXjrxml.replace('/', File.separatorChar);

		int p = fileXjrxml.indexOf(ZIP_SEPARATOR);
		// Requires p > 0, so a '?' at index 0 or no '?' at all means a plain file path.
		if (p > 0) {
			String zip = fileXjrxml.substring(0, p);
			String file = fileXjrxml.substring(p + 1).replace(File.separatorChar, '/');
			loadFromZip(zip, file, lang);
		} else {
			loadFromDirectory(fileXjrxml, lang);
		}
	}

	private void loadFromDirectory(String fileJrxml, String lang) throws Exception {
		// Runs close first, so a failed load leaves no earlier report behind.
		close();

		if (Utils.isEmpty(fileJrxml)) {
			throw new Exception(Nat.x("Nezadaný názov JASPER súboru"));
		}

		File file = new File(fileJrxml);
		if (!file.isFile()) {
			throw new Exception(Nat.x("JASPER súbor %1 neexistuje", file.getAbsolutePath()));
		}

		JasperDesign jasperDesign = JRXmlLoader.load(file);
		TngReportFileLocator fileLocator = null;
		// The locator resolves the main report and other resources beside the template and holds
		// an open archive, so it is closed in finally.
		try {
			fileLocator = TngReportFileLocator.openByFile(file);
			prepareAndComile(jasperDesign, lang, fileLocator);
		} finally {
			if (fileLocator != null) {
				fileLocator.closeSafe();
			}
		}
	}

	private void loadFromZip(String zip, String fileJrxml, String lang) throws Exception {
		close();

		if (Utils.isEmpty(fileJrxml)) {
			throw new Exception(Nat.x("Nezadaný názov JASPER súboru"));
		}
		if (Utils.isEmpty(zip)) {
			throw new Exception(Nat.x("Nezadaný ZIP súbor"));
		}

		File fileZip = new File(zip);
		if (!fileZip.isFile()) {
			throw new Exception(Nat.x("ZIP súbor %1 neexistuje", fileZip.getAbsolutePath()));
		}

		TngReportFileLocator fileLocator = null;
		try {
			fileLocator = TngReportFileLocator.openByZip(fileZip);
			ZipFile zipFile = fileLocator.getZipFile();
			// The entry name is matched exactly as given after the separator.
			ZipEntry zipEntry = zipFile.getEntry(fileJrxml);
			if (zipEntry == null) {
				throw new Exception(Nat.x("JASPER súbor %1 neexistuje v ZIP súbore %2", fileJrxml, fileZip.getAbsolutePath()));
			}

			JasperDesign jasperDesign = loadJrxmlFromZip(zipFile, zipEntry);
			prepareAndComile(jasperDesign, lang, fileLocator);
		} finally {
			if (fileLocator != null) {
				fileLocator.closeSafe();
			}
		}
	}

	private JasperDesign loadJrxmlFromZip(ZipFile zipFile, ZipEntry zipEntry) throws Exception {
		InputStream stream = null;
		try {
			stream = zipFile.getInputStream(zipEntry);
			return JRXmlLoader.load(stream);
		} finally {
			Utils.streamCloseSafe(stream);
		}
	}

	/**
	 * The language is applied to the template before it can be merged into a main report, and
	 * TngReportPreparer runs on the final design just before compiling.
	 */
	private void prepareAndComile(JasperDesign jasperDesign, String lang, TngReportFileLocator fileLocator) throws Exception {
		nationalize(jasperDesign, lang);
		jasperDesign = modifyByMainReport(jasperDesign, lang, fileLocator);
		TngReportPreparer.prepareReport(jasperDesign, fileLocator);

		jasperReport = JasperCompileManager.compileReport(jasperDesign);
	}

	/**
	 * When the template names a main report, that design is loaded through the locator, localized,
	 * given this template's content by TngReportModifier and returned in its place; otherwise the
	 * template is returned unchanged. Any failure is wrapped with the main report's name.
	 */
	private JasperDesign modifyByMainReport(JasperDesign jasperDesign, String lang, TngReportFileLocator fileLocator) throws Exception {
		String mainJrxml = TngReportModifier.getMainReport(jasperDesign);
		if (mainJrxml == null) {
			return jasperDesign;
		}

		try {
			JasperDesign mainJasperDesign = loadMainJasper(mainJrxml, fileLocator);
			nationalizeMain(mainJasperDesign, lang);
			TngReportModifier.modifyReport(mainJasperDesign, jasperDesign);
			return mainJasperDesign;
		} catch (Throwable e) {
			throw new Exception(Nat.x("Došlo k chybe pri načítavaní hlavnej tlačovej zostavy %1", mainJrxml), e);
		}
	}

	private JasperDesign loadMainJasper(String mainJrxml, TngReportFileLocator fileLocator) throws Exception {
		Object loc = fileLocator.findFile(mainJrxml);
		if (loc instanceof File) {
			return JRXmlLoader.load((File) loc);
		} else if (loc instanceof ZipEntry) {
			return loadJrxmlFromZip(fileLocator.getZipFile(), (ZipEntry) loc);
		} else {
			throw new Exception(Nat.x("Unexpected class %1", loc.getClass().getName()));
		}
	}

	/**
	 * Returns without change when the design declares no languages, lang is empty or lang has
	 * index 0; a lang the design does not declare throws.
	 */
	private void nationalize(JasperDesign jasperDesign, String lang) throws Exception {
		TngReportNationalizerDef rnd = new TngReportNationalizerDef(jasperDesign);
		if (!rnd.hasLangs()) {
			return;
		}

		if (Utils.isEmpty(lang)) {
			return;
		}

		int l = rnd.getLangIndex(lang);
		if (l < 0) {
			throw new Exception(Nat.x("Tlačová zostava nepodporuje jazyk %1", lang));
		}
		if (l == 0) {
			return;
		}

		TngReportNationalizer nationalizer = new TngReportNationalizer(jasperDesign, rnd);
		nationalizer.nationalize(lang);
	}

	/**
	 * Applies the same rules as nationalize to the main report, with its own error message.
	 */
	private void nationalizeMain(JasperDesign jasperDesign, String lang) throws Exception {
		TngReportNationalizerDef rnd = new TngReportNationalizerDef(jasperDesign);
		if (!rnd.hasLangs()) {
			return;
		}

		if (Utils.isEmpty(lang)) {
			return;
		}

		int l = rnd.getLangIndex(lang);
		if (l < 0) {
			throw new Exception(Nat.x("Hlavná tlačová zostava nepodporuje jazyk %1", lang));
		}
		if (l == 0) {
			return;
		}

		TngReportNationalizer nationalizer = new TngReportNationalizer(jasperDesign, rnd);
		nationalizer.nationalize(lang);
	}

	/**
	 * Strips one pair of enclosing double quotes: the text "Title" wrapped in quotes gives Title,
	 * a lone quote character stays as is, and a null expression or null text gives "".
	 */
	public static String expresionToSingleString(JRExpression expression) {
		if (expression == null) {
			return "";
		}
		String v = expression.getText();
		if (v == null) {
			return "";
		}

		if (v.length() > 1 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') {
			v = v.substring(1, v.length() - 1);
		}

		return v;
	}

	public void fill(Map<String, Object> params, List<? extends Map<String, Object>> records) throws Exception {
		// Cleared first, so a failed fill leaves getPages at 0.
		jasperPrint = null;
		if (jasperReport == null) {
			throw new Exception("Tlačová zostava nebola nahraná");
		}

		JasperReportsContext context = DefaultJasperReportsContext.getInstance();
		JRBaseFiller filler = JRFiller.createFiller(context, jasperReport);

		Map<String, Object> paramsExtend = extendParams(params);
		// Field slots are built from the compiled report, so record keys that are not report
		// fields are ignored.
		TngReportDataSourceMap dataReader = new TngReportDataSourceMap(records, loadFields());
		jasperPrint = filler.fill(paramsExtend, dataReader);
		// An error caught in the data source's next only ends the data early; it is rethrown here.
		if (dataReader.getNextException() != null) {
			throw dataReader.getNextException();
		}
	}

	private Map<String, Object> extendParams(Map<String, Object> paramsInput) {
		// Copies the caller's map so the added built-in parameters do not alter it; the locale is
		// always sk_SK, whatever lang was.
		Map<String, Object> params = new HashMap<>(paramsInput);
		Locale locale = new Locale("sk", "SK");
		params.put("REPORT_LOCALE", locale);

		params.put("REPORT_FORMAT_FACTORY", new TngReportFormat());

		// A previous fill's virtualizer is cleaned up before it is replaced, so repeated fills do
		// not keep old swap data.
		if (virtualizer != null) {
			virtualizer.cleanup();
		}
		virtualizer = null;
		String tmpDir = System.getProperty("java.io.tmpdir");
		// The swap file sits in the system temp directory with 1024-byte blocks and grows by at
		// least 16 blocks; the virtualizer keeps 8 pages in memory.
		JRSwapFile swapFile = new JRSwapFile(tmpDir, 1024, 16);

		// stranky nad limit sa odkladaju do docasneho suboru
		virtualizer = new JRSwapFileVirtualizer(8, swapFile);
		params.put("REPORT_VIRTUALIZER", virtualizer);

		return params;
	}

	/**
	 * Maps each report field name to a fresh slot holding the field's declared class name; an
	 * absent field array gives an empty map.
	 */
	private HashMap<String, TngReportField> loadFields() {
		HashMap<String, TngReportField> binds = new HashMap<>();

		JRField[] fields = jasperReport.getFields();
		if (fields == null) {
			return binds;
		}

		for (JRField field : fields) {
			TngReportField bind = new TngReportField(field.getName(), field.getValueClassName());
			binds.put(bind.name, bind);
		}

		return binds;
	}
}

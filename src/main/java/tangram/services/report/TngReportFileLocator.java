/*
 * Resolves report resources by name in a custom directory, then in a directory named reports.zip,
 * then among the entries of a reports.zip archive, all located relative to the template. The
 * archive is opened lazily, kept in zipFile and released by closeSafe. findFile yields a File or a
 * ZipEntry, which findFileUrlJavaCreate turns into Java source text that builds a URL.
 */
package tangram.services.report;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tangram.services.Nat;
import tangram.services.Utils;

public class TngReportFileLocator {
	private final File customDir;
	private final File reportsDir;
	private final File reportsZip;
	private ZipFile zipFile;

	/**
	 * Returns null when no archive exists; otherwise opens it once and reuses the same instance
	 * that findFile fills.
	 */
	public ZipFile getZipFile() throws Exception {
		if (reportsZip == null) {
			return null;
		}
		if (zipFile == null) {
			zipFile = new ZipFile(reportsZip);
		}
		return zipFile;
	}

	public TngReportFileLocator(File customDir, File reportsDir, File reportsZip) {
		this.customDir = customDir; // moze byt aj null ak adresar custom neexistuje
		this.reportsDir = reportsDir; // moze byt aj null ak adresar reports nie je vedla
		this.reportsZip = reportsZip;
	}

	/**
	 * For x/custom/a.jrxml, customDir is x/custom and both reports lookups use x.
	 */
	public static TngReportFileLocator openByFile(File file) {
		File customDir = file.getParentFile();
		File dir = customDir.getParentFile();
		if (!customDir.isDirectory()) {
			customDir = null;
		}
		File reportsDir = getReportsDir(dir);
		File reportsZip = getReportsZip(dir);
		return new TngReportFileLocator(customDir, reportsDir, reportsZip);
	}

	public static TngReportFileLocator openByZip(File reportsZip) {
		File dir = reportsZip.getParentFile();
		File customDir = getCustomDir(dir);
		File reportsDir = getReportsDir(dir);
		return new TngReportFileLocator(customDir, reportsDir, reportsZip);
	}

	public static File getCustomDir(File dir) {
		File file = new File(dir, "custom");
		return file.isDirectory() ? file : null;
	}

	/**
	 * Finds only a directory named reports.zip; getReportsZip finds a file of the same name.
	 */
	public static File getReportsDir(File dir) {
		File file = new File(dir, "reports.zip");
		return file.isDirectory() ? file : null;
	}

	public static File getReportsZip(File dir) {
		File file = new File(dir, "reports.zip");
		return file.isFile() ? file : null;
	}

	public void closeSafe() {
		Utils.closeSafe(zipFile);
	}

	/**
	 * Earlier locations win on a name clash; any lookup error is rethrown as a generic exception,
	 * and a miss throws with the searched locations listed.
	 */
	public Object findFile(String fileName) throws Exception {
		try {
			// Hladaj v adresari custom
			if (customDir != null) {
				File file = new File(customDir, fileName);
				if (file.isFile()) {
					return file;
				}
			}

			// Hladaj v adresari reports.zip
			if (reportsDir != null) {
				File file = new File(reportsDir, fileName);
				if (file.isFile()) {
					return file;
				}
			}

			// Hladaj v zipfile
			if (reportsZip != null) {
				if (zipFile == null) {
					zipFile = new ZipFile(reportsZip);
				}
				ZipEntry zipEntry = zipFile.getEntry(fileName);
				if (zipEntry != null) {
					return zipEntry;
				}
			}
		
		} catch (Throwable e) {
			throw new Exception(Nat.x("Chyba pri hľadaní súboru %1", fileName));
		}

		throw new Exception(Nat.x("Nenájdený súbor %1, hľadalo sa v %2", fileName, findInfo()));
	}

	public String findFileUrlJavaCreate(String fileName) throws Exception {
		Object loc = findFile(fileName);
		if (loc instanceof File) {
			File file = (File) loc;
			String path = file.getAbsolutePath();
			path = path.replace('\\', '/');
			return "new URL(\"file:" + path + "\")";

		} else if (loc instanceof ZipEntry) {
			ZipEntry zipEntry = (ZipEntry) loc;
			// zipFile is already open, because findFile returned an entry; C:\r\reports.zip with
			// entry a.jrxml gives jar:file:C:/r/reports.zip!/a.jrxml.
			String path = zipFile.getName() + "!\\" + zipEntry;
			path = path.replace('\\', '/');
			return "new URL(\"jar:file:" + path + "\")";

		} else {
			throw new Exception(Nat.x("Unexpected class %1", loc.getClass().getName()));
		}
	}

	/**
	 * Joins the non-null locations with "; " for the not-found message.
	 */
	private String findInfo() {
		StringBuilder h = new StringBuilder();
		if (customDir != null) {
			h.append(customDir.getAbsolutePath());
		}
		if (reportsDir != null) {
			if (h.length() != 0) {
				h.append("; ");
			}
			h.append(reportsDir.getAbsolutePath());
		}
		if (reportsZip != null) {
			if (h.length() != 0) {
				h.append("; ");
			}
			h.append(reportsZip.getAbsolutePath());
		}
		return h.toString();
	}
}

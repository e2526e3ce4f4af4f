/*
 * Integration tests for the invoice print endpoints of the server that ServicesTestBase runs,
 * using its httpPort, dbPort, get and HttpError. Each test downloads a JasperReports print or a
 * PDF and checks its texts, QR codes decoded from the rendered last page, or the error for unknown
 * ids. czechInvoice changes shared database rows and restores them in finally, so later tests see
 * the expected data.
 */
package tangram.eos.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.util.JRLoader;
import tangram.eos.print.qrcode.QrPaySquareSk;
import tangram.services.ServicesTestBase;

public class PrintFavTest extends ServicesTestBase {

	/**
	 * The status and the attachment filename are asserted before the body is read. getResponseCode
	 * does not throw, so a non-200 reply fails the first assertion.
	 */
	private static byte[] download(String job, String id, String fileName) throws Exception {
		URL url = new URL("http://localhost:" + httpPort + "/tangram/eos/" + job + "?client=TEST&pswd=heslo&id=" + id);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("attachment; filename=\"" + fileName + "\"", c.getHeaderField("Content-Disposition"));
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static JasperPrint jrprint(String job, String id) throws Exception {
		// The expected filename is fav_<id>.jrprint, even for the voucher job.
		return (JasperPrint) JRLoader.loadObject(new ByteArrayInputStream(download(job, id, "fav_" + id + ".jrprint")));
	}

	/**
	 * Joins the text elements of every page in order, one per line. Frames are searched
	 * recursively; other element types are skipped.
	 */
	private static String texts(JasperPrint print) {
		StringBuilder h = new StringBuilder();
		print.getPages().forEach(p -> addTexts(h, p.getElements()));
		return h.toString();
	}

	private static void addTexts(StringBuilder h, List<JRPrintElement> elements) {
		for (JRPrintElement e : elements) {
			if (e instanceof JRPrintText) {
				h.append(((JRPrintText) e).getFullText()).append('\n');
			} else if (e instanceof JRPrintFrame) {
				addTexts(h, ((JRPrintFrame) e).getElements());
			}
		}
	}

	/** QR kódy nakreslené na poslednej strane */
	private static List<String> qrCodes(JasperPrint print) throws Exception {
		// The last page is rendered at twice the page scale, which gives the decoder more pixels
		// per QR module.
		BufferedImage img = (BufferedImage) JasperPrintManager.printPageToImage(print, print.getPages().size() - 1, 2f);
		int w = img.getWidth(), h = img.getHeight();
		// The RGB pixels feed a luminance source, and HybridBinarizer turns it into the
		// black-and-white bitmap the reader needs.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w))));
		List<String> codes = new ArrayList<>();
		// decodeMultiple returns every code found and throws when there is none, which fails the
		// test.
		for (Result r : new QRCodeMultiReader().decodeMultiple(bitmap, Map.of(DecodeHintType.TRY_HARDER, true))) {
			codes.add(r.getText());
		}
		return codes;
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			// The failure message shows the missing part and the full text.
			assertTrue(part + " v\n" + text, text.contains(part));
		}
	}

	@Test
	public void printFavByIdAndByVoucher() throws Exception {
		JasperPrint print = jrprint("print.fav", "PRN-FAV-EUR");
		String text = texts(print);
		// The recap lines are tab-separated rate, base and VAT: 23% of 45,00 is 10,35 and 5% of
		// 10,00 is 0,50. Together 55,00 + 10,85 = 65,85.
		assertContains(text, "Faktúra - daňový doklad", "Číslo faktúry:", "PRNFV/2026000101", "Tangram Obchod s.r.o.\nŠtúrova 12\n01001 Žilina\nSlovensko",
				"IČO: 36111222   DIČ: 2020111222   IČ DPH: SK2020111222", "Odberateľ:", "Kvetinárstvo Ľalia s.r.o.", "IČO: 44555666",
				"06.03.2026", "20.03.2026", "DLV/101, DLV/102", "Tatra banka, a.s.", "SK31 1200 0000 1987 4263 7541", "TATRSKBX",
				"Dodací list DLV/101 02.03.2026", "Dodací list DLV/102 05.03.2026", "Káva zrnková 1 kg", "Čučoriedkový džem", "Šálka porcelánová",
				"\t23,00%\t45,00\t10,35\t\t\n\t5,00%\t10,00\t0,50", "55,00", "10,85", "65,85", "PAY by square", "INVOICE by square", "Vystavil: Jana Kováčová");
		List<String> codes = qrCodes(print);
		// Two codes are expected. Only the payment code is compared with the data built by
		// QrPaySquareSk.
		assertEquals(codes.toString(), 2, codes.size());
		assertTrue(codes.toString(), codes.contains(QrPaySquareSk.createQrPayData("SK3112000000198742637541", "TATRSKBX",
				new BigDecimal("65.85"), "EUR", Date.valueOf("2026-03-20"), "2026000101", "0308", null)));

		// The voucher job is given a POS document id and must print the same invoice.
		assertContains(texts(jrprint("print.fav.voucherxx", "PRN-POS-1")), "PRNFV/2026000101", "Kvetinárstvo Ľalia s.r.o.", "65,85");
	}

	@Test
	public void pdfFav() throws Exception {
		byte[] pdf = download("pdf.fav", "PRN-FAV-EUR", "fav_PRN-FAV-EUR.pdf");
		PdfReader reader = new PdfReader(pdf);
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		assertContains(text, "PRNFV/2026000101", "Kvetinárstvo Ľalia s.r.o.", "Čučoriedkový džem", "65,85");
		// ISO-8859-1 maps each byte to one char, so the raw PDF can be searched for the embedded
		// font name.
		assertContains(new String(pdf, "ISO-8859-1"), "DejaVuSans");
	}

	@Test
	public void unknownIds() throws Exception {
		// Each case holds the job and a fragment of its expected error message.
		String[][] cases = { { "print.fav", "Faktúra NIE neexistuje" }, { "pdf.fav.voucherxx", "PCKASA doklad NIE neexistuje" } };
		for (String[] c : cases) {
			try {
				get("/tangram/eos/" + c[0] + "?client=TEST&pswd=heslo&id=NIE");
				// Reached only if the request did not fail.
				fail(c[0]);
			} catch (HttpError e) {
				assertEquals(500, e.code);
				assertContains(e.getMessage(), c[1]);
			}
		}
	}

	@Test
	public void czechInvoice() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + dbPort + "/XE;MODE=Oracle", "EKO", "eko")) {
			// A LOCALE row with value C is expected to switch the output to the Czech labels
			// asserted below.
			c.createStatement().execute("INSERT INTO EKO.TN_CFG (kluc, hodnota) VALUES ('LOCALE', 'C')");
			// adresa bez DIČ, registra a e-mailu
			c.createStatement().execute("UPDATE EKO.ADRESA SET dicdu=NULL, register=NULL, email=NULL WHERE xx='0'");
			try {
				JasperPrint print = jrprint("print.fav", "PRN-FAV-CZK");
				String text = texts(print);
				assertContains(text, "Číslo faktury:", "Dodavatel:", "Odběratel:", "Pekařství Řehoř s.r.o.", "Datum zdanitelného plnění:",
						"Název", "Množství", "Chléb žitný", "Rekapitulace DPH", "\t21,00%\t300,00\t63,00", "Celkem k úhradě:", "452,60", "CZK", "QR Platba");
				// Cleared address fields must print neither Slovak labels nor the word null.
				assertFalse(text, text.contains("Odberateľ") || text.contains("null"));
				// The cleared DIČ and e-mail leave their labels followed by nothing.
				assertContains(text, "IČO: 36111222   DIČ:    IČ DPH: SK2020111222\n\nTel.: 041 5000 111   E-mail: \n");
				// Exactly one QR code is expected: a Czech payment string with account, amount,
				// currency, due date and variable symbol.
				assertEquals(List.of("SPD*1.0*ACC:CZ6508000000192000145399+GIBACZPX*AM:452.60*CC:CZK*DT:20260320*X-VS:2026000102"), qrCodes(print));
			} finally {
				// Restores both rows; the restored address values must equal the original data
				// that other tests check.
				c.createStatement().execute("DELETE FROM EKO.TN_CFG WHERE kluc='LOCALE'");
				c.createStatement().execute("UPDATE EKO.ADRESA SET dicdu='2020111222', register='OR Žilina, vložka 1234/L', email='predaj@tangram.sk' WHERE xx='0'");
			}
		}
	}
}

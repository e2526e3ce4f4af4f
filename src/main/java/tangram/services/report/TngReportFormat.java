package tangram.services.report;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

/**
 * Slovenské formáty dátumov a čísel pre tlačové zostavy (REPORT_FORMAT_FACTORY).
 * Dátum bez vzoru je dd.MM.yyyy, čísla majú desatinnú čiarku a tisíce oddelené nezalomiteľnou medzerou,
 * číslo bez vzoru sa vypíše so všetkými desatinnými miestami, ktoré má.
 */
public class TngReportFormat extends DefaultFormatFactory {
	public static final String DATE_PATTERN = "dd.MM.yyyy";
	private static final Locale LOCALE_SK = new Locale("sk", "SK");

	@Override
	public DateFormat createDateFormat(String pattern, Locale locale, TimeZone tz) {
		if (pattern != null && pattern.trim().length() > 0) {
			return super.createDateFormat(pattern, locale, tz);
		}

		DateFormat format = new SimpleDateFormat(DATE_PATTERN, LOCALE_SK);
		if (tz != null) {
			format.setTimeZone(tz);
		}
		return format;
	}

	@Override
	public NumberFormat createNumberFormat(String pattern, Locale locale) {
		if (pattern == null || pattern.trim().length() == 0) {
			return new PlainNumberFormat(createSymbols());
		}

		NumberFormat format = super.createNumberFormat(pattern, locale);
		if (format instanceof DecimalFormat) {
			((DecimalFormat) format).setDecimalFormatSymbols(createSymbols());
		}
		return format;
	}

	private static DecimalFormatSymbols createSymbols() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(LOCALE_SK);
		symbols.setDecimalSeparator(',');
		symbols.setMonetaryDecimalSeparator(',');
		symbols.setGroupingSeparator('\u00a0');
		return symbols;
	}

	// cislo bez vzoru: vsetky desatinne miesta (BigDecimal podla scale), oddelene tisice
	private static class PlainNumberFormat extends NumberFormat {
		private static final long serialVersionUID = 1L;
		private final DecimalFormat format;

		PlainNumberFormat(DecimalFormatSymbols symbols) {
			format = new DecimalFormat("#,##0.##########", symbols);
		}

		@Override
		public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos) {
			if (number instanceof BigDecimal) {
				int scale = Math.max(0, ((BigDecimal) number).scale());
				format.setMaximumFractionDigits(scale);
				format.setMinimumFractionDigits(scale);
			} else {
				format.setMaximumFractionDigits(10);
				format.setMinimumFractionDigits(0);
			}
			return format.format(number, toAppendTo, pos);
		}

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			return format(Double.valueOf(number), toAppendTo, pos);
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return format(Long.valueOf(number), toAppendTo, pos);
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return format.parse(source, parsePosition);
		}
	}
}

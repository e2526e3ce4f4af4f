/*
 * JasperReports format factory: a date with a pattern goes to the default factory, while a null or
 * blank pattern gets dd.MM.yyyy with the Slovak locale, in the given time zone when one is passed.
 */
package tangram.services.report;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.sf.jasperreports.engine.util.DefaultFormatFactory;

// datum bez vzoru je dd.MM.yyyy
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
}

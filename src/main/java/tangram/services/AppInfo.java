/*
 * Builds the application title strings from a fixed title, the YY.MM version and the build stamp;
 * APPLICATION_FULL is shown in the about box and written to the log.
 */
package tangram.services;

import java.math.BigDecimal;

public final class AppInfo {
	public static final String APPLICATION_TITLE = "Tangram Services";

	/** app-version format YY.MM */
	public final static BigDecimal VERSION = new BigDecimal("25.01");

	/** build-version format DD.MM.YYYY hh:mm */
	public final static String BUILD = "19.11.2024 09:59";

	public final static String APPLICATION_VERSION = APPLICATION_TITLE + " " + VERSION;

	public final static String APPLICATION_FULL = APPLICATION_TITLE + " " + VERSION + " (build " + BUILD + ")";
}

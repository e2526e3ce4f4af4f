package tangram.services;

/** Očakávaná chyba - zapíše sa ako varovanie, bez výpisu zásobníka */
public final class ExceptionWarning extends Exception {

	public ExceptionWarning(String message) {
		super(message);
	}
}

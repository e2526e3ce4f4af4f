/*
 * Recognises the one-letter transaction kind codes R, K, O, P and V and maps them to display
 * names. Any other code, including null, gets a generic name with the code appended.
 */
package tangram.services.food.data;

public final class AccountKind {

	public static boolean isPrenos(String kindCode) {
		return "R".equals(kindCode);
	}

	public static boolean isKredit(String kindCode) {
		return "K".equals(kindCode);
	}

	public static boolean isObjednavka(String kindCode) {
		return "O".equals(kindCode);
	}

	public static boolean isPckasa(String kindCode) {
		return "P".equals(kindCode);
	}

	public static boolean isVending(String kindCode) {
		return "V".equals(kindCode);
	}

	public static String getName(String kindCode) {
		if (isPrenos(kindCode))
			return "Prenos";
		if (isKredit(kindCode))
			return "Dobitie kreditu";
		if (isObjednavka(kindCode))
			return "Objedn\u00e1vka";
		if (isPckasa(kindCode))
			return "PC Kasa";
		if (isVending(kindCode))
			return "V\u00fddajn\u00fd automat";
		return "Druh transakcie " + kindCode;
	}

}

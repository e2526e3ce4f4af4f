package tangram.services.food.data;

/** Druh jedla (fo_menur.px, fo_objr.px, tovary.fo_menu): 'A'..'F', 0 ak nie je */
public final class MenuPx {

	private MenuPx() {
	}

	public static char get(String pxCode) {
		if (pxCode == null) return 0;
		String s = pxCode.trim();
		if (s.length() != 1) return 0;
		char px = s.charAt(0);
		if (px >= 'A' && px <= 'F') return px;
		return 0;
	}
}

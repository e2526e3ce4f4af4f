/*
 * Checked exception for a wrong form value, carrying the component that holds it so a handler can
 * focus it.
 */
package tangram.services;

import java.awt.Component;

/** Nesprávna hodnota vo formulári */
public final class ExceptionNovalid extends Exception {

	private final Component focus;

	public ExceptionNovalid(String message, Component focus) {
		super(message);
		this.focus = focus;
	}

	public Component getFocus() {
		return focus;
	}
}

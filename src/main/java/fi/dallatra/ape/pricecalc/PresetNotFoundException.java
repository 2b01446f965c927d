/*
 * A checked exception that carries only a message, for the price calculation code.
 */
package fi.dallatra.ape.pricecalc;

/**
 * A named price that the trip's type needs is not in the price list.
 */
public class PresetNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public PresetNotFoundException(String message) {
		super(message);
	}
}

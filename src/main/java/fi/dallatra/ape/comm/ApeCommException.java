/*
 * A checked exception that carries only a message, so every caller must catch or declare it.
 */
package fi.dallatra.ape.comm;

/**
 * A TMCP message could not be sent: no session with the server.
 */
public class ApeCommException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApeCommException(String message) {
		super(message);
	}
}

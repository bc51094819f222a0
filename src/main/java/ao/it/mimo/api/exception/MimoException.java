/*
 * Checked exception that carries only a message string.
 */
package ao.it.mimo.api.exception;

public class MimoException extends Exception {

	public MimoException(String message) {
		super(message);
	}

}

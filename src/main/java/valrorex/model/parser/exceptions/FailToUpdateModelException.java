/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package valrorex.model.parser.exceptions;

@SuppressWarnings("serial")
public class FailToUpdateModelException extends RuntimeException {
	public FailToUpdateModelException() {
		super();
	}
	
	public FailToUpdateModelException(String s) {
		super(s);
	}
}

/*
 * Unchecked exception with an optional message, thrown without needing a throws clause.
 */
package valrorex.model.parser.exceptions;

@SuppressWarnings("serial")
public class UnexpectedCSVFileFormatException extends RuntimeException {
	public UnexpectedCSVFileFormatException() {
		super();
	}
	
	public UnexpectedCSVFileFormatException(String s) {
		super(s);
	}

}

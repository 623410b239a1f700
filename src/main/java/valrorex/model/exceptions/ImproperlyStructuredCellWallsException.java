/*
 * Unchecked exception whose Cell constructor prefixes the caller's text with the cell id and each
 * wall's head and tail, for example "cell id=<5>; {[a,..,b],[c,..,d]}; msg".
 */
package valrorex.model.exceptions;

import valrorex.model.objects.Cell;
import valrorex.model.objects.Wall;

public class ImproperlyStructuredCellWallsException extends RuntimeException {
	public ImproperlyStructuredCellWallsException() {
		super();
	}
	
	public ImproperlyStructuredCellWallsException(String msg) {
		super(msg);
	}
	
	public ImproperlyStructuredCellWallsException(Cell cell, String msg) {
		super(explainMsg(cell, msg));
	}
	
	private static String explainMsg(Cell cell, String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("cell id=<%d>; ",cell.getId()));
		sb.append("{");
		for (Wall w : cell.getWalls()) {
			sb.append(String.format("[%s,..,%s],",w.getHead(),w.getTail()));
		}
		// remove the last comma
		sb.deleteCharAt(sb.length()-1);
		sb.append("}; ");
		sb.append(msg);
		return sb.toString();
	}
}

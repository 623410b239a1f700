/*
 * A class whose constructor and main method both do nothing.
 */
package valrorex.model.recordstore;

public class Test {

	public Test() {
	}
	
	public static void main(String[] args) {
	}
}

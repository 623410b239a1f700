/*
 * Has an empty constructor and an empty main method, so running it does nothing.
 */
package visualiser.viewpanel.model;

public class TestModel {
	
	public TestModel(){
		
	}
	
	public static void main(String[] args) {
	}
}

/*
 * Entry point that constructs a VRootModel, plus helpers that print string arrays.
 */
package valrorex.model;

public class Test {

	public static void main(String[] args) throws Exception {

		new VRootModel();
		String[] modelNames = new String[]{"at_cnwd_R12", "AuxinTransportAUX1"};
	
	}
	
	private static void printStringArray(String[] s){
		printStringArray(s,", ");		
	}
	/**
	 * Each element is followed by the delimiter, so the output also ends with one, for example "a,
	 * b, ".
	 */
	private static void printStringArray(String[] s, String delim){
		for ( String m: s) System.out.print(m+delim);
	}


	

}

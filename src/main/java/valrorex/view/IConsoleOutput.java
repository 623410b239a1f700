/*
 * Console sink for standard, error and exception output, each tagged with an index; the overloads
 * taking a message level let an implementation filter against the level set with setOutputLevel.
 */
package valrorex.view;

public interface IConsoleOutput {
	
    public static final int DEBUG = 0;
	public static final int DETAILED = 1;
	public static final int BIOLOGIST = 2;
	public static final int ANY = 100;

	public void setOutputLevel (int level);
	
	public int getOutputLevel();
	
	public void printStd(int srIndex, String message);
	
	public void printStd(int srIndex, String message, int messageLevel);
	
	public void printlnStd(int srIndex, String message);
	
	public void printlnStd(int srIndex, String message, int messageLevel);
	
	public void printErr(int srIndex, String message);
	
	public void printErr(int srIndex, String message, int messageLevel);
	
	public void printException(int srIndex, Exception e);
}

/*
 * Console output that writes to System.out and System.err and ignores srIndex. The leveled
 * overloads print only when the message level is at least the output level. That level starts at
 * ANY (100), so only messages at 100 or above pass until it is lowered, and the leveled printErr
 * drops every message.
 */
package valrorex.view;

public class SystemOutputAdapter implements IConsoleOutput {	

    private int level = IConsoleOutput.ANY;

	@Override
	public void printStd(int srIndex, String message) {
		System.out.print(message);
	}

	@Override
	public void printErr(int srIndex, String message) {
		System.err.print(message);
	}

	@Override
	public void printException(int srIndex, Exception e) {
		System.err.print(e);
	}

	@Override
	public void printlnStd(int srIndex, String message) {
		System.out.println(message);	
	}
	
	@Override
	public void setOutputLevel(int level) {
		this.level = level;
	}

	@Override
	public int getOutputLevel() {
		return level;
	}

	@Override
	public void printStd(int srIndex, String message, int messageLevel) {
		if (level <= messageLevel)
			System.out.print(message);
	}

	@Override
	public void printlnStd(int srIndex, String message, int messageLevel) {
		if (level <= messageLevel)
			System.out.println(message);	
	}

	@Override
	public void printErr(int srIndex, String message, int messageLevel) {}

}

/*
 * Callbacks that report tab selection, addition and removal with the tab's index and simID.
 */
package visualiser;

public interface VisualiserActionListener {

	public void fireTabSelected(int tabIndex, int simID);
	
	public void fireTabAdded(int index, int simID);
	
	public void fireTabRemoved(int index, int simID);
}

package visualiser.viewpanel.controller;

import valrorex.model.objects.Cell;
import valrorex.model.recordstore.Record;

public interface ViewPanelActionListener {
		
	/**
	 * Called when a selection is cleared; implementations drop their highlighted cells.
	 */
	public void fireCellUnselected(int simID);
	
	/** 
	 * User has selected a cell on the view panel,
	 * the tabbedPanel notifies all the listeners.
	 * 
	 * @param simID the simulation id of the selected cell
	 * @param record the record of the selected cell
	 * @param selectedCell the selected cell
	 */
	public void fireCellSelected(int simID,Record record,Cell selectedCell);
	
}

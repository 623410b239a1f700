/*
 * Declares what a cell drawing panel needs from its controller: the data provider, the current
 * record and its cells, the panel to drive, and a figure with an index.
 */
package visualiser.viewpanel.controller;

import java.util.Collection;

import valrorex.model.ITabDataProvider;
import valrorex.model.objects.Cell;
import valrorex.model.recordstore.Record;

import visualiser.Figure;
import visualiser.viewpanel.view.CellDrawingPanel;

public interface ICDPController {
	public ITabDataProvider getModel();
	public Collection<Cell> getCells();
	public void setRenderPanel(CellDrawingPanel panel);
	
	public void setRecord(Record r,boolean initial);
	public Record getRecord();
	public void setFigure(Figure f,int index);
}

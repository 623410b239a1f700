/*
 * Declares a source of cells and walls queried by index, with cell lookup by id and a clear
 * operation.
 */
package visualiser.viewpanel.model;

import java.util.Collection;

import valrorex.model.objects.Cell;
import valrorex.model.objects.Wall;

public interface AbstractModel {
	public void clear();
	public Collection<Cell> getCells(int index);	
	public Cell getCellById(int id, int index);
	public Collection<Wall> getWalls(int index);	
}

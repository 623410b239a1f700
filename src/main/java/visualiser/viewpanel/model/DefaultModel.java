/*
 * Implements AbstractModel with no data: clear does nothing, and every cell, cell-by-id and wall
 * query returns null, whatever the index or id.
 */
package visualiser.viewpanel.model;

import java.util.Collection;

import valrorex.model.objects.Cell;
import valrorex.model.objects.Wall;

public class DefaultModel implements AbstractModel{
	
	private int iterations = 0;	
	
	public DefaultModel(){
		
	}
	
	@Override
	public void clear() {
		
	}
	
	public Collection<Cell> getCells(int index) {
		return null;
	}
	
	public Cell getCellById(int id, int index) {
		return null;
	}

	public Collection<Wall> getWalls(int index) {		
		return null;
	}	
}

/*
 * Holds a tissue as cells keyed by id, the walls found on those cells keyed by id, and name tables
 * for cell and wall groups. Adding a cell also registers its walls and marks the cached bounding
 * rectangle as stale. The size and position getters all read that rectangle, which is rebuilt
 * lazily from the cells' corner points.
 */
package valrorex.model;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import valrorex.model.objects.Cell;
import valrorex.model.objects.Wall;
import valrorex.model.parser.CellsetGeometryParser;

/**
 * Class to represent a plant's tissue structure 
 */
public class Geometry implements Cloneable, Serializable {

	private static final long serialVersionUID = 625744756782972834L;
	private Hashtable<Integer, Cell> cells;
	private Hashtable<Integer, Wall> walls;

	private Hashtable<Integer, String> cellGroups;
	private Hashtable<Integer, String> wallGroups;

	private boolean dirty = true;
	private Rectangle boundingRectangle;
	public Geometry(){	
		this.cells = new Hashtable<Integer, Cell>();
		this.walls = new Hashtable<Integer, Wall>();

		this.cellGroups = new Hashtable<Integer, String>();		 				
		this.wallGroups = new Hashtable<Integer, String>();
	}

	/**
	 * Copies by re-adding each source cell, so the wall table is rebuilt from those cells' walls
	 * and the Cell objects themselves are shared with the source.
	 */
	public Geometry(Geometry source) {

		cells = new Hashtable<Integer, Cell>();
		walls = new Hashtable<Integer, Wall>();
		for (Cell cell: source.getCells()) {
			addCell(cell);
		}

		cellGroups = (Hashtable<Integer, String>) source.cellGroups.clone();
		wallGroups = (Hashtable<Integer, String>) source.wallGroups.clone();
		dirty = true;		
	}

	public void addCell(Cell c){
		cells.put(c.getId(), c);
		// A wall whose id is already present replaces the earlier entry, so a wall listed on two
		// cells is stored once.
		for (Wall w: c.getWalls()) {
			walls.put(w.getId(), w);
		}
		dirty = true;
	}

	/**
	 * Returns the live values view of the table, so later addCell calls show up in it.
	 */
	public Collection<Cell> getCells(){
		return cells.values();
	}
	
	/**
	 * @return Returns the cell count.
	 */
	public int getCellCount()
	{
		return cells.size();
	}

	public Collection<Wall> getWalls(){
		return walls.values();
	}

	public Cell getCellById(int id) {
		return cells.get(id);
	}

	public void addCellGroupName(Integer cellGroupId, String cellGroupName) { 
		cellGroups.put(cellGroupId,cellGroupName);
	}

	public String getCellGroupNameById(Integer groupId){
		return cellGroups.get(groupId);
	}

	public void addWallGroupName(Integer wallGroupId, String wallGroupName) { 
		wallGroups.put(wallGroupId,wallGroupName);
	}

	public String getWallGroupNameById(Integer wallGroupId){
		return wallGroups.get(wallGroupId);
	}


	public static Geometry parseXMLString(String s) {
		CellsetGeometryParser cgp = new CellsetGeometryParser();
		return cgp.getGeometryFromString(s);
	}

	public int getMinY() {
		return (int) getBoundingRectangle().getMinY();
	}

	public int getMinX() {
		return (int) getBoundingRectangle().getMinX();
	}
	
	
	public int getTissueWidth() {
		return (int) getBoundingRectangle().getWidth();
	}
	
	public int getTissueHeight() {
		return (int) getBoundingRectangle().getHeight();
	}

	/**
	 * Lets callers force a rebuild of the bounding rectangle after changing cell points without
	 * calling addCell.
	 */
	public void setGeometryChanged(boolean b) {
		dirty = b;
	}

	public Rectangle getBoundingRectangle() {
		// recomputed only after the cell set has changed
		if (dirty) {
			boundingRectangle = new Rectangle();

			int xmin = Integer.MAX_VALUE,
			xmax = 0,
			ymin = Integer.MAX_VALUE,
			ymax = 0;

			Iterator<Cell> ito = cells.values().iterator();

			while(ito.hasNext()) {			
				Cell cell = ito.next();
				int [] xPoints = cell.getXpoints();
				int [] yPoints = cell.getYpoints();
				// Assumes each cell's y array is at least as long as its x array. Example: x
				// {2,10,6} and y {3,3,9} give bounds at x 2, y 3 with width 8 and height 6.
				for (int i = 0;i < xPoints.length;i++){
					if (xPoints[i] < xmin) xmin = xPoints[i];
					if (xPoints[i] > xmax) xmax = xPoints[i];
					if (yPoints[i] < ymin) ymin = yPoints[i];
					if (yPoints[i] > ymax) ymax = yPoints[i];
				}
			}
			boundingRectangle.setBounds(xmin, ymin, xmax-xmin, ymax-ymin);		
			dirty = false;
		} 
		// A copy is returned so callers cannot alter the cached rectangle.
		return (Rectangle) boundingRectangle.clone();
	}




	/**
	 * super.clone is shallow, so the clone shares the cell, wall and group tables with this
	 * geometry.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

} // End of class

/*
 * Models one cell as an ordered list of walls whose points chain into a closed border. The
 * constructor calls checkCircuit, which requires each wall's tail to be the next wall's head and
 * the last tail to return to the first head. getBorderPoints joins the walls' points into one
 * closed polygon, and getXpoints and getYpoints split it into coordinate arrays. getXpoints also
 * records the count that sizeOfPoints returns, so it must be called first.
 */
package valrorex.model.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import valrorex.model.exceptions.ImproperlyStructuredCellWallsException;

public class Cell implements Serializable {

	private static final long serialVersionUID = -8009757216165287783L;
	private int id;
	private int groupId;
	private boolean truncated;
	private List<Wall> walls;

	// Number of border points, updated by getXpoints()
	private int npoints = 0;

	/**
	 * The walls list is kept as given, not copied. ImproperlyStructuredCellWallsException must be
	 * unchecked, since this constructor declares no exceptions while checkCircuit can throw it.
	 */
	public Cell(int id, int group, List<Wall> walls) {
		this.id = id;
		this.groupId = group;
		this.truncated = false;
		this.walls = walls;
		checkCircuit();
	}

	/**
	 * Each wall is copied with Wall's copy constructor, which gives it its own point list, so
	 * changing which points a copied wall holds leaves the source cell untouched.
	 */
	public Cell(Cell cell) {
		this.id = cell.id;
		this.groupId = cell.groupId;
		this.truncated = cell.truncated;
		List<Wall> newWalls = new ArrayList<Wall>(cell.walls.size());
		for (int i = 0; i < cell.walls.size(); i++) {
			newWalls.add(new Wall(cell.walls.get(i)));
		}
		this.walls = newWalls;
	}

	public int getId() {
		return id;
	}

	public void setGroup(int group) {
		this.groupId = group;
	}

	public int getGroup() {
		return groupId;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public List<Wall> getWalls() {
		return walls;
	}

	public List<Point> getBorderPoints() {
		LinkedList<Point> border = new LinkedList<Point>();

		for (Wall w : walls) {
			List<Point> points = w.getPoints();
			// To ensure walls are continuous
			assert (border.isEmpty() || border.getLast().equals(
					points.get(0)));
			// In case 2 walls joint at the same point, remove the last
			// joint point.
			if (!border.isEmpty()) {
				// Example: walls [A,B], [B,C], [C,A] build A,B, then A,B,C, then A,B,C,A, a closed
				// border of four points whose first and last match.
				border.removeLast();
			}

			border.addAll(points);
		}
		assert border.getFirst().equals(border.getLast());
		return border;
	}

	public int[] getXpoints() {

		// It's better to use <x,y> pairs to get an order on x and y.
		List<Point> points = getBorderPoints();

		int length = points.size();

		int[] xpoints = new int[length];

		for (int i = 0; i < length; i++) {
			Point point = points.get(i);
			xpoints[i] = point.getX();

		}

		// sizeOfPoints reads this; it stays 0 until getXpoints runs, and getYpoints does not
		// update it.
		npoints = xpoints.length;

		return xpoints;
	}

	public int[] getYpoints() {

		List<Point> points = getBorderPoints();

		int length = points.size();

		int[] ypoints = new int[length];

		for (int i = 0; i < length; i++) {
			Point point = points.get(i);
			ypoints[i] = point.getY();

		}

		return ypoints;
	}

	public int sizeOfPoints() {
		return npoints;
	}

	@Override
	public boolean equals(Object obj) {
		// Cells are equal when their ids match, whatever their group or walls; hashCode returns
		// the id to agree with this.
		if (obj instanceof Cell) {
			Cell o = (Cell) obj;
			if (this.id == o.id) {
				return true;
			}
			return false;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<cell: id=%d, group=%d%n", this.id, this.groupId));

		for (Wall w : this.walls) {
			sb.append("\t");
			sb.append(w.toString());
			sb.append("\n");
		}

		sb.append("/cell>\n");

		return sb.toString();
	}

	/**
	 * An empty wall list leaves tempTail null, so the final comparison throws
	 * NullPointerException.
	 */
	private void checkCircuit() throws ImproperlyStructuredCellWallsException {
		Point head = null;
		Point tempTail = null;

		for (Wall w : this.walls) {
			if (head == null) {
				head = w.getHead();
			}

			// Example: walls [A,B] then [C,D] fail here because B differs from C.
			if (tempTail != null && !tempTail.equals(w.getHead())) {
				throw new ImproperlyStructuredCellWallsException(this,
								"Walls of the cell fail to form a closed chain");
			}
			tempTail = w.getTail();
		}

		if (!tempTail.equals(head)) {
			throw new ImproperlyStructuredCellWallsException(this,
							"Walls of the cell fail to form a closed chain");
		}

	}

}

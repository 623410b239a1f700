/*
 * Represents a wall as an ordered polyline of points, plus an edge flag, a group, an id and the id
 * of the cell using it. Both constructors copy the point list into a new ArrayList, so reversing
 * or editing one wall's list does not touch another's. Equality and hashing depend only on the
 * points.
 */
package valrorex.model.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Wall implements Serializable {

	private static final long serialVersionUID = -5342580436224520857L;
	private List<Point> points;
	private boolean edgeWall;
	private int groupId;
	private int id;
	private int cellID;

	public Wall(List<Point> points) {
		this.points = new ArrayList<Point>(points);
		this.edgeWall = false;
		// -1 marks the group, id and cell id as not yet assigned; the parser sets them afterwards.
		this.groupId = -1;
		this.id = -1;
		this.cellID = -1;
	}
	
	public Wall(Wall wall){
		this.points=new ArrayList<Point>(wall.points);
		this.edgeWall = wall.edgeWall;
		this.groupId = wall.groupId;
		this.id=wall.getId();
		this.cellID=wall.getCellID();
	}
	
	public void setCellID(int id){
		this.cellID = id;
	}
	
	public int getCellID(){
		return this.cellID;
	}

	public boolean getEdgeWall() {
		return edgeWall;
	}

	public void setEdgeWall(boolean edgeWall) {
		this.edgeWall = edgeWall;
	}

	public int getGroup() {
		return groupId;
	}

	public void setGroup(int group) {
		this.groupId = group;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<Point> getPoints() {
		return points;
	}

	public Wall getReverse() {
		Wall newWall = new Wall(this);
		// Swaps point i with its mirror for half the list. For [A,B,C] the middle B stays in place
		// and the result is [C,B,A].
		for (int i = 0; i < newWall.points.size() / 2; i++) {
			Point temp = newWall.points.get(i);
			newWall.points.set(i, newWall.points.get(newWall.points.size() - 1 - i));
			newWall.points.set(newWall.points.size() - 1 - i, temp);
		}
		return newWall;
	}

	public Point getHead() {
		// Throws IndexOutOfBoundsException on a wall with no points, as getTail also does.
		return this.points.get(0);
	}

	public Point getTail() {
		if (this.points instanceof LinkedList) {
			return ((LinkedList<Point>) (this.points)).getLast();
		} else {
			return this.points.get(this.points.size() - 1);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Points are compared in order and ids and groups are ignored, so a wall and its reverse
		// differ unless the point sequence is symmetric.
		if (obj instanceof Wall) {
			Wall w = (Wall) obj;
			if (this.points.size() != w.points.size()) {
				return false;
			}
			for (int i = 0; i < this.points.size(); i++) {
				if (!this.points.get(i).equals(w.points.get(i))) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Uses only the size, head and tail, so a wall and its reverse share a hash even though
		// they are unequal.
		return points.size() * (getHead().hashCode() + getTail().hashCode());
	}

	@Override
	public String toString() {
		return points.toString();
	}

}

package valrorex.model.objects;

import java.io.Serializable;

/**
 * A point of a wall in integer tissue coordinates. Two points are equal when their coordinates
 * are, which is how walls chain and cells close.
 */
public class Point implements Serializable {
	private static final long serialVersionUID = 1L;
	private int x;
	private int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void incX(int dx) {
		x += dx;
	}

	public void incY(int dy) {
		y += dy;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Point) {
			Point p = (Point) obj;
			return x == p.x && y == p.y;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}

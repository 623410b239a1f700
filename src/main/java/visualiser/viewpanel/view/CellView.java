/*
 * Builds the drawable shapes for one model cell: a path through the cell's points in order, the
 * centroid as the mean of those points, and one path per wall pulled inward toward that centroid.
 * The constructor must build the contour and centroid first, because the wall paths are computed
 * from the centroid. transform moves the contour and every wall path together but leaves the
 * centroid unchanged.
 */
package visualiser.viewpanel.view;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

import valrorex.model.objects.Cell;
import valrorex.model.objects.Point;
import valrorex.model.objects.Wall;

public class CellView
{
	public static final BasicStroke stroke = new BasicStroke(1.5f);
	public static final BasicStroke thinStroke = new BasicStroke(2f);
	/**
	 * A one-element dash array repeats the 10-unit length for both the drawn segments and the gaps
	 * of the dashed stroke.
	 */
	final static float dash1[] =
		{ 10.0f };
	public static final BasicStroke dashed = new BasicStroke(
					3.0f,
					BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER,
					10.0f,
					dash1,
					0.0f);


	private double saturation = 0;
	private Cell cell;
	private boolean selected;
	private Point centroid; // polygon's centroid
	private Path2D contour;
	private Path2D[] frame;
	private double ratio = 0.2;


	public CellView(Cell cell)
	{
		contour = new Path2D.Double();
		this.cell = cell;
		this.createPolygonWithPoints();
		createFrame();
	}

	/**
	 * The centroid starts at the first point and adds up the rest, then is divided by the length
	 * of the x array to give the mean vertex position.
	 */
	private void createPolygonWithPoints()
	{
		centroid = new Point(0, 0);

		int[] xpoints = cell.getXpoints();
		int[] ypoints = cell.getYpoints();

		int size = cell.sizeOfPoints();
		for (int i = 0; i < size; i++)
		{
			int x = xpoints[i];
			int y = ypoints[i];

			if (i == 0)
			{
				contour.moveTo(x, y);
				centroid.setX(x);
				centroid.setY(y);
			}
			else
			{
				contour.lineTo(x, y);
				centroid.incX(x);
				centroid.incY(y);
			}
		}
		centroid.setX(centroid.getX() / xpoints.length);
		centroid.setY(centroid.getY() / xpoints.length);

	}

	private void createFrame()
	{

		List<Wall> walls = cell.getWalls();
		int size = walls.size();

		frame = new Path2D.Double[size];

		int j = 0;

		for (Wall w : walls)
		{

			frame[j] = new Path2D.Double();

			List<Point> points = w.getPoints();
			int i = 0;
			for (Point p : points)
			{

				int x = p.getX();
				int y = p.getY();
				double ratioX = 0;
				double ratioY = 0;
				double diffX = centroid.getX() - x;
				double diffY = centroid.getY() - y;

				// Each axis is pulled toward the centroid separately: by 20% when the point is
				// within 26 units on that axis, and by 5% when it is farther. With a centroid x of
				// 140, x=100 gives diffX=40 and newX=102, while x=130 gives diffX=10 and newX=132.
				if (Math.abs(diffX) > 26) ratioX = 0.05;
				else ratioX = 0.2;
				if (Math.abs(diffY) > 26) ratioY = 0.05;
				else ratioY = 0.2;

				double newX = x + diffX * ratioX;
				double newY = y + diffY * ratioY;

				// The first point of each wall starts that wall's own path and later points extend
				// it, so each wall stays a separate open path.
				if (i == 0)
				{
					frame[j].moveTo(newX, newY);
				}
				else
				{
					frame[j].lineTo(newX, newY);
				}
				i++;
			}
			j++;

		}

	}

	public Point getCentroid()
	{
		return centroid;
	}

	public Path2D getPolygon()
	{
		return contour;
	}

	public boolean contains(Point2D p)
	{
		return contour.contains(p);
	}

	/**
	 * Transforms the polygon according to AffineTransform at
	 * 
	 * @param at
	 */
	public void transform(AffineTransform at)
	{
		contour.transform(at);
		for (Path2D pin : frame)
		{
			pin.transform(at);
		}

	}

	public Path2D[] getFrame()
	{
		return frame;
	}

	/**
	 * Calculate and set the saturation of the cell
	 * 
	 * @param minCon
	 *                Min value for concentration
	 * @param maxCon
	 *                the Max value for concentration
	 * @param cellCon
	 * @return
	 */
	public double setSaturation(double minCon, double maxCon, double cellCon)
	{
		// Maps cellCon linearly onto the min-max range, so min 0, max 100 and cellCon 25 give
		// 0.25. Equal bounds give 0 rather than dividing by zero, and values outside the range
		// give results outside 0 to 1.
		if (maxCon == minCon)
			saturation = 0;
		else
			saturation = (cellCon - minCon) / (maxCon - minCon);
		return (saturation);
	}

	/**
	 * @return the Saturation of the cell
	 */
	public double getSaturation()
	{
		return saturation;
	}

	public boolean isSelected()
	{
		return this.selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public Cell getCell()
	{
		return cell;
	}

	public int getCellID()
	{
		return cell.getId();
	}
}

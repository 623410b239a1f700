/*
 * Draws only the outline of every cell polygon with one fixed colour and stroke, ignoring species
 * data.
 */
package visualiser.viewpanel.view.cellrendering;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.Collection;

import visualiser.viewpanel.view.CellView;

public class GeometryCellRenderer extends AbsCellRenderer
{
	private Color contourColour;
	private Stroke stroke;
	
	public GeometryCellRenderer()
	{
		this(Color.BLACK, CellView.stroke);
	}
	
	public GeometryCellRenderer(Color contourColour, Stroke stroke)
	{
		this.contourColour = contourColour;
		// Null arguments fall back to black and CellView.stroke, so drawing always has a colour
		// and stroke.
		if (this.contourColour == null) this.contourColour = Color.BLACK;
		
		this.stroke = stroke;
		if (this.stroke == null) this.stroke = CellView.stroke;
	}

	@Override
	public void drawCells(Collection<CellView> cvs, Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
		Color c = g2.getColor();
		Stroke s = g2.getStroke();
		
		for (CellView cv : cvs)
		{	
			Path2D polygon = cv.getPolygon();
			// Stroke and colour are set for each cell and the caller's values are restored after
			// the loop.
			g2.setStroke(stroke);
			
			g2.setColor(contourColour);
			g2.draw(polygon);
		}	
		g2.setColor(c);
		g2.setStroke(s);
	}
}

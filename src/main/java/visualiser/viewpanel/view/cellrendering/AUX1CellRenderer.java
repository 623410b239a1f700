/*
 * Draws each cell's walls as coloured outline segments when the species record holds a positive
 * value for that wall: green for exactly 1 and magenta for other positive values.
 */
package visualiser.viewpanel.view.cellrendering;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.List;

import valrorex.model.objects.Cell;
import valrorex.model.objects.Wall;

import visualiser.viewpanel.view.CellView;

public class AUX1CellRenderer extends AbsCellRenderer
{	


	
	 public void drawCells(Collection<CellView> cvs, Graphics g)
	 {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
		int errCount = 0;
		
		Color c = g2.getColor();
		Stroke s = g2.getStroke();
		
		for (CellView cv : cvs)
		{			
			// check if any of the walls are open
			Path2D auxs[] = cv.getFrame();
			
			try
			{
				Integer cellID = cv.getCellID();
				// The cell geometry comes from the record behind the current species record, so sr
				// must be set before drawing.
				Cell cell = sr.getRecord().getGeometry().getCellById(cellID);
				
				List<Wall> walls = cell.getWalls();
				// Wall i is matched to frame path i of the cell view by position.
				for (int i = 0; i < walls.size(); i++)
				{
					Wall w = walls.get(i);
					
					// Wall values are keyed by cell and wall ID, for example "(12_5)" for wall 5
					// of cell 12.
					String id = "(" + cellID + "_"+w.getId() +")";
					
					double value = 0;
					try
					{
						// A missing key leaves value at 0, so that wall is not drawn.
						value = sr.get(id);
					}
					catch (Exception e)
					{
						errCount++;
					}
					
					if (value > 0)
					{
						Color surfaceColour = Color.MAGENTA;
						
						if (value == 1)
						{
							surfaceColour = Color.GREEN;
						}
						
						g2.setColor(surfaceColour);
						g2.setStroke(CellView.thinStroke);
						g2.draw(auxs[i]);
					}
				}
			}
			catch (Exception e) {}
						
		}
		g2.setColor(c);
		g2.setStroke(s);
	 }
}

/*
 * Draws in blue each wall segment whose species value is positive, looking the value up under the
 * cell and wall ID, such as "(12_5)".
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

public class LAXCellRenderer extends AbsCellRenderer
{
	@Override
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
			Path2D laxs[] = cv.getFrame();
			
			try
			{
				Integer cellID = cv.getCellID();
				// Geometry comes from the current species record; if it is missing, the exception
				// skips this cell's walls without drawing.
				Cell cell = sr.getRecord().getGeometry().getCellById(cellID);
				
				List<Wall> walls = cell.getWalls();
				for (int i = 0; i < walls.size(); i++)
				{
					// looking up the ID (String) in the collection
					Wall w = walls.get(i);
					
					String id = "(" + cellID + "_"+w.getId() +")";
					
					double value = 0;
					try
					{
						// A missing key leaves value at 0, so the wall is not drawn.
						value = sr.get(id);
					}
					catch (Exception e)
					{
						errCount++;
					}
					
					// if value is above 0
					if (value > 0)
					{
						Color surfaceColour = Color.BLUE;
						
						g2.setColor(surfaceColour);
						g2.setStroke(CellView.thinStroke);
						// Frame path i belongs to wall i of the cell's wall list.
						g2.draw(laxs[i]);
					}
				}
			}
			catch (Exception e) {}						
		}
		g2.setColor(c);
		g2.setStroke(s);
	 }
}

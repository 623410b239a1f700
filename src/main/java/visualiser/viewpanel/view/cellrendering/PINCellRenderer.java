/*
 * Draws a thin red outline on the frame segment of each cell wall whose value in the inherited sr
 * exceeds 0.5. The value is looked up under the key "(cellID_wallID)". The graphics colour and
 * stroke are restored afterwards.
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

public class PINCellRenderer extends AbsCellRenderer {

	public void drawCells(Collection<CellView> cvs, Graphics g){
		// Create a Graphics2D
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Backup line colour and stroke so that they can be restored after drawing
		Color c = g2.getColor();
		Stroke s = g2.getStroke();
		for (CellView cv: cvs){
			Path2D[] pins = cv.getFrame();
			// Any exception while handling a cell, such as an unknown cell id or too few frame
			// paths, silently skips that cell's remaining walls.
			try{
				Integer cellID = cv.getCellID();
				Cell cell = sr.getRecord().getGeometry().getCellById(cellID);
				List<Wall> walls = cell.getWalls();
				// Wall i is drawn with frame path pins[i], so the walls and the frame paths must
				// be in the same order.
				for (int i=0; i<walls.size(); i++){
					Wall w = walls.get(i);
					String id = "(" + cellID + "_" + w.getId() + ")";
					boolean v=false;
					// A failed lookup leaves v false, so that wall is not drawn.
					try {v=sr.get(id)>0.5;
					} catch (Exception e) {}
					
					if (v){
						Color surfaceColour = Color.red;
						g2.setColor(surfaceColour);
						g2.setStroke(CellView.thinStroke);
						g2.draw(pins[i]);
					}
				}
			} catch (Exception e){}
		}

		// Restore colour and stroke
		g2.setColor(c);
		g2.setStroke(s);
	}
}

/*
 * Fills each cell with a colour scaled from its species value between a minimum and a maximum
 * range. The maximum comes from the figure, or from the record's 0.95 percentile value when
 * dynamic calculation is on. During playback it can only grow, so colours stay comparable across
 * iterations.
 */
package visualiser.viewpanel.view.cellrendering;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.Collection;

import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;

import visualiser.Figure;
import visualiser.viewpanel.view.CellView;
import visualiser.viewpanel.view.ColourHelper;

public class BackgroundCellRenderer extends AbsCellRenderer
{
	private double maxRange = 0;
	private double minRange = 0;
	private boolean dynamicMinMaxCalculation = true;
	/**
	 * Percentile passed to getMaxValue when the maximum is derived from the data.
	 */
	private double percentile = 0.95;

	@Override
	public void setFigure(Figure figure, int figureIndex, Record r)
	{
		super.setFigure(figure, figureIndex,r);
		maxRange = figure.getMaxRange(figureIndex);
		minRange = figure.getMinRange(figureIndex);
		
		if (dynamicMinMaxCalculation && sr != null)
		{
			maxRange = sr.getMaxValue(percentile);
		}
		// Without species data the range falls back to 0 to 1.
		if (sr == null)
		{
			maxRange = 1;
			minRange = 0;
		}
	}
	
	public void setDynamicMinMaxCalculation(boolean b) { dynamicMinMaxCalculation = b;}
	
	public double getMinRange() { return minRange; }
	public double getMaxRange() { return maxRange; }
	
	public void setMaxRange(double maxValue)
	{
		maxRange = maxValue;
	}
	
	@Override
	public void newIteration(Record r)
	{
		try
		{
			Species species = figure.getSpecies(figureIndex);
			if (r != null && species != null)
			{
				sr = r.getData(species);
				if (sr != null && dynamicMinMaxCalculation)
				{
					double newMaxRange = sr.getMaxValue(percentile);
					// Keeps the largest maximum seen, so later iterations cannot shrink the colour
					// scale.
					if (newMaxRange > maxRange) maxRange = newMaxRange;
				}
			}
			else
			{
				// A null record or species sets the maximum to 0.
				maxRange = 0;
				if (species == null) System.err.println("BackgroundCellRenderer.newIteration, species null");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void drawCells(Collection<CellView> cvs, Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
		Color c = g2.getColor();
		Stroke s = g2.getStroke();
		
		int colourBarType = cdp.getColourBarType();
		
		for (CellView cv : cvs)
		{			
			double saturation = 0;
			
			try
			{
				// Any failure in the lookup leaves saturation at 0, so the cell is drawn with the
				// lowest colour.
				double v = sr.get(cv.getCellID());
				
				saturation = cv.setSaturation(minRange, maxRange, v);
				// Clamps saturation to 0 to 1, since values can fall outside the range.
				if (saturation < 0) saturation = 0;
				else if (saturation > 1) saturation = 1;
			}
			catch (Exception e) {}
			
			Color surfaceColour;
			if (colourBarType == 0) surfaceColour = ColourHelper.numberToColorPercentage(saturation); 
			else
			{
				// Fixed hue 0.31 at full brightness: saturation 0 gives white and 1 gives the full
				// hue.
				int RGB = Color.HSBtoRGB(0.31f, (float)saturation, 1f);
		        surfaceColour = new Color(RGB);
			}

			g2.setColor(surfaceColour);		
			Path2D polygon = cv.getPolygon();
			g2.fill(polygon);
		}	
		g2.setColor(c);
		g2.setStroke(s);
	}
}

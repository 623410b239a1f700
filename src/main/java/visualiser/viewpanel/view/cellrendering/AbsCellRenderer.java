/*
 * Base for cell renderers. It keeps the figure, the index of the species it shows and that
 * species' record data for the current record; subclasses paint from this data in drawCells. Call
 * setFigure first, then newIteration for each new record.
 */
package visualiser.viewpanel.view.cellrendering;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Collection;

import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.model.recordstore.SpeciesRecord;

import visualiser.Figure;
import visualiser.viewpanel.view.CellDrawingPanel;
import visualiser.viewpanel.view.CellView;

public abstract class AbsCellRenderer
{
	protected Figure figure;
	protected int figureIndex;
	protected SpeciesRecord sr;
	protected CellDrawingPanel cdp;
	
	public void setFigure(Figure figure, int figureIndex, Record r)
	{
		this.figure = figure;
		this.figureIndex = figureIndex;
		figure.getSpecies(figureIndex);
		
		try
		{
			// With a null record the previously held species data is kept.
			if (r != null) sr = r.getData(figure.getSpecies(figureIndex));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setCellDrawingPanel(CellDrawingPanel cdp)
	{
		this.cdp = cdp;
	}	
	
	public void newIteration(Record r)
	{
		Species s = figure.getSpecies(figureIndex);
		if (r != null)
		{
			// Unlike setFigure, a null record clears the species data, so later drawing finds
			// none.
			sr = r.getData(s);
		} else sr = null;
	}
	
	public abstract void drawCells(Collection<CellView> cvs, Graphics g);
	
	/**
	 * Outlines the given cells with a dashed green stroke and restores the caller's stroke and
	 * colour; null views are skipped.
	 */
	public static void highlightCells(Collection<CellView> cvs, Graphics g)
	{
		if (cvs == null) return;
		Graphics2D g2 = (Graphics2D)g;
		Stroke s = g2.getStroke();
		Color c = g2.getColor();
		g2.setStroke(CellView.dashed);
		g2.setColor(Color.green);
		
		for (CellView cv : cvs)
		{
			if (cv != null)
			{
				g2.draw(cv.getPolygon());
			}
		}
		
		g2.setStroke(s);
		g2.setColor(c);
	}
}

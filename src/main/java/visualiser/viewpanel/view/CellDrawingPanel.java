package visualiser.viewpanel.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import valrorex.model.Geometry;
import valrorex.model.objects.Cell;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;

import visualiser.Figure;
import visualiser.viewpanel.controller.CDPController;
import visualiser.viewpanel.view.cellrendering.AUX1CellRenderer;
import visualiser.viewpanel.view.cellrendering.AbsCellRenderer;
import visualiser.viewpanel.view.cellrendering.BackgroundCellRenderer;
import visualiser.viewpanel.view.cellrendering.GeometryCellRenderer;
import visualiser.viewpanel.view.cellrendering.LAXCellRenderer;
import visualiser.viewpanel.view.cellrendering.PINCellRenderer;

/**
 * Draws the current record through an ordered list of renderers, then the species title, colour
 * bar and close icon. Cell positions come from the transform at, which is pushed into every
 * CellView.
 */
public class CellDrawingPanel extends JPanel {
														
	protected CDPController controller;
	
	private static final int COLOUR_BAR_XOFFSET = 100;
	private static final double PREFERRED_EXTENT = 0.9;

	protected Collection<CellView> cellsView;

	protected Figure figure;

	protected int figureIndex;

	protected Species selectedSpecies;

	/** Bounds based on the calculations of the realTime values. */
	protected boolean dynamicMinMaxCalculation = true;
	
	protected ArrayList<AbsCellRenderer> cellRenderers;

	private Color backgroundColour = Color.WHITE;

	protected AffineTransform at = new AffineTransform(1.0f, 0, 0, 1.0f, 0, 0);

	protected Shape titleShape;

	private ImageIcon RGBcolourBarIcon = new ImageIcon(getClass().getResource(
			"colour bar.png"));

	private ImageIcon closeIcon = new ImageIcon(getClass().getResource(
			"fileclose.png"));	
	
	private ImageIcon greenColourBarIcon = new ImageIcon(getClass()
			.getResource("green colour bar.png"));

	/** 0 for the RGB colour bar, 1 for the green one. */
	private int colourBarType = 0;

	private int closeIconX = 0;
	private int closeIconY = 0;
	private int id = -1;
	
	private boolean isExporting = false;
	
	public CellDrawingPanel(int id){
		this(id,null,0);
	}

	public CellDrawingPanel(int id,Figure f,int index) {
		this.id = id;
		this.figure = f;
		this.figureIndex = index;
		
		// List order is drawing order. Slot 0 is the species renderer that setFigureIndex may
		// replace, so it must always exist.
		cellRenderers = new ArrayList<AbsCellRenderer>();
		addCellRenderer(new BackgroundCellRenderer());
		
		setBackground(backgroundColour);
		addCellRenderer(new GeometryCellRenderer());
		
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		titleShape = getSpeciesTitleShape(getSpecies());

	}

	public void addCellRenderer(AbsCellRenderer acr) {
		acr.setCellDrawingPanel(this);
		this.cellRenderers.add(acr);
	}

	public void removeCellRenderer(String name) {
		// A renderer is named by its class's simple name, e.g. "PINCellRenderer".
		cellRenderers.removeIf(r -> r.getClass().getSimpleName().equals(name));
	}

	public void resetCellRenderers() {
		cellRenderers.clear();
	}

	public void setController(CDPController controller) {
		this.controller = controller;
	}

	/**
	 * From the spinner, s is the absolute zoom. Otherwise s-1 is added to the current zoom, e.g.
	 * 2.0 with s=1.05 becomes 2.05, a step ratio of 1.025.
	 */
	public void applyTransform(double s, double tx, double ty,
			boolean isChangedBySpinner) {
		double zoomRatio = figure.getZoomRatio();

		double oldRatio = zoomRatio;
		
		if (!isChangedBySpinner) {
			if (s < 1) {
				zoomRatio -= (1 - s);
			} else if (s > 1) {
				zoomRatio += (s-1);
			}
		} else {
			zoomRatio = s;
		}

		
		// The floor stops repeated zoom-out steps from reaching zero, which would make oldRatio
		// divide by zero on the next call.
		if (zoomRatio < 0.01) {
			zoomRatio = 0.01;
		}
		
		double ratio = (1.0 / oldRatio * zoomRatio);
		
		// This step transform scales about the panel centre after shifting by tx,ty. figure must
		// be non-null.
		at.setToIdentity();
		
		at.translate(-getWidth()/2,-getHeight()/2);
		
		at.scale(ratio, ratio);
		
		at.translate(tx+getWidth()/2,ty+getHeight()/2);
		
		setTransform(at);
		
		// Folds this step into the stored translation: old translation times ratio plus the step's
		// own. initCellsView(false) reads it back.
		figure.setTxTy(figure.getTxTy()[0]*ratio + at.getTranslateX(),
						figure.getTxTy()[1]*ratio + at.getTranslateY());
		
		figure.setZoomRatio(zoomRatio);
		
		repaint();
			
	}
	/**
	 * Sets the zoom ratio 
	 * @param s double value for the zoom (1 equals 100%, 0.1 equals 10%, 2 equals 200%, etc...)
	 */
	public void setZoomRatio(double s) {
		if (figure != null){
			figure.setZoomRatio(s);
		}
		// Sets an absolute scale but keeps the current translation, so the geometry origin stays
		// where it was on screen.
		at.setTransform(s, 0, 0, s, at.getTranslateX(), at.getTranslateY());
		
		setTransform(at);
		repaint();
	}
	/**
	 * Gets the zoom ratio
	 * @return zoom ratio as a double value (1 equals 100%)
	 */
	public double getZoomRatio() { 
		return figure.getZoomRatio(); 
	}
	/**
	 * Calculates the 'fitting' zoom ratio. This is the ratio needed to draw
	 * the tissue on the screen as big as possible. 
	 * @return the zoom ratio (1 equals 100%), at least 0.01
	 */
	public double getFitZoomRatio() {
		Record currentRecord = controller.getRecord();
		if (currentRecord != null) {
			Geometry g = currentRecord.getGeometry();
			// The width divisor leaves out the colour bar plus a 10 pixel margin. Tissue 500x400
			// in an 800x600 panel gives z1 = 0.67, z2 = 500/690 = 0.72, and min(1.35, 1.24) =
			// 1.24.
			double z1 = g.getTissueHeight() / this.getSize().getHeight();
			double z2 = g.getTissueWidth()
					/ (this.getSize().getWidth() - COLOUR_BAR_XOFFSET - 10);
			// taking 90% of the panel for drawing
			double z3 = Math.min((PREFERRED_EXTENT / z1),
					(PREFERRED_EXTENT / z2));

			if (z3 <= 0.01)
				z3 = 0.01;

			// Rounding is always downward: to hundredths up to 0.2 and to tenths above, so 1.24
			// becomes 1.2. A zero-size panel ends at 0.01.
			if (z3 <= 0.2)
				z3 = Math.floor(z3 * 100) / 100;
			if (z3 > 0.2)
				z3 = Math.floor(z3 * 10) / 10;

			return z3;
		}
		// Without a record the fit zoom is 100%.
		return 1;
	}
	/**
	 * Sets the zoomratio to a value (so that the tissue is drawn as big as possible
	 * on the screen).
	 */
	public void setFitZoomRatio() {
		double zoomRatio = getFitZoomRatio();

		setZoomRatio(zoomRatio);
	}
	/**
	 * Gets the title shape for a figural species. The name of 
	 * the species is drawn on the panel. For example: Area
	 * @param species the species whose public name is drawn
	 * @return the title outline, or null if the species has no public name
	 */
	private Shape getSpeciesTitleShape(Species species) {
		if (species != null && species.getPublicName() != null
				&& species.getPublicName().length() != 0) {
			// The outline sits at fixed panel coordinates (20, 40) and is not moved by the cell
			// transform, so it stays put while panning.
			Font font = new Font("Helvetica", Font.BOLD, 20);
			TextLayout text = new TextLayout(species.getPublicName(), font,
					new FontRenderContext(null, false, false));
			int x = 20; // static x position of the title

			int y = 2 * 20;
			AffineTransform textAt = new AffineTransform();
			textAt.translate(x, y);
			return text.getOutline(textAt);
		}
		return null;
	}
	/**
	 * Initializes all the collection of cellviews and the transform applied to the geometry.
	 * Also initializes the cellrenderers.
	 * @param initial when true refits the zoom and recentres the geometry
	 */
	public synchronized void initCellsView(boolean initial) {
		Record currentRecord = controller.getRecord();
		// New CellView objects are built on every call, so views held from before refer to the old
		// ones. Synchronized with paintComponent so painting never sees a half-built list.
		this.cellsView = new ArrayList<CellView>();
		if (currentRecord != null){
			Geometry g = currentRecord.getGeometry();
			Collection<Cell> cells = g.getCells();
			for (Cell cell : cells){
				CellView view = new CellView(cell);
				cellsView.add(view);
			}
			
			titleShape = getSpeciesTitleShape(getSpecies());
			
			// Fitting happens only once per figure or when initial is requested, and only when
			// there are cells.
			if (cells != null && cells.size() > 0 && (figure.isFirstVisualisation() || initial)){
				setFitZoomRatio();
				figure.setFirstVisualisation(false);
			}
			
			Rectangle r = g.getBoundingRectangle();
			double zoomRatio = figure.getZoomRatio();
			if (initial){
				// Centres the tissue vertically and places it a quarter of the way into the width
				// left of the colour bar. Width 800 and scaled tissue width 400 give an x offset
				// of (800-100-400)/4 = 75.
				at.setTransform(zoomRatio, 0, 0, zoomRatio,
						-(r.x*zoomRatio)+((this.getWidth()-COLOUR_BAR_XOFFSET-r.width*zoomRatio)/4.0),
						-(r.y*zoomRatio)+((this.getHeight()-r.height*zoomRatio)/2.0));
				
				double tx = -(r.x*zoomRatio)+((this.getWidth()-COLOUR_BAR_XOFFSET-r.width*zoomRatio)/4.0);
				double ty = -(r.y*zoomRatio)+((this.getHeight()-r.height*zoomRatio)/2.0);
				// Stored so later non-initial calls rebuild the same placement.
				figure.setTxTy(tx, ty);
			} else {
				at.setTransform(zoomRatio, 0, 0, zoomRatio,
					figure.getTxTy()[0], figure.getTxTy()[1]);
			}
			
			setTransform(at);
		}
		
		// Renderers are told about every new record, including a null one.
		for (AbsCellRenderer acr : cellRenderers){
			acr.newIteration(currentRecord);
		}
	}

	public Figure getFigure() {
		return this.figure;
	}

	public void setFigure(Figure f, int index) {
		this.figure = f;
		setFigureIndex(index);
	}

	public int getFigureIndex() {
		return this.figureIndex;
	}

	public void setFigureIndex(int index) {
		// Uses figureIndex as it stood before this call; it is updated further down.
		this.dynamicMinMaxCalculation = figure.getMaxRange(this.figureIndex) <= 0;

		boolean newSpecies = false;

		if (selectedSpecies == null) {
			this.selectedSpecies = figure.getSpecies(index);
			newSpecies = true;
		}

		if (!newSpecies && !figure.getSpecies(index).equals(selectedSpecies)) {
			newSpecies = true;
			this.selectedSpecies = figure.getSpecies(index);
		}

		// Slot 0 is swapped only when the species changes. CELL gets the background renderer, and
		// CELL_WALL named PIN or starting with AUX or LAX gets its own. Other wall species keep
		// the current one.
		if (newSpecies) {
			titleShape = getSpeciesTitleShape(this.selectedSpecies);

			// check the species type
			// chose the first renderer based on the species type.
			switch (selectedSpecies.getType()) {
			case CELL: // background colour rendering
				if (!(cellRenderers.get(0) instanceof BackgroundCellRenderer)) {
					cellRenderers.set(0, new BackgroundCellRenderer());
				}
				break;
			case CELL_WALL: // wall colour rendering

				// eg PIN1 renderer
				if (selectedSpecies.getName().equals("PIN")) {
					
					if (!(cellRenderers.get(0) instanceof PINCellRenderer)) {
						cellRenderers.set(0, new PINCellRenderer());
					}
				} else
				// eg AUX1 renderer
				if (selectedSpecies.getName().startsWith("AUX")) {
					if (!(cellRenderers.get(0) instanceof AUX1CellRenderer)) {
						cellRenderers.set(0, new AUX1CellRenderer());
					}
				} else
				// eg LAX renderer
				if (selectedSpecies.getName().startsWith("LAX")) {
					if (!(cellRenderers.get(0) instanceof LAXCellRenderer)) {
						cellRenderers.set(0, new LAXCellRenderer());
					}
				}
				break;
			default:
				break;
			}

			// refrence back to this component
			cellRenderers.get(0).setCellDrawingPanel(this);
		}

		this.figureIndex = index;
		
		for (AbsCellRenderer acr : cellRenderers)
			acr.setFigure(figure, index,controller.getRecord());
		
		repaint();
	}

	public Species getSpecies() {

		if (selectedSpecies != null)
			return selectedSpecies;

		// The placeholder is returned but never stored. Its empty public name yields no title.
		return new Species("", "", null);
	}

	public int getId(){
		return id;
	}
	
	//the colourBar type (rgb or green)
	public int getColourBarType()
	{
		return colourBarType;
	}
	
	/* draw the colour bar */
	private void paintColourBar(double minValue, double maxValue, int noDivisions,
			Graphics2D g2) {

		ImageIcon colourBarIcon;
		
		if (colourBarType == 0)
			colourBarIcon = RGBcolourBarIcon;
		else
			colourBarIcon = greenColourBarIcon;
		
		int imageWidth = colourBarIcon.getIconWidth();
		int imageHeight = colourBarIcon.getIconHeight();
		// The bar sits COLOUR_BAR_XOFFSET pixels from the right of the visible area, vertically
		// centred, so scrolling does not move it.
		int x = (int) (getVisibleRect().getWidth() - COLOUR_BAR_XOFFSET + getVisibleRect().getX());
		int y = (int) ((getVisibleRect().getHeight()-imageHeight)/2+getVisibleRect().getY());

		g2.drawImage(colourBarIcon.getImage(), x, y, null);

		double divH = (double) (imageHeight-15) / noDivisions;
		double range = maxValue - minValue;

		int lblX = x + imageWidth + 10;

		/* font colour */
		if (getColourBarType() == 0)
			g2.setColor(Color.BLACK);
		
		if (getColourBarType() == 1)
			g2.setColor(Color.BLACK);

		// Draws noDivisions+1 labels, maximum at the top down to minimum at the bottom. With 0..9
		// and 9 divisions they read 9.0 down to 0.0.
		for (int i = noDivisions; i >= 0; i--) {
			double d = minValue + (1 - i / (double) noDivisions) * range;
			String s = String.format("%.1f", d);

			int lblY = (int) (y + i * divH)+10;

			g2.setBackground(Color.WHITE);
			g2.drawString(s, lblX, lblY);
		}
	}
	
	public synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		Graphics2D g2 = (Graphics2D) g;

		Record r = controller.getRecord();
		boolean backgroundRenderer = false;
		if (r != null && cellsView != null) {	
			double maxRange = 0;
			for (AbsCellRenderer acr : cellRenderers) {
				if (acr instanceof BackgroundCellRenderer) {
					backgroundRenderer = true;
					maxRange = ((BackgroundCellRenderer) acr).getMaxRange();
					// The background maximum is rounded up before drawing so cell colours and bar
					// labels share a whole-number top.
					maxRange = Math.ceil(maxRange);
					((BackgroundCellRenderer) acr).setMaxRange(maxRange);
				}

				acr.drawCells(cellsView, g);
			}

			/* draw the species name on the graphics */
			if (titleShape != null) {
				/* font colour */
				if (getColourBarType() == 0)
					g2.setColor(Color.BLACK);
				
				if (getColourBarType() == 1)
					g2.setColor(Color.BLACK);
				
				g2.fill(titleShape);

				// The colour bar is drawn only when both a background renderer and a title are
				// present.
				if (backgroundRenderer) {
					paintColourBar(0, Math.ceil(maxRange), 9, g2);
				}
			}
			
			AbsCellRenderer.highlightCells(controller.getSelectedCellViews(),g);
			
			if (!isExporting){
				// The icon position is recorded on each paint and reused by isPressedCloseIcon.
				// During export the icon is left out and the last position is kept.
				closeIconX = (int) (getVisibleRect().getWidth()+getVisibleRect().getX()-10-closeIcon.getIconWidth());
				closeIconY = (int) ((getVisibleRect().getY()+10));
				
				g2.drawImage(closeIcon.getImage(), closeIconX, closeIconY , null);
			}
		}
	}


	/**
	 * Returns the first view in list order that contains p; initCellsView must have run first.
	 */
	public CellView pointInCell(Point p){
		for (CellView view : cellsView){
			if (view.contains(p)){
				return view; 
			}
		}
		
		return null;
	}

	
	public void setExporting(boolean b){
		this.isExporting=b;
	}
	
	public boolean isPressedCloseIcon(Point p){
		double x = p.getX();
		double y = p.getY();
		
		// the close icon area is 22x22 pixels
		if ((x >= closeIconX) && 
			(x <= closeIconX+22) && 
			(y >= closeIconY) &&
			(y <= closeIconY+22)){
			return true;
		}
		
		return false;
	}
	
	/** set colourbar type */
	public void setColourBar(int i) 
	{
		this.colourBarType = i;
	}

	/**
	 * Returns null when no view has that id.
	 */
	public CellView getCellViewById(int id) {
		for (CellView view : cellsView){
			if (view.getCellID() == id)
				return view;
		}
		return null;
	}
	
	private void setTransform(AffineTransform at){
		// Keeps the given transform object itself and applies it to each CellView.
		this.at = at;
		
		if (cellsView != null){
			for (CellView view : cellsView){
				view.transform(at);
			}
		}
	}
}

/*
 * Turns mouse input on one CellDrawingPanel into selection, panning and zooming. It also keeps the
 * record and the selected cell views, which the panel reads back when it draws and highlights.
 * Clicks hit-test the panel, replace the selection and report it to the owning VisualiserTab.
 * Drags and wheel turns go through the tab's applyTransform with the panel's id. Selection changes
 * from elsewhere arrive through the ViewPanelActionListener methods.
 */
package visualiser.viewpanel.controller;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import valrorex.model.ITabHistDataProvider;
import valrorex.model.objects.Cell;
import valrorex.model.recordstore.Record;

import visualiser.Figure;
import visualiser.viewpanel.view.CellDrawingPanel;
import visualiser.viewpanel.view.CellView;
import visualiser.viewpanel.view.tabs.VisualiserTab;

public class CDPController extends MouseAdapter 
	implements MouseListener,ICDPController,ViewPanelActionListener {
	
	private ITabHistDataProvider dp;
	private CellDrawingPanel view;
	private Record currentRecord;
	/** The list of user selected cell views. */
	Collection<CellView> selectedCellViews;
	private Point mousePressedPoint = null;
	
	/** The list of view panel listeners. */
	LinkedList<ViewPanelActionListener> listeners = new LinkedList<ViewPanelActionListener>();
	VisualiserTab tab;
	
	/**
	 * Registers for wheel, button and motion events on the panel and hands the panel this
	 * controller, since the panel reads the record and selection back through it.
	 */
	public CDPController(VisualiserTab parent,ITabHistDataProvider dp,CellDrawingPanel view){
		this.dp = dp;
		this.tab=parent;
		this.view = view;
		this.selectedCellViews = new ArrayList<CellView>();
		
		view.addMouseWheelListener(this);
		view.addMouseListener(this);
		view.addMouseMotionListener(this);
		view.setController(this);
	}
	
	public ITabHistDataProvider getModel() {
		return dp;
	}


	public void setRenderPanel(CellDrawingPanel view) {
		this.view = view;
		view.setController(this);
	}
	
	/**
	 * Returns null when no record is set or when reading the geometry throws; the exception is
	 * only printed.
	 */
	public Collection<Cell> getCells() {
		if (currentRecord!=null){
			try {
				return currentRecord.getGeometry().getCells();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public Record getRecord(){
		return currentRecord;
	}
	
	/**
	 * The record must be stored before initCellsView, which reads it back through getRecord to
	 * rebuild the cell views and the transform. A null record drops the selection; otherwise each
	 * kept selected view is announced to the tab again with the new record.
	 */
	public void setRecord(Record r,boolean initial){
		this.currentRecord = r;
		view.initCellsView(initial);
		
		if (r == null)
			selectedCellViews.clear();
			
		
		for (CellView cv : selectedCellViews){
			if (cv != null)
				tab.fireCellSelected(currentRecord,cv.getCell());
		}
		
		view.repaint();
	}

	public void mouseClicked(MouseEvent e) {
		if (currentRecord != null){
			for (CellView cv : selectedCellViews)
				if (cv != null)
					cv.setSelected(false);
			selectedCellViews.clear();
			
			Point p = e.getPoint();
			CellView cv = view.pointInCell(p);
			if (cv != null){
				cv.setSelected(true);
				selectedCellViews.add(cv);
				tab.fireCellSelected(currentRecord,cv.getCell());
			} else					
				tab.fireCellUnselected();
			
			view.repaint();
			
			// The close icon only closes this panel while the figure has more than one selected
			// species, so the last panel stays open.
			if (view.isPressedCloseIcon(p)){
				int n=tab.getFigure().getSelectedSpeciesCount();
				if (n > 1)				
					tab.closeVisualiserPanel(view.getId());
			}
		}
	}
	
	public void mousePressed(MouseEvent e) {
		Point p = e.getPoint();
		this.mousePressedPoint = p;
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {}

	public void mouseDragged(MouseEvent e) {
		if (mousePressedPoint != null){
			Point p = e.getPoint();
			double tx = p.x - mousePressedPoint.getX();
			double ty = p.y - mousePressedPoint.getY();
			
			tab.applyTransform(view.getId(),1,tx,ty,false);
			
			// Moving the anchor to the current point makes each drag event apply only the offset
			// since the previous event, at scale 1.
			mousePressedPoint = p; 
		}
	}
	
	public void mouseMoved(MouseEvent e) {
		Point p = e.getPoint();
		if (view.isPressedCloseIcon(p))
			view.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		else 
			view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		super.mouseMoved(e);
	}
	
	public void mouseWheelMoved(MouseWheelEvent e){
		if (currentRecord != null){
			Point p = e.getPoint();
			
			int notches = e.getWheelRotation();
			// Any positive rotation shrinks by 5 percent and zero or negative enlarges by 5
			// percent, whatever the notch count.
			double sx = notches > 0 ?0.95 : 1.05;
			double sy = sx;
			// For a pointer at x 200 and a scale of 0.95, tx is 200 × 0.05 = 10.
			double tx = p.x * (1-sx);
			double ty = p.y * (1-sy);
			
			tab.applyTransform(view.getId(),sx,tx,ty,false);
			tab.setSpinnerValue();
		}
	}
	
	public void setFigure(Figure figure,int index){
		view.setFigure(figure,index);
	}
	
	public Collection<CellView> getSelectedCellViews(){
		return selectedCellViews;
	}
	
	public void fireCellUnselected(int simID) {
		for (CellView cv : selectedCellViews)
			if (cv != null)
				cv.setSelected(false);
		selectedCellViews.clear();
		view.repaint();
	}

	/**
	 * Replaces the selection with the panel's view whose cell id matches selectedCell; nothing
	 * happens while no record is set, and simID is not read.
	 */
	public void fireCellSelected(int simID, Record record, Cell selectedCell) {
		if (currentRecord != null){
			if (selectedCellViews.size() > 0){
				for (CellView cv : selectedCellViews)
					if (cv != null)
						cv.setSelected(false);
			}
			
			selectedCellViews.clear();
			CellView cv = view.getCellViewById(selectedCell.getId());
			if (cv != null)
				cv.setSelected(true);
			selectedCellViews.add(cv);
			
			view.repaint();
		}
	}
}

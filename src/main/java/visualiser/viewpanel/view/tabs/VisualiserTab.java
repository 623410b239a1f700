/*
 * A panel for one simulation, identified by mSimID, that lays out a grid of VisualiserPanels, one
 * for each selected species of a Figure, each with its own CellDrawingPanel view and
 * CDPController. setFigure grows or shrinks the panel list to the selected-species count and hands
 * each panel its species and the current record. Records, iterations, zoom, transforms and
 * cell-selection events are fanned out to the panels; selection events are also passed on to the
 * IVisualiser. mZoomRatio holds the tab's shared zoom, which new panels start with.
 */
package visualiser.viewpanel.view.tabs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import valrorex.model.objects.Cell;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;

import visualiser.Figure;
import visualiser.IVisualiser;
import visualiser.viewpanel.controller.CDPController;
import visualiser.viewpanel.view.CellDrawingPanel;
import visualiser.viewpanel.view.VisualiserPanel;

public class VisualiserTab extends JPanel {
    
    private static final long serialVersionUID = 1L;
    public static final ImageIcon addIcon = new ImageIcon(VisualiserTab.class.getResource("add.gif"));
    public static final ImageIcon closeIcon = new ImageIcon(VisualiserTab.class.getResource("cross.gif"));
    private Record mRecord;
    private List<VisualiserPanel> mVisPanels;
    private IVisualiser mvis;
    private Figure mFigure;
    private JPanel mJpMain;
    /**
     * Used to fetch records from the history provider and to tag cell-selection events.
     */
    private int mSimID = 0;
    private int mMaxIterations = 10;
    private GridLayout mTabLayout;
    /**
     * Follows the first panel's zoom after transforms and homogenising.
     */
    private double mZoomRatio = 1.0;

    public VisualiserTab(IVisualiser vis, Figure figure, int simID) {
	mvis = vis;
	setLayout(new GridLayout(0, 1));
	// A null figure falls back to a single auxin cell-species figure.
	if (figure == null)
	    mFigure = new Figure(new Species("auxin", "Auxin", Species.Type.CELL), 0.0, 0.0);
	else
	    mFigure = figure;

	// initComponents must run first, because setFigure reads the last panel's index and lays out
	// mJpMain.
	initComponents();
	setFigure(mFigure);

	mSimID = simID;
    }

    public void setLoadedSpecies(Species[] species) {
	mFigure.setSpecies(species);
	for (VisualiserPanel vp : mVisPanels)
	    vp.setLoadedSpecies(species);
    }

    public int getSimID() {
	return mSimID;
    }

    private void initComponents() {
	mTabLayout = new GridLayout(0, 1);
	mJpMain = new JPanel(mTabLayout);
	mJpMain.setPreferredSize(new Dimension(750, 400));
	mJpMain.setBackground(Color.WHITE);
	mVisPanels = new ArrayList<VisualiserPanel>();

	// The first panel always gets index 0, so the list never starts empty.
	int vpIndex = 0;
		CellDrawingPanel view = new CellDrawingPanel(vpIndex);
		view.setZoomRatio(mZoomRatio);
		CDPController controller = new CDPController(this,
				mvis.getTabHistDataProvider(), view);
		VisualiserPanel vpanel = new VisualiserPanel(vpIndex, mvis, view,
				controller, this);
		vpanel.setZoomValue(mZoomRatio);
		vpanel.setMaxIteration(mMaxIterations);
	mVisPanels.add(vpanel);
	mJpMain.add(vpanel);
	this.add(mJpMain);
    }

    public void setFigure(Figure figure) {	
    	// For example, with 3 selected species and 1 existing panel (index 0), the loop below adds
    	// panels with indices 1 and 2.
    	int panelNO = figure.getSelectedSpeciesCount();
    	mTabLayout = new GridLayout(0, figure.getNoColumns());
    	mJpMain.setLayout(mTabLayout);
    	if (panelNO > mVisPanels.size()) {
    		// Each new panel takes the index after the last panel's, so no two panels share an
    		// index even after a panel was closed, and starts at the tab's zoom.
    		for (int i = mVisPanels.size(); i < panelNO; i++) {
			int index = mVisPanels.get(mVisPanels.size() - 1).getIndex() + 1;
			CellDrawingPanel view = new CellDrawingPanel(index);
			view.setZoomRatio(mZoomRatio);
			CDPController controller = new CDPController(this, mvis.getTabHistDataProvider(), view);
			VisualiserPanel vpanel = new VisualiserPanel(index, mvis, view,
					controller, this);
		vpanel.setMaxIteration(mMaxIterations);
		mVisPanels.add(vpanel);
		mJpMain.add(vpanel);
	    }
	} else if (panelNO < mVisPanels.size()) {
	    // Panels are removed from the end, so the first panelNO keep their positions. Counting
	    // down keeps i valid after each removal.
	    for (int i = mVisPanels.size() - 1; i >= panelNO; i--) {
			VisualiserPanel vpanel = mVisPanels.get(i);
			mVisPanels.remove(i);
			mJpMain.remove(vpanel);
	    }
	}
	// Re-lays out mJpMain after panels were added or removed.
	validate();

	// Panel i shows the i-th selected species index and receives the current record, with both
	// flags true.
	for (int i = 0; i < figure.getSelectedSpeciesCount(); i++) {
	    VisualiserPanel vp = mVisPanels.get(i);
	    vp.setFigure(figure, figure.getSelectedSpeciesIndex()[i]);
	    vp.setRecord(getRecord(), true, true);
	}
	// Stored last, so closeVisualiserPanel later uses this figure's column count.
	mFigure = figure;
    }

    /**
     * Matches panels by getIndex, not by list position. If no panel matches, the layout is still
     * rebuilt.
     */
    public void closeVisualiserPanel(int i) {
	for (VisualiserPanel panel : mVisPanels)
	    if (panel.getIndex() == i) {
		mVisPanels.remove(panel);
		// Breaking right after the removal stops the for-each from continuing over the modified
		// list, which would throw ConcurrentModificationException.
		break;
	    }
	// The whole content is rebuilt in a fresh mJpMain. A single remaining panel gets one column.
	this.removeAll();
	if (mVisPanels.size() == 1)
	    mTabLayout = new GridLayout(0, 1);
	else
	    mTabLayout = new GridLayout(0, mFigure.getNoColumns());
	mJpMain = new JPanel(mTabLayout);

	for (VisualiserPanel panel : mVisPanels)
	    mJpMain.add(panel);
	this.add(mJpMain);
	this.repaint();
	this.validate();
    }

    public Figure getFigure() {
	return mFigure;
    }

    public void setTitle(String title) {

    }

    public void setRecord(Record record, boolean setControlBar, boolean initial) {
	mRecord = record;
	for (VisualiserPanel visPanel : mVisPanels)
	    visPanel.setRecord(record, setControlBar, initial);
    }

    public Record getRecord() {
	return this.mRecord;
    }

    public void setMaxIterations(int maxIterations) {
	if (mVisPanels != null)
	    mMaxIterations = maxIterations;
	for (VisualiserPanel visPanel : mVisPanels)
	    visPanel.setMaxIteration(maxIterations);
    }

    public void homogeniseZoomRatio() {
	// Panel 0's zoom is the reference, so at least one panel must exist. The other panels update
	// later on the event thread, while mZoomRatio changes at once.
	final double s = mVisPanels.get(0).getZoomRatio();
	if (mVisPanels.size() > 1)
	    for (int i = 1; i < mVisPanels.size(); i++) {
		final VisualiserPanel vp = mVisPanels.get(i);
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {

			vp.setZoomRatio(s);
		    }
		});
	    }
	mZoomRatio = s;
    }

    public void applyTransform(int cdpID, double zoom, double tx, double ty,
	    boolean isChangedBySpinner) {
	for (VisualiserPanel vp : mVisPanels)
	    if (vp.isViewSynchronised() || vp.getIndex() == cdpID) {
		vp.applyTransform(zoom, tx, ty, isChangedBySpinner);
	    }
	// mZoomRatio is read from panel 0 even when that panel was not transformed.
	mZoomRatio = mVisPanels.get(0).getZoomRatio();

    }

    public void setSpinnerValue() {
	for (int i = 0; i < mVisPanels.size(); i++) {
	    VisualiserPanel vp = mVisPanels.get(i);
	    // Pushes the tab's zoom into each panel's zoom control.
	    vp.setZoomValue(mZoomRatio);
	}
    }

    public void setFitZoomRatio() {
	for (int i = 0; i < mVisPanels.size(); i++) {
	    VisualiserPanel vp = mVisPanels.get(i);
	    vp.setFitZoomRatio();
	}
    }

    public void fireCellSelected(Record currentRecord, Cell selectedCell) {
	// The selection goes to every panel's controller first, then to the IVisualiser with this
	// tab's mSimID.
	for (VisualiserPanel c : mVisPanels)
	    c.getController().fireCellSelected(mSimID, currentRecord,
		    selectedCell);
	mvis.fireCellSelected(mSimID, currentRecord, selectedCell);
    }

    public void fireCellUnselected() {
	for (VisualiserPanel c : mVisPanels)
	    c.getController().fireCellUnselected(mSimID);
	mvis.fireCellUnselected(mSimID);
    }

    public void setRenderedIteration(int iteration) {
	// Panel indices start at 0 and only grow, so -1 matches none; only synchronised panels are
	// updated.
	setRenderedIteration(iteration, -1);
    }

    public void setRenderedIteration(int iteration, int vpIndex) {
	// One record is fetched for this simulation and iteration and shared by all updated panels;
	// initial is false.
	Record r = mvis.getTabHistDataProvider().getRecord(mSimID, iteration);
	for (int i = 0; i < mVisPanels.size(); i++) {
	    VisualiserPanel vp = mVisPanels.get(i);
	    if (vp.isViewSynchronised() || vp.getIndex() == vpIndex)
	    vp.setRecord(r, true, false);
	}
    }

    public void reset() {
	for (VisualiserPanel vp : mVisPanels)
	    vp.reset();
    }
}

/*
 * A Swing panel that shows one cell drawing panel above a control bar and turns control-bar events
 * into calls on the drawing panel, its controller and the owning visualiser tab. Records arrive
 * through setRecord, which tracks the highest iteration seen and sets up the slider and play
 * button. A Swing timer drives playback by asking the tab to render successive iterations. The
 * panel also exports the drawing as PNG, either the current view or one file per iteration into a
 * directory.
 */
package visualiser.viewpanel.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;

import visualiser.Figure;
import visualiser.IVisualiser;
import visualiser.viewpanel.controller.CDPController;
import visualiser.viewpanel.view.tabs.VisualiserTab;

public class VisualiserPanel extends JPanel implements ActionListener
{
	public static final double ZOOM_INCREMENT = 0.05;
	private static final long serialVersionUID = 1L;
	
	private CellDrawingPanel mCdp;
	private ControlBar mBar;
	private CDPController mCdpController;
	
	private Timer mTimer;
	/**
	 * Interval between playback frames; the first frame comes after a shorter 100 ms initial
	 * delay.
	 */
	private final int mPlayDelay = 500; // in millis
		
	/**
	 * Highest iteration received so far through setRecord, or -1 when there is none; it bounds
	 * slider dragging and playback.
	 */
	private int mCurrentMaxIteration = -1;
	/**
	 * Next iteration the playback timer will render; reset to 0 on Play.
	 */
	private int mIteration = 0;
	/**
	 * Iteration count set from outside through setMaxIteration; playback and the export fallback
	 * use it as the upper bound.
	 */
	private int mMaxIteration = 0;
	/**
	 * Identifier of this panel, passed to the tab when rendering so it can tell which panel asked.
	 */
	private int mIndex = -1;
	
	private IVisualiser mVis;
	private VisualiserTab mVisTab;

	/**
	 * When false, dragging the iteration slider does not change the rendered iteration.
	 */
	private boolean mViewSynchronised = true;
	
	
	
	public VisualiserPanel(int id, Figure f, int figureIndex, IVisualiser vis, CellDrawingPanel cdp,
			CDPController controller, VisualiserTab visTab)
	{
		this(id, vis, cdp, controller, visTab);
		setFigure(f, figureIndex);
	}

	public VisualiserPanel(int id, 
			IVisualiser vis, CellDrawingPanel cdp, CDPController controller, VisualiserTab visTab)
	{
		mIndex = id;
		mVis = vis;
		mCdp = cdp;
		mCdpController = controller;
		mVisTab = visTab;				
		initComponent();
	}	
	
	private void initComponent()
	{	
		mCdp.setPreferredSize(new Dimension(750, 400));
		setLayout(new BorderLayout());
		add(mCdp, BorderLayout.CENTER);
		
		// The panel itself is the timer's listener, so every tick runs actionPerformed below.
		mTimer = new Timer(mPlayDelay, this);
		mTimer.setInitialDelay(100);

		this.mBar = new ControlBar();
		add(mBar, BorderLayout.SOUTH);
		mBar.addExportActionListener(new ExportActionListener());
		mBar.addZoomActionListener(new ZoomActionListener());
		mBar.addIterationSliderChangeListener(new IterationSliderChangeListener());
		mBar.addSpeciesSliderChangeListener(new SpeciesSliderChangeListener());
		mBar.addColourBarSelectionActionListener(new ColourBarSelectionListener());
		mBar.addPlayActionListener(new PlayActionListener());
		mBar.addZoomFactorChangeListener(new SpinnerChangeListener());
		
		setVisible(true);
	}	
	
	public void setViewSynchronised(boolean onOff) { mViewSynchronised = onOff; }
	public boolean isViewSynchronised() { return mViewSynchronised; }
	
	public void setFigure(Figure f, int index)
	{
		// The drawing panel and the species slider both receive the same figure index, so the
		// slider starts on the species being drawn.
		mCdp.setFigure(f, index);
		mBar.setSpecies(f.getSpecies(), index);
	}
	
	public void setLoadedSpecies(Species[] species)
	{
		// Keeps the current slider selection while the species list is replaced.
		mBar.setSpecies(species, mBar.getSelectedSpeciesIndex());
	}
	
	public void setZoomRatio(double zoomRatio) { mCdp.setZoomRatio(zoomRatio); }

	public void setFitZoomRatio() { mCdp.setFitZoomRatio(); }
	
	public Species getSelectedSpecies() { return mBar.getSelectedSpecies(); }
	
	public void setZoomValue(double ratio)
	{
		this.mBar.setZoomFactor(ratio);
	}
	
	public double getZoomRatio() { return mCdp.getZoomRatio(); }
	
	public int getIndex() { return mIndex; }
	
	public void exportPNG(File file)
	{
		// Renders the drawing panel at its current on-screen size into an ARGB image, so the PNG
		// matches what is shown.
		BufferedImage bi = new BufferedImage(mCdp.getWidth(), mCdp.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		mCdp.paint(g);
		g.dispose();
		try
		{
			ImageIO.write(bi, "png", file);
		}
		catch (Exception e)
		{
			// Failures go to the visualiser console under this tab's simulation ID instead of
			// being thrown.
			mVis.getConsoleOutput().printErr(mVisTab.getSimID(), "Export to " + file.getName() + " failed: " + e.getMessage());
		}
	}
	
	public void reset()
	{
		if (mCdpController != null) mCdpController.setRecord(null, true);
				
		// Clears the iteration bounds so the next setRecord starts tracking from scratch.
		mCurrentMaxIteration = -1;
		mMaxIteration = 0;
		
		mBar.setButtonsEnabled(false);
		mBar.setPlayButtonEnabled(false);
		mBar.setIteration(0);
		mBar.setMaxIterations(0);
	}
	
	public void setRecord(Record r, boolean setControlBar, boolean initial)
	{
		if (mCdpController != null) mCdpController.setRecord(r, initial);
		
		if (r != null)
		{
			// The bound only grows, so receiving an older record does not shrink the slider range.
			if (r.getIteration() > mCurrentMaxIteration) mCurrentMaxIteration = r.getIteration();
		}
		else
		{
			mCurrentMaxIteration = -1;
			mMaxIteration = 0;
		}	
		
		if (setControlBar)
		{
			mBar.setButtonsEnabled(r != null);
			
			// Play is enabled once a non-initial record beyond iteration 0 has arrived, or when
			// the controller's current record belongs to a store holding more than one entry.
			mBar.setPlayButtonEnabled( 
					(!initial && mCurrentMaxIteration > 0) || 
					(mCdpController.getRecord() != null && mCdpController.getRecord().getStore() != null 
					&& mCdpController.getRecord().getStore().size() > 1));
			
			int iteration = r != null ? r.getIteration() : 0;
			// The slider maximum only grows with new records; a null record resets it to 0.
			if (mCurrentMaxIteration > mBar.getMaxIterations())
			{
				mBar.setMaxIterations(mCurrentMaxIteration);
			}
			else if (r == null)
			{
				mBar.setMaxIterations(0);
			}

			mBar.setIteration(iteration);
			
			// When iteration 0 is shown, the zoom field is synced to the drawing panel's zoom.
			if (iteration == 0 && r != null) mBar.setZoomFactor(mCdp.getZoomRatio());
		}
	}
	
	public void setMaxIteration(int i)
	{
		// The bar is updated only when the value actually changes.
		if (i != mMaxIteration)
		{
			mMaxIteration = i;
			mBar.setMaxIterations(i);
		}
	}
	
	class PlayActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			if (e.getActionCommand().equals("Play"))
			{
				// A Play press while playback is running is ignored; otherwise playback restarts
				// from iteration 0.
				if (!mTimer.isRunning())
				{
					mIteration = 0;
					mTimer.start();
				}
			}		
		}
	}
	
	class ExportActionListener implements ActionListener
	{
		@SuppressWarnings("rawtypes")
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			JComboBox cb = (JComboBox)e.getSource();
			JFileChooser fileChooser = new JFileChooser();
			int selectedIndex = cb.getSelectedIndex();

			// Entry 0 saves the current view as one PNG, with ".png" appended to the chosen name;
			// any other entry writes one PNG per iteration into a chosen directory.
			if (selectedIndex == 0)
			{
				// The exporting flag stays set for the whole dialog and export and is cleared once
				// at the end.
				mCdp.setExporting(true);
				int returnVal = fileChooser.showSaveDialog(mCdp);
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					File file = fileChooser.getSelectedFile();
					String path = file.getAbsolutePath();											
					File newFile = new File(path + ".png");
					exportPNG(newFile);
				}
			}
			else
			{
				mCdp.setExporting(true);
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fileChooser.showSaveDialog(mCdp);
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					File file = fileChooser.getSelectedFile();
					String path = file.getAbsolutePath();
					System.err.println(path);
					
					if (file.mkdir())
					{
						
					}
					int currentIteration = mBar.getCurrentIteration();
					int shownIteration = currentIteration;
					
					// If the slider is at 0, every iteration up to mMaxIteration is exported; for
					// example, a current iteration of 3 writes files step_3 down to step_0.
					if (currentIteration == 0) currentIteration = mMaxIteration;

					for (int i = currentIteration; i >= 0; i--)
					{
						mVisTab.setRenderedIteration(i);
						// Each file name is the selected species' public name, "_step_" and the
						// iteration, such as name_step_2.png.
						File newfile = new File(path + "/" + getSelectedSpecies().getPublicName() + "_step_" + i + ".png");
						exportPNG(newfile);
					}
					// Restores the iteration that was shown before the export loop changed it.
					mVisTab.setRenderedIteration(shownIteration);
				}
			}
			mCdp.setExporting(false);
		}
	}
	
	class SpinnerChangeListener implements ChangeListener
	{
		@Override
		public void stateChanged(ChangeEvent e) 
		{
			JSpinner spinner = (JSpinner)e.getSource();
			
			if (spinner != null)
			{
				double zoomFactor = getZoomFactor(spinner);
				// An event whose value already equals the panel's zoom is ignored, so setting the
				// spinner to the current zoom does not apply the transform again.
				if (zoomFactor != mCdp.getZoomRatio()) 
				{
					mVisTab.applyTransform(-1,zoomFactor,0,0,true);
					mVisTab.setSpinnerValue();
				}
			}
		}
	}

	class ZoomActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			if (e.getActionCommand().equals("-"))
			{
				// The shift is half the tab's size times the increment: a tab 800 wide gives tx =
				// 400 * 0.05 = 20 when zooming out and -20 when zooming in. getWidth()/2 is
				// integer division, so odd sizes lose the half pixel.
				double tx = (mVisTab.getWidth()/2) * ZOOM_INCREMENT;
				double ty = (mVisTab.getHeight()/2) * ZOOM_INCREMENT;
				mVisTab.applyTransform(-1, (1-ZOOM_INCREMENT), tx, ty, false);
				mVisTab.setSpinnerValue();
			}	
			else if (e.getActionCommand().equals("+"))
			{
				double tx = (mVisTab.getWidth()/2) * -ZOOM_INCREMENT;
				double ty = (mVisTab.getHeight()/2) * -ZOOM_INCREMENT;
				mVisTab.applyTransform(-1, (1+ZOOM_INCREMENT), tx, ty, false);				
				mVisTab.setSpinnerValue();
			}
		}
	}
	
	
	class IterationSliderChangeListener implements MouseMotionListener
	{
		int oldIteration = -1;

		@Override
		public void mouseMoved(MouseEvent e) {}

		@Override
		public void mouseDragged(MouseEvent e) 
		{		
			JSlider source = (JSlider)e.getSource();
			int iteration = source.getValue();
			// Iterations not yet received (above mCurrentMaxIteration) are skipped, and repeated
			// values during one drag are not rendered twice.
			if (oldIteration != iteration && iteration <= mCurrentMaxIteration
					&& isViewSynchronised())
			{
				oldIteration = iteration;
				mVisTab.setRenderedIteration(iteration, mIndex);
			} 
		}
	}
	
	class SpeciesSliderChangeListener implements MouseMotionListener
	{
		int oldIndex = -1;

		@Override
		public void mouseMoved(MouseEvent e) {}

		@Override
		public void mouseDragged(MouseEvent e) 
		{		
			JSlider source = (JSlider)e.getSource();
			int index = source.getValue();
			// Only a change of slider position switches the drawn species index.
			if (index != oldIndex)
			{
				oldIndex = index;
				mCdp.setFigureIndex(index);
			}          
		}
	}
	
	class ColourBarSelectionListener implements ActionListener
	{
		@SuppressWarnings("rawtypes")
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			if (mCdp != null)
			{
				JComboBox cb = (JComboBox)e.getSource();
				mCdp.setColourBar(cb.getSelectedIndex());
				mCdp.repaint();
			}
		}		
	}
	
	public void applyTransform(double tZoom, double ttx, double tty, boolean isChangedBySpinner)
	{
		if (mCdp != null) mCdp.applyTransform(tZoom, ttx, tty, isChangedBySpinner);
	}
	
	public CDPController getController()
	{
		return mCdpController;
	}

	public CellDrawingPanel getView()
	{
		return mCdp;
	}
	
	public double getZoomFactor(JSpinner spinner)
	{
		return (Double)spinner.getValue();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Renders the current step first, then stops once the step reached mMaxIteration or the
		// highest received iteration. With mMaxIteration 3, steps 0 to 3 are shown and the timer
		// stops after 3.
		mVisTab.setRenderedIteration(mIteration, mIndex);
		if (mIteration >= mMaxIteration)
		{
			mTimer.stop();
		}
		else if (mIteration == mCurrentMaxIteration)
		{
			mTimer.stop();
		}
		
		mIteration++;
	}		
}

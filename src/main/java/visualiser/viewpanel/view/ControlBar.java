/*
 * Builds a horizontal Swing toolbar with play and zoom buttons, a percentage zoom spinner, an
 * iteration slider with a step label, a species slider, a colour-bar choice and an export choice.
 * All of these start disabled until setButtonsEnabled(true) is called. Controllers attach through
 * the add...Listener methods, and the action commands "Play", "-", "+" and "Export" let one
 * listener tell the sources apart. The slider listeners are mouse-motion listeners, so they react
 * to dragging, not to values set by setIteration or setSpecies.
 */
package visualiser.viewpanel.view;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import valrorex.model.objects.Species;

/**
 * ControlBar is responsible to design the toolbar with all the buttons.
 */
public class ControlBar extends JToolBar implements IControlBar
{

	JSlider iterationSlider, speciesSlider;
	JButton playButton, zoomOut, zoomIn;
	JSpinner spinner;
	JLabel jlIteration, speciesLabel, iterationLabel;
	JComboBox<String> jcbColourBar;
	JComboBox<String> jcbExport;
	/**
	 * The array last passed to setSpecies, sorted in place and indexed by the species slider's
	 * value; it is null until then.
	 */
	Species[] species;

	/**
	 * Icons load from resources in this class's package.
	 */
	private ImageIcon startIcon = new ImageIcon(getClass().getResource(
					"start.png"));
	private ImageIcon playIcon = new ImageIcon(getClass().getResource(
					"player_play.png"));
	private ImageIcon pauseIcon = new ImageIcon(getClass().getResource(
					"pause.png"));
	private ImageIcon zoomOutIcon = new ImageIcon(getClass().getResource(
					"zoom_out.png"));
	private ImageIcon zoomInIcon = new ImageIcon(getClass().getResource(
					"zoom_in.png"));
	private ImageIcon exportIcon = new ImageIcon(getClass().getResource(
					"document_export.png"));

	private final String[] colorTypes =
	{ "RGB", "Green" };
	private final String[] exportTypes =
	{ "Export one", "Export all" };

	public ControlBar()
	{
		initComponents();
		setButtonsEnabled(false);
	}

	private void initComponents()
	{
		/* First Slider */
		iterationSlider = new JSlider();
		iterationSlider.setSnapToTicks(true);
		iterationSlider.setMinorTickSpacing(1);
		iterationSlider.setMajorTickSpacing(10);
		iterationSlider.setPaintTicks(true);
		iterationSlider.setValue(0);
		// A maximum of 0 allows only step 0 until setMaxIterations or setIteration raises it.
		iterationSlider.setMaximum(0);

		iterationSlider.addChangeListener(new ChangeListener()
		{

			@Override
			public void stateChanged(ChangeEvent e)
			{
				int val = iterationSlider.getValue();
				int max = iterationSlider.getMaximum();
				// The label follows every change of value or maximum; value 3 of 10 reads "Step
				// 3/10", with the value padded to two characters.
				jlIteration.setText(String.format("Step %2d/%d", val, max));

			}

		});

		/* Second Slider */
		speciesSlider = new JSlider();
		// The species slider gets half its default preferred width and keeps its height.
		Dimension preferredDimension = this.speciesSlider.getPreferredSize();
		speciesSlider.setPreferredSize(new Dimension(preferredDimension.width / 2,
						preferredDimension.height));
		speciesSlider.setSnapToTicks(true);
		speciesSlider.setMajorTickSpacing(1);
		speciesSlider.setPaintTicks(true);
		speciesSlider.setValue(0);

		/* Buttons */
		speciesLabel = new JLabel("Species");

		playButton = new JButton(playIcon);
		playButton.setActionCommand("Play");
		playButton.setToolTipText("Play the animation");

		zoomOut = new JButton(zoomOutIcon);
		zoomOut.setActionCommand("-");
		zoomOut.setToolTipText("Zoom Out");

		zoomIn = new JButton(zoomInIcon);
		zoomIn.setActionCommand("+");
		zoomIn.setToolTipText("Zoom In");

		// The model stores a fraction where 1.0 means 100%; the "#%" pattern shows it multiplied
		// by 100, so each 0.05 step reads as 5%.
		SpinnerModel zoomModel = new SpinnerNumberModel(1.0, //initial value
			0.0, // min
			100.0, // max
			0.05);// step
		spinner = new JSpinner(zoomModel);
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner, "#%");
		spinner.setEditor(editor);
		Dimension dim = new Dimension(45, 30);
		spinner.setPreferredSize(dim);

		jlIteration = new JLabel("Step 0/0");

		jcbColourBar = new JComboBox<String>(colorTypes);
		jcbColourBar.setPreferredSize(new Dimension(60, 30));

		jcbExport = new JComboBox<String>(exportTypes);
		jcbExport.setActionCommand("Export");

		/* ADD CONTROLS */

		add(playButton);
		addSeparator(new Dimension(10, 30));

		add(zoomOut);
		add(zoomIn);
		add(spinner);
		addSeparator(new Dimension(10, 30));

		add(jlIteration);
		add(iterationSlider);
		addSeparator(new Dimension(20, 30));

		add(speciesLabel);
		add(speciesSlider);
		addSeparator(new Dimension(10, 30));

		add(new JLabel("Colour Bar"));
		add(jcbColourBar);
		addSeparator(new Dimension(10, 30));

		add(jcbExport);

		/* TOOLBAR CONFIGS */
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setRollover(true);
		this.setMinimumSize(new Dimension(200, 30));
	}

	public JButton getZoomOutButton()
	{
		return zoomOut;
	}

	public JButton getZoomInButton()
	{
		return zoomIn;
	}

	public JSlider getSlider()
	{
		return this.iterationSlider;
	}

	public void addPlayActionListener(ActionListener al)
	{
		playButton.addActionListener(al);
	}

	public void addZoomActionListener(ActionListener al)
	{
		zoomOut.addActionListener(al);
		zoomIn.addActionListener(al);
	}

	public void addIterationSliderChangeListener(MouseMotionListener al)
	{
		iterationSlider.addMouseMotionListener(al);
	}

	public void addSpeciesSliderChangeListener(MouseMotionListener al)
	{
		speciesSlider.addMouseMotionListener(al);
	}

	public void addExportActionListener(ActionListener al)
	{
		jcbExport.addActionListener(al);
	}

	public void addColourBarSelectionActionListener(ActionListener al)
	{
		jcbColourBar.addActionListener(al);
	}

	public void addZoomFactorChangeListener(ChangeListener cl)
	{
		spinner.addChangeListener(cl);
	}

	/**
	 * Play can be turned on only while the other controls are enabled. zoomOut's state stands for
	 * that.
	 */
	public void setPlayButtonEnabled(boolean onOff)
	{
		playButton.setEnabled(onOff && zoomOut.isEnabled());
	}

	@Override
	public void setButtonsEnabled(boolean enabled)
	{
		playButton.setEnabled(enabled);
		zoomOut.setEnabled(enabled);
		zoomIn.setEnabled(enabled);
		iterationSlider.setEnabled(enabled);
		spinner.setEnabled(enabled);
		speciesSlider.setEnabled(enabled);
		jcbColourBar.setEnabled(enabled);
		jcbExport.setEnabled(enabled);
	}

	@Override
	public void setMaxIterations(int maxIterations)
	{
		// Only a different maximum is set; lowering it below the current value pulls the value
		// down with it, which also updates the step label.
		if (maxIterations != iterationSlider.getMaximum())
			iterationSlider.setMaximum(maxIterations);
	}

	@Override
	public void setIteration(int iteration)
	{
		// An iteration past the maximum first raises the maximum so the value can then be set:
		// with maximum 10, iteration 12 gives maximum 12 and value 12. Values below the minimum
		// are ignored, and a value equal to the current one is skipped.
		if (iteration > iterationSlider.getMaximum())
			iterationSlider.setMaximum(iteration);
		if (iteration >= iterationSlider.getMinimum()
						&& iteration <= iterationSlider.getMaximum()
						&& iteration != iterationSlider.getValue())
			iterationSlider.setValue(iteration);

	}

	@Override
	public void setSpecies(Species[] species)
	{
		this.setSpecies(species, 0);
	}

	@Override
	public void setSpecies(Species[] species, int selectedIndex)
	{
		// Null becomes an empty array. The array is sorted in place, so the caller sees it
		// reordered, and slider positions follow the sorted order.
		if (species == null) species = new Species[] {};
		Arrays.sort(species);
		this.species = species;
		this.speciesSlider.setMinimum(0);
		// The maximum is the last index, floored at 0, so an empty list still gives a valid range.
		this.speciesSlider.setMaximum(species.length - 1 > 0 ? species.length - 1
						: 0);
		// Indexes above the length become the last index and negatives become 0; for example, 3
		// species and index 5 give 2.
		if (selectedIndex > species.length)
			selectedIndex = species.length - 1;
		else if (selectedIndex < 0) selectedIndex = 0;
		this.speciesSlider.setValue(selectedIndex);
	}

	public Species getSelectedSpecies()
	{
		try
		{
			// Returns null before setSpecies is called and when the array is empty, because the
			// lookup then throws and the exception is caught.
			return species[this.speciesSlider.getValue()];
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public int getSelectedSpeciesIndex()
	{
		return speciesSlider.getValue();

	}

	public int getCurrentIteration()
	{
		return iterationSlider.getValue();
	}

	public int getMaxIterations()
	{
		return iterationSlider.getMaximum();
	}
	
	public void setZoomFactor(double zoomFactor)
	{
		// Change listeners added through addZoomFactorChangeListener are notified when this alters
		// the value.
		spinner.setValue(zoomFactor);
	}

}

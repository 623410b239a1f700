/*
 * Builds the main simulation screen, where one shared set of Swing widgets serves several
 * simulation tabs: a settings panel, Run/New buttons, step fields, a cell-information table, the
 * visualiser panel and a styled console. Each tab's widget state lives in configurationMaps, keyed
 * by simID, under string keys named after the widget getters. Switching tabs saves the live
 * widgets into the previous tab's map and loads the new tab's map back into them. Controller
 * events arrive through modelPropertyChange. They always update the tab's map and touch the
 * widgets only when that tab is selected. Slow controller work runs on new threads, and the Run
 * loop keeps stepping until the step limit is reached or the stored action command stops being
 * "Pause".
 */
package valrorex.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import valrorex.controller.AbstractController;
import valrorex.controller.RunnableBlockingQueueListActionListener;
import valrorex.controller.VRootController;
import valrorex.model.Parameter;
import valrorex.model.SimulationRecord;
import valrorex.model.SimulationRun;
import valrorex.model.TabPropertyChangeEvent;
import valrorex.model.objects.Cell;
import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.view.settingspanel.AbstractSettingsPanel;
import valrorex.view.settingspanel.DefaultSettingsPanelActionListener;
import valrorex.view.settingspanel.LeahsSettingsPanel;
import valrorex.view.settingspanel.LeahsSettingsPanelActionListener;

import visualiser.Figure;
import visualiser.IVisualiser;
import visualiser.VisualiserActionListener;
import visualiser.viewpanel.controller.ViewPanelActionListener;

/**
 * The frame takes callbacks from the settings panel, the visualiser and the job queue. Its own
 * actionPerformed serves the console's Clear popup item, which is registered with this frame as
 * listener.
 */
public class DisplayViewFrame extends AbstractViewFrame implements
		ViewPanelActionListener, DefaultSettingsPanelActionListener,
		LeahsSettingsPanelActionListener, VisualiserActionListener,
		RunnableBlockingQueueListActionListener, ActionListener {

	/**
	 * Kept as text because it fills jtfIterations directly. It is also parsed as the iterations
	 * listener's first accepted value and is restored by resetCurrentConfiguration.
	 */
	final String default_steps = "20";

	/**
	 * Same role as default_steps, but for jtfTimestep: the initial text, the listener's fallback
	 * value and the reset value.
	 */
	final String default_timestep = "100";

	/**
	 * Holds this panel so that anonymous listeners, where this means the listener, can pass it as
	 * the parent of dialogs.
	 */
	final JPanel thisFrame;

	private JButton jbRunSim;

	private JButton jbNewSim;

	/**
	 * printlnStd, printErr and printException put this before each message, so a message starts a
	 * new line rather than ending one.
	 */
	static final String newLine = "\n";

	/**
	 * Opened in the system browser by Help > User Manual.
	 */
	static final String wikiUrl = "https://sourceforge.net/p/virtualroot/wiki/Home/";
	/**
	 * The classes a saved simulation holds: its run, records, models and figure, and the tab's
	 * settings, which keep Swing components and the console document. UIDefaults is kept out.
	 */
	static final String SIMULATION_CLASSES = "!javax.swing.UIDefaults*;valrorex.**;visualiser.**;java.lang.*;"
			+ "java.io.Serializable;java.util.*;java.text.*;java.beans.PropertyChangeSupport;java.awt.**;"
			+ "javax.swing.**;sun.swing.table.*;!*";

	/**
	 * Output threshold used by the print methods: a message whose level is below this value is
	 * dropped. printException ignores it.
	 */
	private int coLevel = BIOLOGIST;

	/**
	 * Shared by Save and Load so both dialogs open in the last folder used. It is created in
	 * createMenus with a filter for .sr files.
	 */
	private JFileChooser fileChooser;

	/**
	 * Render panel obtained from the visualiser; initComponents places it on the right of the
	 * upper split pane.
	 */
	private JComponent visPanel;

	/**
	 * Source of the selected simID for almost every action here. It also receives records, figures
	 * and step limits for each tab.
	 */
	private IVisualiser vis;

	private boolean isConnected = false;

	/**
	 * The constructor receives a VRootController; it is held through the abstract type for every
	 * simulation call.
	 */
	private AbstractController controller;

	/**
	 * A single settings panel shared by all tabs. Its own state is swapped per tab through
	 * getConfigurationMap and setConfigurationMap.
	 */
	private AbstractSettingsPanel settingsPanel;

	JPanel pnParameters;

	JPanel pnSimParameters;

	JPanel pnModParameters;

	/**
	 * The styled document shown here is replaced on each tab switch, so each tab keeps its own
	 * console text.
	 */
	JTextPane tpConsole;

	JPopupMenu popup;

	JTextField jtfIterations;

	JTextField jtfTimestep;

	/**
	 * Shows iconServerCommOn while jobs are pending and iconServerCommOff otherwise, as set by
	 * setServerCommAnimation.
	 */
	JLabel progressLabel;

	ImageIcon iconServerCommOn;

	ImageIcon iconServerCommOff;

	final static String progressLabelIconPathOn = "images/loading_in_progress.gif";

	final static String progressLabelIconPathOff = "images/loading_static.png";

	/**
	 * Built once by createMenus at the end of initComponents and handed out by getMenus.
	 */
	private List<JMenu> menus;

	JMenuItem jmiLoadSim;

	JMenuItem jmiSaveSim;

	JMenuItem jmiNewSim;

	JPanel jpCellInfo;

	JTable jtCellInfo;

	/**
	 * simID to saved widget state. It is a ConcurrentHashMap because worker threads started here
	 * read and write it alongside the event thread.
	 */
	private Map<Integer, Map<String, Serializable>> configurationMaps;

	/**
	 * The latest Run-loop thread started for each tab, kept so that fireTabRemoved can interrupt
	 * it.
	 */
	private Map<Integer, Thread> executionThreads = new ConcurrentHashMap<Integer, Thread>();

	/**
	 * simID whose state the widgets currently show. It is -1 until the first tab is added, and
	 * fireTabSelected saves the live widgets under this key before loading another tab.
	 */
	private int oldSimID = -1;

	/**
	 * The visualiser's render panel is fetched before initComponents because the layout adds it to
	 * a split pane. configurationMaps exists before any listener can use it.
	 */
	public DisplayViewFrame(VRootController controller, IVisualiser vis) {
		thisFrame = this;
		this.controller = controller;
		this.vis = vis;
		this.visPanel = vis.getRenderPanel();
		configurationMaps = new ConcurrentHashMap<Integer, Map<String, Serializable>>();
		initComponents();
		renderUserSettings();
	}

	@Override
	public List<JMenu> getMenus() {
		return this.menus;
	}

	/**
	 * Lays out the parameters panel (settings, Run/New, progress icon, steps and step length)
	 * above the cell table on the left, the visualiser on the right, and the console along the
	 * bottom.
	 */
	private void initComponents() {

		// Set overall layout
		this.setLayout(new BorderLayout());
		this.setPreferredSize(new Dimension(1024, 668));

		GridBagConstraints c; // The layout constraints object

		// A panel for the settings
		pnParameters = new JPanel(new GridBagLayout());

		// Row 0 holds the settings panel across all four columns, growing in both directions.
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 4;
		c.weightx = 1.0; // Expand horizontally and
		c.weighty = 1.0; // vertically
		c.fill = GridBagConstraints.BOTH;

		// The settings panel
		if (settingsPanel == null) {
			// This frame is passed for both constructor arguments, so the panel reports its events
			// back here.
			settingsPanel = new LeahsSettingsPanel(this, this);
		}
		settingsPanel.setMinimumSize(new Dimension(300, 300));
		pnParameters.add(settingsPanel, c);

		// Row 1: Run spans columns 0–1. New reuses these constraints with only gridx changed, so
		// it spans columns 2–3.
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weightx = 1.0; // Expand horizontally and
		c.weighty = 1.0; // vertically
		c.fill = GridBagConstraints.HORIZONTAL;

		// Start the simulation
		jbRunSim = new JButton("Run");
		jbRunSim.setActionCommand("Run");
		jbRunSim.setToolTipText("Execute the simulation.");
		jbRunSim.setEnabled(false);
		// The action command toggles between "Run" and "Pause". Run switches the button to its
		// Pause look, records each change in the tab's map so that a tab switch restores it,
		// disables settings and starts the step loop. Pause only calls firePauseSimPressed, whose
		// command reset is what the loop polls.
		jbRunSim.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int simID = vis.getSelectedSimID();
				Map<String, Serializable> map = configurationMaps.get(simID);

				if (jbRunSim.getActionCommand().equals("Run")) {
					// The "Continue" label is set by the iterations listener after a finished run
					// gets a higher step limit; here it only picks the console message.
					boolean continuing = jbRunSim.getText().equals("Continue");
					jbRunSim.setText("Pause");
					map.put("jbRunSim.getText()", jbRunSim.getText());

					jbRunSim.setActionCommand("Pause");
					map.put("jbRunSim.getActionCommand()",
							jbRunSim.getActionCommand());

					jbRunSim.setToolTipText("Pause the simulation");
					map.put("jbRunSim.getToolTipText()",
							jbRunSim.getToolTipText());

					settingsPanel.setEnabled(false);
					map.put(AbstractSettingsPanel.ENABLED,
							settingsPanel.isEnabled());
					if (continuing) {
						printlnStd(vis.getSelectedSimID(),
								"Continuing simulation", ANY);
					} else {
						printlnStd(vis.getSelectedSimID(),
								"\nExecuting simulation", ANY);
					}
					// The step loop reads the action command from the map, so "Pause" must already
					// be stored (done above) for the loop to start running.
					fireRunSimPressed(simID);
				} else if (jbRunSim.getActionCommand().equals("Pause")) {
					firePauseSimPressed(simID);
				}
			}
		});
		pnParameters.add(jbRunSim, c);

		c.gridx = 2;
		jbNewSim = new JButton("New");
		jbNewSim.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireNewSimPressed(vis.getSelectedSimID());
			}
		});
		// The button is disabled before the ChangeListener is attached. That listener uses
		// jmiNewSim, which only exists after createMenus runs at the end of initComponents.
		jbNewSim.setEnabled(false);
		jbNewSim.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Keeps File > New Simulation enabled exactly when the New button is.
				jmiNewSim.setEnabled(jbNewSim.isEnabled());
			}
		});
		pnParameters.add(jbNewSim, c);

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 4;
		c.weightx = 1.0; // Expand horizontally
		c.weighty = 0.0;
		// createImageIcon returns null for a missing resource, leaving the label without an icon.
		iconServerCommOn = createImageIcon(progressLabelIconPathOn);
		iconServerCommOff = createImageIcon(progressLabelIconPathOff);
		progressLabel = new JLabel(iconServerCommOff);
		progressLabel.setBackground(Color.RED);
		progressLabel.setHorizontalAlignment(JLabel.CENTER);
		pnParameters.add(progressLabel, c);

		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.LINE_START;
		c.weightx = 0.0;
		pnParameters.add(new JLabel("# steps: "), c);

		// The number of iterations input field
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0; // Expand horizontally
		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 1;
		jtfIterations = new JTextField(default_steps);
		jtfIterations.setEnabled(false);
		jtfIterations.setToolTipText("Number of time steps to simulate");
		// oldValue holds the last step count accepted from this field, starting at 20.
		jtfIterations.addFocusListener(new FocusListener() {

			int oldValue = Integer.parseInt(default_steps);

			public void focusLost(FocusEvent e) {
				// The field is made non-editable while a run is going (see fireRunSimPressed), so
				// edits are ignored then.
				if (!jtfIterations.isEditable())
					return;

				// The simID is captured on the event thread, so a tab switch before the worker
				// runs still applies the edit to the tab that was being edited.
				final int simID = vis.getSelectedSimID();
				Runnable r = new Runnable() {

					@Override
					public String toString() {
						return "jtfIterations.focusLost()";
					}

					@Override
					public void run() {
						Map<String, Serializable> map = configurationMaps
								.get(simID);

						try {
							int value = Integer.parseInt(jtfIterations
									.getText());
							// A limit below the current iteration is raised to it. For example, at
							// iteration 12, typing 5 yields 12.
							if (value < controller.getIteration(simID)) {
								value = controller.getIteration(simID);
								jtfIterations.setText(value + "");
								map.put("jtfIterations.getText()", value);
							} else if (value > controller
									.getMaxIterations(simID)
									&& controller.getIteration(simID) == controller
											.getMaxIterations(simID)
									&& !jbRunSim.isEnabled()) {
								map.put("jbRunSim.getText()", "Continue");
								map.put("jbRunSim.isEnabled()", true);
								map.put("jbRunSim.getActionCommand()", "Run");
								map.put(AbstractSettingsPanel.ENABLED,
										true);

								if (simID == vis.getSelectedSimID()) {
									jbRunSim.setText("Continue");
									jbRunSim.setEnabled(true);
									jbRunSim.setActionCommand("Run");
								}
							}

							// The controller is told only when the value differs from the last
							// accepted one.
							if (value != oldValue) {
								oldValue = value;
								controller.setMaxIterations(simID, oldValue);
							}
						} catch (NumberFormatException e1) {
							jtfIterations.setText(oldValue + "");
							map.put("jtfIterations.setText()", oldValue);
						}
					}
				};

				new Thread(r).start();
			}

			public void focusGained(FocusEvent e) {

			}
		});
		pnParameters.add(jtfIterations, c);

		c.gridx = 2;
		c.gridy = 3;
		c.ipady = 0;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		pnParameters.add(new JLabel("Step length: "), c);

		// The timestep input field
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0; // Expand horizontally
		c.gridx = 3;
		c.gridy = 3;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.LINE_START;
		jtfTimestep = new JTextField(default_timestep);
		jtfTimestep.setEnabled(false);
		jtfTimestep.setToolTipText("Duration of each step (s)");
		// Unlike the iterations listener, this one runs entirely on the event thread.
		jtfTimestep.addFocusListener(new FocusListener() {

			double oldValue = Double.parseDouble(default_timestep);

			public void focusLost(FocusEvent e) {
				// The listener does nothing while the field is read-only during a run or disabled
				// before initialisation.
				if (!jtfTimestep.isEditable() || !jtfTimestep.isEnabled())
					return;

				double value = oldValue;

				final int simID = vis.getSelectedSimID();
				Map<String, Serializable> map = configurationMaps.get(simID);
				try {
					value = Double.parseDouble(jtfTimestep.getText());
					// Negative input is replaced by 0.1, so -5 becomes 0.1. Zero passes through
					// unchanged.
					if (value < 0.0) {
						value = 0.1;
						jtfTimestep.setText(value + "");
						map.put("jtfTimestep.setText()", value);
					}
				} catch (NumberFormatException e1) {
					map.put("jtfTimestep.setText()", oldValue);
					jtfTimestep.setText(oldValue + "");
				}
				// The controller is called on every focus loss, even when the value did not
				// change.
				controller.setTimestep(simID, value);
			}

			public void focusGained(FocusEvent e) {

			}
		});
		pnParameters.add(jtfTimestep, c);

		visPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Visualisation"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		tpConsole = new JTextPane();
		tpConsole.setEditable(false);

		// Display a popup menu on a right click on the console
		// output
		JPopupMenu popup = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Clear");
		menuItem.addActionListener(this);
		popup.add(menuItem);
		tpConsole.addMouseListener(new MouseAdapter() {

			// The popup trigger is checked on both press and release because platforms differ on
			// which of the two reports it.
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		tpConsole.addMouseListener(new MouseListener() {

			public void mouseReleased(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				PopupMenu pm = new PopupMenu("");
				MenuItem mi = new MenuItem("Clea&r");
				mi.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						tpConsole.setText("");
					}

				});

				pm.add(mi);

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseClicked(MouseEvent e) {

			}

		});

		JScrollPane spConsole = new JScrollPane(tpConsole);
		spConsole.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Setup the table for displaying cell properties
		jpCellInfo = new JPanel(new GridLayout(0, 1));

		JPanel cellInfoPanel = new JPanel(new GridLayout(0, 1));

		// This is only the initial model; setConfigurationMap and resetCurrentConfiguration
		// install a per-tab model later.
		jtCellInfo = new JTable(new CellInformationTableModel());

		// Make the table scrollable
		ScrollPane scrollCellInformationTable = new ScrollPane();
		scrollCellInformationTable.add(jtCellInfo);

		// Put it in a panel
		scrollCellInformationTable.setPreferredSize(new Dimension(200, 70));
		cellInfoPanel.add(scrollCellInformationTable);
		cellInfoPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Information of the selected cell"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		jpCellInfo.add(cellInfoPanel);

		// Zero minimum sizes let each split-pane divider be dragged fully to either side.
		Dimension minSize = new Dimension(0, 0);

		// The parameters panel sits above the cell table, with the divider 400 px down and a
		// one-touch collapse.
		JSplitPane spUpperLeft = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnParameters, jpCellInfo);
		spUpperLeft.setOneTouchExpandable(true);
		spUpperLeft.setDividerLocation(400);

		pnParameters.setMinimumSize(minSize);
		jpCellInfo.setMinimumSize(minSize);

		// The left column sits beside the visualiser, with the divider at 253 px. Extra width is
		// shared equally.
		JSplitPane spUpper = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, spUpperLeft, visPanel);
		spUpper.setResizeWeight(0.5);
		spUpper.setDividerLocation(253);

		spUpperLeft.setMinimumSize(minSize);
		visPanel.setMinimumSize(minSize);

		// The upper area sits above the console, with the divider at 540 px. 80% of any height
		// change goes to the upper area.
		JSplitPane spMain = new JSplitPane(JSplitPane.VERTICAL_SPLIT, spUpper, spConsole);
		spMain.setOneTouchExpandable(true);
		spMain.setResizeWeight(0.8);
		spMain.setDividerLocation(540);

		add(spMain, BorderLayout.CENTER);

		// Menus are built last because their listeners use jbNewSim and this frame's fields.
		menus = createMenus();
		setVisible(true);

	}

	private List<JMenu> createMenus() {

		this.fileChooser = new JFileChooser();
		this.fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
				"SimulationRun files", "sr"));
		List<JMenu> menuList = new ArrayList<JMenu>();
		JMenu fileMenu = new JMenu("File");
		jmiNewSim = new JMenuItem("New Simulation");
		jmiNewSim.setEnabled(false);
		// Starts a new simulation only when the New button is enabled and the user answers Yes.
		// No, Cancel or closing the dialog does nothing.
		jmiNewSim.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (jbNewSim.isEnabled()
						&& JOptionPane
								.showConfirmDialog(
										thisFrame,
										"Are you sure you want to start a new simulation? You may loose existing data.") == JOptionPane.YES_OPTION) {
					fireNewSimPressed(vis.getSelectedSimID());
				}
			}
		});
		fileMenu.add(jmiNewSim);

		jmiSaveSim = new JMenuItem("Save Simulation");
		jmiSaveSim.setEnabled(false);
		// Bundles the selected tab's run, its live widget snapshot and its figure into a
		// SimulationRecord, then writes it with Java serialisation. The snapshot includes the
		// console document and the cell table model.
		jmiSaveSim.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int simID = vis.getSelectedSimID();
				SimulationRun simRun = controller.getSimulationRun(simID);
				Figure figure = vis.getFigure(simID);
				// This is taken from the live widgets, which show the selected tab, rather than
				// from configurationMaps.
				Map<String, Serializable> configuration = getCurrentConfigurationMap();
				if (simRun == null || configuration == null) {
					printlnStd(simID,
							"There is no SimulationRun or Configuration at present!");
					return;
				}

				if (fileChooser.showSaveDialog(thisFrame) == JFileChooser.APPROVE_OPTION) {
					SimulationRecord simRecord = new SimulationRecord(simRun,
							configuration, figure);
					File file = fileChooser.getSelectedFile();
					FileOutputStream fos = null;
					ObjectOutputStream out = null;
					try {
						fos = new FileOutputStream(file);
						out = new ObjectOutputStream(fos);
						out.writeObject(simRecord);
						// Closing out also closes fos. The close in finally covers a failure while
						// creating or writing the object stream.
						out.close();
					} catch (IOException ex) {
						ex.printStackTrace();
						printErr(simID, "Error saving simulation.\n");
						// Returning here skips the success message; a partly written file stays on
						// disk.
						return;
					} finally {
						try {
							if (fos != null)
								fos.close();
						} catch (IOException ex) {
						}
					}
					printlnStd(simID, "\nSimuation saved to: "
							+ file.getName());
				}
			}
		});
		fileMenu.add(jmiSaveSim);

		jmiLoadSim = new JMenuItem("Load Simulation");
		jmiLoadSim.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both the dialog and the file read run on a new thread, away from the menu's
				// event dispatch.
				Runnable r = new Runnable() {
					public void run() {
						int returnVal = fileChooser
								.showOpenDialog(thisFrame);
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							int simID = vis.getSelectedSimID();
							File file = fileChooser.getSelectedFile();
							printlnStd(simID, "\nLoading simulation from "
									+ file.getName() + " ...");
							// Any read failure below leaves this null. The error has already been
							// printed when the null check returns.
							SimulationRecord simRecord = null;
							FileInputStream fis = null;
							ObjectInputStream in = null;
							try {
								fis = new FileInputStream(file);
								in = new ObjectInputStream(fis);
								// Only the classes a saved simulation is made of may be read.
								in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(SIMULATION_CLASSES));
								simRecord = (SimulationRecord) in
										.readObject();
								in.close();
								printlnStd(simID, "Simulation loaded.");
							} catch (IOException | ClassNotFoundException ex) {
								ex.printStackTrace();
								printErr(simID,
										"Error loading simulation.\n");
							} finally {
								try {
									if (fis != null)
										fis.close();
								} catch (IOException ex) {
								}
							}

							if (simRecord == null) {
								return;
							}

							// The saved widget state is pushed into the widgets first, and then
							// that same map object becomes the selected tab's stored map.
							setConfigurationMap(simRecord.getConfiguration());
							configurationMaps.put(simID, simRecord.getConfiguration());
							// The controller gets the saved run. The visualiser tab is reset, then
							// given the figure, the run's step limit and the iteration of the
							// run's current record.
							controller.setSimulationRun(simID,
									simRecord.getSimulationRun());
							int maximumIterations = simRecord
									.getSimulationRun().getMaxIterations();
							vis.resetTab(simID);
							vis.setFigure(simID, simRecord.getFigure());
							vis.setMaxIterations(vis.getSelectedSimID(),
									maximumIterations);
							vis.setRenderedIteration(vis.getSelectedSimID(),
									simRecord.getSimulationRun().getRecord()
											.getIteration());
							// Settings are enabled after a load whatever the saved state says.
							settingsPanel.setEnabled(true);

							printlnStd(vis.getSelectedSimID(),
									"Load simulation from: " + file.getName()
											+ "." + newLine);

						}
					}
				};
				new Thread(r).start();
			}
		});
		fileMenu.add(jmiLoadSim);

		JMenu helpMenu = new JMenu("Help");
		JMenuItem userManual = new JMenuItem("User Manual");
		// Opens wikiUrl in the default browser; an IOException is only printed.
		userManual.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().browse(URI.create(wikiUrl));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		helpMenu.add(userManual);

		menuList.add(fileMenu);
		menuList.add(helpMenu);
		return menuList;
	}

	/**
	 * Records the connection state for the tab on the event thread. On connect it enables settings
	 * if the tab is shown. On disconnect it disables settings, Run and New, and warns only when
	 * showWarningDialog is set.
	 */
	private void setServerConnected(final int simID, final boolean onOff,
			final boolean showWarningDialog) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				Map<String, Serializable> map = configurationMaps.get(simID);
				map.put(AbstractSettingsPanel.ENABLED, onOff);
				if (onOff) {
					if (simID == vis.getSelectedSimID()) {
						settingsPanel.setEnabled(true);
					}
					printlnStd(simID, "Server connected successfully.", ANY);
				} else {
					// Run and New are also marked disabled in the map so they stay off when the
					// tab is selected again.
					map.put("jbRunSim.isEnabled()", false);
					map.put("jbNewSim.isEnabled()", false);
					if (simID == vis.getSelectedSimID()) {
						settingsPanel.setEnabled(false);
						jbRunSim.setEnabled(false);
						jbNewSim.setEnabled(false);
					}

					if (showWarningDialog) {
						printErr(simID, "Server connection failed.", ANY);
						JOptionPane.showMessageDialog(thisFrame,
								"Connection to server lost!", "Warning",
								JOptionPane.WARNING_MESSAGE);
					}
				}
			}

		});
	}

	/**
	 * Sets the server communication animation on/off
	 * 
	 * @param onOff
	 *            Boolean value indicating status
	 */
	public void setServerCommAnimation(final int simID, final boolean onOff) {
		// simID -1 (used by resetCurrentConfiguration) changes the icon whatever tab is selected
		// and skips the map. For other ids the map is updated only when the tab has one.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (configurationMaps.containsKey(simID)) {
					Map<String, Serializable> map = configurationMaps
							.get(simID);
					map.put("setServerCommAnimation", onOff);
				}
				if (vis.getSelectedSimID() == simID || simID == -1) {
					progressLabel
							.setIcon(onOff ? iconServerCommOn : iconServerCommOff);

				}
			}
		});
	}

	@Override
	public void modelPropertyChange(TabPropertyChangeEvent evt) {

		final int simID = evt.getSimID();
		settingsPanel.modelPropertyChange(evt);

		if (evt.getPropertyName().equals("AvailableSimulationModelsChanged")) {

		} else if (evt.getPropertyName().equals("Timestep")) {
			// Stored as text because setConfigurationMap casts this key back to String for
			// jtfTimestep.
			String val = ((Double) evt.getNewValue()).toString();
			Map<String, Serializable> map = configurationMaps.get(simID);
			map.put("jtfTimestep.getText()", val);
			if (vis.getSelectedSimID() == simID) {
				jtfTimestep.setText(val);
			}
		} else if (evt.getPropertyName().equals("MaxIterations")) {

			final Integer iterationNum = (Integer) evt.getNewValue();

			Map<String, Serializable> map = configurationMaps.get(simID);
			map.put("jtfIterations.getText()", iterationNum + "");

			if (vis.getSelectedSimID() == simID) {
				jtfIterations.setText(iterationNum + "");
			}

			// Set Visualiser for the given simID
			Runnable r = new Runnable() {

				@Override
				public String toString() {
					return "MAX_ITERATIONS";
				}

				@Override
				public void run() {
					vis.setMaxIterations(simID, iterationNum);
				}
			};

			// The visualiser is updated on a new thread, and only while the controller still knows
			// the simID, for example before its tab is removed.
			if (controller.hasSimID(simID)) {
				new Thread(r).start();
			}

		} else if (evt.getPropertyName().equals("ModelLoaded")) {
			printlnStd(simID, "Model <" + evt.getNewValue().toString()
					+ "> loaded in the simulation.", DEBUG);

		} else if (evt.getPropertyName().equals("IncIteration")) {
			// The record is pushed to the visualiser on a new thread. The "ready" line is printed
			// at BIOLOGIST level.
			final Record r = (Record) evt.getNewValue();
			Runnable rb = new Runnable() {

				@Override
				public String toString() {
					return "INC_ITERATION (" + r.getIteration() + ")";
				}

				@Override
				public void run() {
					vis.setRecord(simID, r, false);

					printlnStd(simID, "Step " + r.getIteration() + " ready.",
							BIOLOGIST);
				}
			};

			if (controller.hasSimID(simID)) {
				new Thread(rb).start();
			}

		}else if (evt.getPropertyName().equals("IterationUpdated")) {
			// Unlike IncIteration, this record is applied on the event thread through invokeLater.
			final Record rc = (Record) evt.getNewValue();
			Runnable r = new Runnable() {

				@Override
				public String toString() {
					return "ITERATION_UPDATED (" + simID + ", "
							+ rc.getIteration()+ ")";
				}

				@Override
				public void run() {
					vis.setRecord(simID, rc, false);
					
					printlnStd(simID, "Iteration updated for tab "+simID+": "+rc.getIteration(), DEBUG);
				}
			};

			if (controller.hasSimID(simID)) {
				SwingUtilities.invokeLater(r);
			}

		} else if (evt.getPropertyName().equals("SimulationInitialised")) {

			// On a worker, the visualiser gets the loaded species, the current record and the step
			// limit parsed from jtfIterations. The tab's Run button and both fields are then
			// enabled.
			Runnable rb = new Runnable() {
				public String toString() {
					return "SIMULATION_INITIALISED(" + vis.getSelectedSimID()
							+ ")";
				}

				public void run() {
					Species[] loadedSpecies = controller
							.getLoadedSpeciesArray(simID);
					vis.setLoadedSpecies(simID, loadedSpecies);
					vis.setRecord(simID, controller.getRecord(simID), false);
					vis.setMaxIterations(simID, Integer
							.parseInt(jtfIterations.getText()));

					Map<String, Serializable> map = configurationMaps
							.get(simID);
					map.put("jbRunSim.isEnabled()", true);
					map.put("jbNewSim.isEnabled()", true);
					map.put("jtfIterations.isEditable()", true);
					map.put("jtfIterations.isEnabled()", true);
					map.put("jtfTimestep.isEditable()", true);
					map.put("jtfTimestep.isEnabled()", true);
					if (vis.getSelectedSimID() == simID) {
						jbRunSim.setEnabled(true);
						jbNewSim.setEnabled(false);
						jtfIterations.setEditable(true);
						jtfIterations.setEnabled(true);
						jtfTimestep.setEditable(true);
						jtfTimestep.setEnabled(true);
					}
				}
			};

			new Thread(rb).start();
		} else if (evt.getPropertyName().equals("TissueFileInitialised")) {
			// This runs on the calling thread, unlike the other record updates.
			printlnStd(simID, "Tissue file initialized", DEBUG);
			vis.setRecord(simID, controller.getRecord(simID), true);


		} else if (evt.getPropertyName().equals("SSCConnected")) {
			// The new value is a Boolean connection state; a lost connection always asks for the
			// warning dialog.
			setServerConnected(simID, (Boolean) evt.getNewValue(), true);
		} else if (evt.getPropertyName().equals("RecordUpdated")) {
			// The updated iteration number is forwarded so the visualiser can refresh that step.
			int iteration = (Integer) evt.getNewValue();
			vis.fireRecordUpdated(simID, iteration);
			printlnStd(simID, "Information updated.", ANY);

		}
	}

	public void setVisualiser(JPanel visualiserPanel) {
		this.visPanel = visualiserPanel;
	}

	private void renderUserSettings() {

	}

	public void setOutputLevel(int level) {
		this.coLevel = level;
	}

	public int getOutputLevel() {
		return this.coLevel;
	}

	public void printStd(int simID, final String message) {
		printStd(simID, message, ANY);
	}

	/**
	 * Appends the text without a line break. The tab's own console document comes from its map.
	 * When no map exists for simID, the lookup throws, and the displayed document is used instead.
	 * Text for hidden tabs builds up in their stored document and shows when the tab is selected.
	 */
	public void printStd(int simID, final String message,
			int messageLevel) {
		if (messageLevel >= this.coLevel) {
			SimpleAttributeSet keyWord = new SimpleAttributeSet();
			StyleConstants.setForeground(keyWord, Color.BLACK);
			StyleConstants.setBackground(keyWord, Color.WHITE);

			StyledDocument doc = null;

			try {
				doc = (StyledDocument) configurationMaps.get(simID).get(
						"tpConsole.getStyledDocument()");
			} catch (Exception e1) {
				doc = tpConsole.getStyledDocument();
			}

			try {
				doc.insertString(doc.getLength(), message,
						keyWord);
				// The console scrolls to the bottom after every insert.
				scrollDownConsoleOutput();
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}

	public void printlnStd(int simID, final String message) {
		printlnStd(simID, message, ANY);
	}

	/**
	 * Same as printStd except that the message is put on a new line. Messages below coLevel are
	 * dropped.
	 */
	public void printlnStd(int simID, final String message,
			int messageLevel) {
		if (this.coLevel <= messageLevel) {
			SimpleAttributeSet keyWord = new SimpleAttributeSet();
			StyleConstants.setForeground(keyWord, Color.BLACK);
			StyleConstants.setBackground(keyWord, Color.WHITE);

			StyledDocument doc = null;

			try {
				doc = (StyledDocument) configurationMaps.get(simID).get(
						"tpConsole.getStyledDocument()");
			} catch (Exception e1) {
				doc = tpConsole.getStyledDocument();
			}

			try {
				doc.insertString(doc.getLength(), newLine + message,
						keyWord);
				scrollDownConsoleOutput();
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}

	public void printErr(int simID, final String message) {
		printErr(simID, message, ANY);
	}

	/**
	 * Same lookup and level check as printlnStd, but the text is drawn in red.
	 */
	public void printErr(int simID, final String message,
			int messageLevel) {
		if (this.coLevel <= messageLevel) {
			SimpleAttributeSet keyWord = new SimpleAttributeSet();
			StyleConstants.setForeground(keyWord, Color.RED);
			StyleConstants.setBackground(keyWord, Color.WHITE);

			StyledDocument doc = null;

			try {
				doc = (StyledDocument) configurationMaps.get(simID).get(
						"tpConsole.getStyledDocument()");
			} catch (Exception e1) {
				doc = tpConsole.getStyledDocument();
			}

			try {
				doc.insertString(doc.getLength(), newLine + message,
						keyWord);
				scrollDownConsoleOutput();
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prints the exception message in red italics whatever coLevel is. A message-less exception
	 * shows as "null" through string concatenation.
	 */
	public void printException(int simID, final Exception e) {
		SimpleAttributeSet keyWord = new SimpleAttributeSet();
		StyleConstants.setForeground(keyWord, Color.RED);
		StyleConstants.setBackground(keyWord, Color.WHITE);
		StyleConstants.setItalic(keyWord, true);

		StyledDocument doc = null;

		try {
			doc = (StyledDocument) configurationMaps.get(simID).get(
					"tpConsole.getStyledDocument()");
		} catch (Exception e1) {
			doc = tpConsole.getStyledDocument();
		}

		try {
			doc.insertString(doc.getLength(), newLine + e.getMessage(),
					keyWord);
			scrollDownConsoleOutput();
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deferred to the event thread so the pane's height already includes the new text. Setting y
	 * to height−1 scrolls to the last line.
	 */
	private void scrollDownConsoleOutput() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Rectangle visibleArea = tpConsole.getVisibleRect();
				int coHeight = tpConsole.getBounds().height;
				visibleArea.y = coHeight - 1;

				tpConsole.scrollRectToVisible(visibleArea);
			}

		});
	}

	/**
	 * For the selected tab the table shows the cell at once, with record updating switched off
	 * around setCell. For a hidden tab the pair is stored as selectedCell and applied by
	 * setConfigurationMap on selection.
	 */
	public void fireCellSelected(int simID, final Record record,
			final Cell cell) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (simID == vis.getSelectedSimID()) {
					CellInformationTableModel cellInfoTableModel = (CellInformationTableModel) jtCellInfo
							.getModel();
					cellInfoTableModel.setUpdatingRecord(false);
					cellInfoTableModel.setCell(record, cell);
					cellInfoTableModel.setUpdatingRecord(true);
				} else {
					Map<String, Serializable> map = configurationMaps
							.get(simID);
					// An Object[] is Serializable, so it fits the map's value type and is also
					// saved with a simulation.
					map.put("selectedCell", new Object[] { record, cell });
				}
			}
		});

	}

	/**
	 * This runs on the caller's thread, unlike fireCellSelected, and clears either the shown table
	 * or the stored selection.
	 */
	public void fireCellUnselected(int simID) {
		if (simID == vis.getSelectedSimID()) {
			CellInformationTableModel cellInfoTableModel = (CellInformationTableModel) jtCellInfo
					.getModel();
			cellInfoTableModel.setUpdatingRecord(false);
			cellInfoTableModel.setCell(null, null);
			cellInfoTableModel.setUpdatingRecord(true);
		} else {
			Map<String, Serializable> map = configurationMaps.get(simID);
			if (map.containsKey("selectedCell")) {
				map.remove("selectedCell");
			}
		}

	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	protected static ImageIcon createImageIcon(String path) {
		// A path without a leading slash resolves relative to this class's package, valrorex/view.
		URL imgURL = DisplayViewFrame.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	/**
	 * The model always loads into the currently selected tab.
	 */
	public void fireSetButtonPressed(SimulationModel model) {
		int simID = vis.getSelectedSimID();
		controller.loadSimulationModel(simID, model);
	}

	public void fireInitSimButtonPressed() {
		final int simID = vis.getSelectedSimID();

		// Pushes the field values to the controller, then marks the tab initialised. Text that
		// does not parse is skipped silently, leaving the controller's previous value.
		Runnable r = new Runnable() {
			public String toString() {
				return "fireInitSimButtonPressed(" + simID + ")";
			}

			public void run() {
				int iterationNum = 10;
				try {
					iterationNum = Integer.parseInt(jtfIterations.getText());
					controller.setMaxIterations(simID, iterationNum);
				} catch (NumberFormatException e) {

				}

				try {
					controller.setTimestep(simID,
							Double.parseDouble(jtfTimestep.getText()));
				} catch (NumberFormatException e) {

				}
				controller.setSimulationInitialised(simID);
			}
		};

		new Thread(r).start();
	}

	// ActionLister for tissue file in the settings panel
	public void fireGeometryChanged(String geometryFileName) {

		int simID = vis.getSelectedSimID();

		printlnStd(simID, "\nInitialising root geometry...", ANY);

		// Check whether tissue file is initialised if it has changed
		boolean fileChanged = false;
		if (geometryFileName == null) {
			geometryFileName = "";
		}
		boolean geometryFileOk = geometryFileName.length() > 4;
		// True when the controller has no tissue name yet or a different one.
		boolean controllerFileDiff = (controller.getTissueFileName(simID) == null || !controller
				.getTissueFileName(simID).equals(geometryFileName));

		if (geometryFileOk) {
			if (controllerFileDiff) {
				controller.setTissueFileName(simID, geometryFileName);
				fileChanged = true;
			}

			if (!controller.getSimulationRun(simID).isTissueFileInitialized()
					|| fileChanged) {
				controller.initTissue(simID);
			}
		}
	}

	public void fireParameterChanged(final String modelName,
			final Parameter param) {
		// The simID is captured before the thread starts, so a later tab switch does not redirect
		// the change.
		final int simID = vis.getSelectedSimID();
		Runnable r = new Runnable() {
			@Override
			public String toString() {
				return "fireParameterChanged()";
			}

			@Override
			public void run() {
				controller.setModelParameter(simID, modelName, param.getName(),
						param.getValue());
				printlnStd(simID, "Parameter " + param.getName()
						+ " changed to " + param.getValue());
			}

		};

		new Thread(r).start();

	}

	public void fireSetGrowth(final boolean onOff) {
		// The simID is captured now. The controller call and console line then run on a new
		// thread.
		final int simID = vis.getSelectedSimID();
		Runnable r = new Runnable() {

			@Override
			public String toString() {
				return "fireSetGrowth()";
			}

			@Override
			public void run() {
				controller.setGrowth(simID, onOff);
				printlnStd(simID, "Growth set to " + onOff);
			}
		};

		new Thread(r).start();
	}

	/**
	 * This runs on the caller's thread. The group names and on/off flags are passed to the
	 * controller as given.
	 */
	public void fireCarriersChanged(String[] groups, boolean[] onOff) {
		int simID = vis.getSelectedSimID();
		printlnStd(simID, "Setting auxin carriers...");
		controller.setCellCarrier(simID, groups, onOff);
	}

	public void fireNewSimPressed(final int simID) {

		// The worker calls controller.newSimulation, then resets the visualiser tab, then calls
		// resetSimulation. A shown tab gets its widgets, cell table and settings reset. A hidden
		// tab gets the same state written to its map, including the TRIGGER_NEW_SIMULATION flag.
		Runnable r = new Runnable() {
			@Override
			public String toString() {
				return "fireNewSimPressed()";
			}

			public void run() {
				printlnStd(simID, "\nStarting new simulation...");

				controller.newSimulation(simID);
				vis.resetTab(simID);

				controller.resetSimulation(simID);

				if (simID == vis.getSelectedSimID()) {
					jbRunSim.setText("Run");
					jbRunSim.setActionCommand("Run");
					settingsPanel.setEnabled(true);
					jbNewSim.setEnabled(false);

					// Reset/clear the cell information
					((CellInformationTableModel) jtCellInfo.getModel())
							.clear();
					settingsPanel.reset();
					settingsPanel.triggerNewSimulation();
				} else {
					Map<String, Serializable> map = configurationMaps
							.get(simID);
					map.put("jbRunSim.getText()", "Run");
					map.put("jbRunSim.isEnabled()", true);
					map.put("jbRunSim.getActionCommand()", "Run");
					map.put("jbNewSim.isEnabled()", false);
					map.put(AbstractSettingsPanel.ENABLED, true);
					map.put(
							AbstractSettingsPanel.TRIGGER_NEW_SIMULATION,
							true);
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * Puts Run back into its idle state. The step loop rereads "jbRunSim.getActionCommand()" from
	 * the map after each step and stops once it is no longer "Pause".
	 */
	public void firePauseSimPressed(final int simID) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				Map<String, Serializable> map = configurationMaps.get(simID);
				map.put("jbRunSim.getText()", "Run");
				map.put("jbRunSim.getActionCommand()", "Run");
				map.put("jbRunSim.isEnabled()", true);
				map.put("jbRunSim.getToolTipText()", "Execute the simulation");
				if (vis.getSelectedSimID() == simID) {
					jbRunSim.setText("Run");
					jbRunSim.setActionCommand("Run");
					jbRunSim.setEnabled(true);
					jbRunSim.setToolTipText("Execute the simulation");
				}
			}
		});
	}

	public void fireRunSimPressed(final int simID) {

		// "Pause" is stored before the thread starts so the loop's first check sees a running
		// simulation.
		Map<String, Serializable> map = configurationMaps.get(simID);
		map.put("jbRunSim.getActionCommand()", "Pause");

		settingsPanel.setEnabled(false);

		Thread t = new Thread(new Runnable() {
			@Override
			public String toString() {
				return "fireRunSimPressed(" + simID + ")";
			}

			@Override
			public void run() {
				try {
					Map<String, Serializable> map = configurationMaps
							.get(simID);
					// For example, at iteration 0 with a limit of 20 the loop steps 20 times
					// unless paused or the tab is removed.
					boolean stepsLeft = controller.getIteration(simID) < controller
							.getMaxIterations(simID);
					boolean running = map.get("jbRunSim.getActionCommand()")
							.equals("Pause");
					if (simID == vis.getSelectedSimID()) {
						jtfIterations.setEditable(false);
						jtfTimestep.setEditable(false);
					} else {
						map.put("jtfIterations.isEditable()", false);
						map.put("jtfTimestep.isEditable()", false);
					}

					int i = 0;
					while (stepsLeft && running) {
						if (controller.hasSimID(simID)) {
							controller.step(simID);
							// The sleep is where fireTabRemoved's interrupt lands. The resulting
							// InterruptedException ends the loop and skips the widget reset below.
							Thread.sleep(1);
							stepsLeft = controller.getIteration(simID) < controller
									.getMaxIterations(simID);
							System.err.println(i + ". after step: stepsLeft = " + stepsLeft);
							running = map.get("jbRunSim.getActionCommand()")
									.equals("Pause");
						} else {
							// The controller no longer knows this tab, so the loop ends.
							stepsLeft = running = false;
						}
						i++;
					}

					// After the loop, Run stays disabled once the limit is reached. Fields become
					// editable again, Run shows "Run", and New and Save are enabled, either on the
					// widgets or in the hidden tab's map.
					if (simID == vis.getSelectedSimID()) {

						if (controller.getIteration(simID) >= controller
								.getMaxIterations(simID)) {
							jbRunSim.setEnabled(false);
						}
						jtfIterations.setEditable(true);
						jtfTimestep.setEditable(true);
						jbRunSim.setText("Run");
						jbRunSim.setActionCommand("Run");
						jbNewSim.setEnabled(true);
						jmiSaveSim.setEnabled(true);
					} else {
						if (controller.getIteration(simID) >= controller
								.getMaxIterations(simID)) {
							map.put("jbRunSim.isEnabled()", false);
						}
						map.put("jtfIterations.isEditable()", true);
						map.put("jtfTimestep.isEditable()", true);
						map.put("jbRunSim.getText()", "Run");
						map.put("jbRunSim.getActionCommand()", "Run");
						map.put("jbNewSim.isEnabled()", true);
						map.put("jmiSaveSim.isEnabled()", true);
					}

				} catch (InterruptedException ex) {
					// re-assert the thread's interrupted status
					Thread.currentThread().interrupt();
					System.err.println("DVF interrupted");
				} catch (Exception e) {

				}
			}
		});

		t.start();
		// Replaces any earlier thread stored for this tab.
		executionThreads.put(simID, t);
	}

	/**
	 * Pushes a stored map into the widgets. Every key written by getCurrentConfigurationMap must
	 * be present, because Boolean values are unboxed directly and a missing one throws.
	 */
	private void setConfigurationMap(Map<String, Serializable> map) {
		settingsPanel.setConfigurationMap(map);

		jbRunSim.setEnabled((Boolean) map.get("jbRunSim.isEnabled()"));
		jbRunSim.setText((String) map.get("jbRunSim.getText()"));
		jbRunSim.setActionCommand((String) map.get("jbRunSim.getActionCommand()"));

		jbNewSim.setEnabled((Boolean) map.get("jbNewSim.isEnabled()"));
		jbNewSim.setText((String) map.get("jbNewSim.getText()"));
		jbNewSim.setActionCommand((String) map.get("jbNewSim.getActionCommand()"));

		jtfTimestep.setEnabled((Boolean) map.get("jtfTimestep.isEnabled()"));
		jtfTimestep.setEditable((Boolean) map.get("jtfTimestep.isEditable()"));
		jtfTimestep.setText((String) map.get("jtfTimestep.getText()"));

		jtfIterations.setEnabled((Boolean) map.get("jtfIterations.isEnabled()"));

		jtfIterations.setText((String) map.get("jtfIterations.getText()"));
		jtfIterations
				.setEditable((Boolean) map.get("jtfIterations.isEditable()"));
		// The selected simID is passed so the icon updates, and the map is rewritten with the same
		// flag.
		int simID = vis.getSelectedSimID();
		setServerCommAnimation(simID,
				(Boolean) map.get("setServerCommAnimation"));

		tpConsole.setStyledDocument((StyledDocument) map
				.get("tpConsole.getStyledDocument()"));

		// Each tab keeps its own table model, so installing it restores that tab's table contents.
		CellInformationTableModel cellInfoModel = (CellInformationTableModel) map
				.get("cellInfoModel");
		jtCellInfo.setModel(cellInfoModel);
		cellInfoModel.fireTableDataChanged();

		// A cell selected while the tab was hidden is applied now.
		if (map.containsKey("selectedCell")) {
			Object[] o = (Object[]) map.get("selectedCell");
			cellInfoModel.setUpdatingRecord(false);
			cellInfoModel.setCell((Record) o[0], (Cell) o[1]);
			cellInfoModel.setUpdatingRecord(true);
		}

		jmiSaveSim.setEnabled((Boolean) map.get("jmiSaveSim.isEnabled()"));

	}

	/**
	 * Starts from the settings panel's map and adds the live widget state. The console document
	 * and table model are stored by reference, so the map shares them with the widgets until they
	 * are swapped out.
	 */
	private Map<String, Serializable> getCurrentConfigurationMap() {
		Map<String, Serializable> map = settingsPanel.getConfigurationMap();

		map.put("jbRunSim.isEnabled()", jbRunSim.isEnabled());
		map.put("jbRunSim.getText()", jbRunSim.getText());
		map.put("jbRunSim.getActionCommand()", jbRunSim.getActionCommand());
		map.put("jbNewSim.isEnabled()", jbNewSim.isEnabled());
		map.put("jbNewSim.getText()", jbNewSim.getText());
		map.put("jbNewSim.getActionCommand()", jbNewSim.getActionCommand());
		map.put("jtfTimestep.isEnabled()", jtfTimestep.isEnabled());
		map.put("jtfTimestep.isEditable()", jtfTimestep.isEditable());
		map.put("jtfTimestep.getText()", jtfTimestep.getText());
		map.put("jtfIterations.isEnabled()", jtfIterations.isEnabled());
		map.put("jtfIterations.isEditable()", jtfIterations.isEditable());
		map.put("jtfIterations.getText()", jtfIterations.getText());
		// Stored as whether the label currently shows the "on" icon.
		map.put("setServerCommAnimation",
				progressLabel.getIcon().equals(iconServerCommOn));
		map.put("tpConsole.getStyledDocument()",
				(Serializable) tpConsole.getStyledDocument());
		CellInformationTableModel cellInfoModel = (CellInformationTableModel) jtCellInfo
				.getModel();
		map.put("cellInfoModel", cellInfoModel);
		map.put("jmiSaveSim.isEnabled()", jmiSaveSim.isEnabled());
		return map;

	}

	/**
	 * Used for a newly added tab. It gives a fresh console document and table model, so the
	 * previous tab's saved map keeps its own.
	 */
	private void resetCurrentConfiguration() {
		settingsPanel.reset();
		settingsPanel.setEnabled(true);

		jbRunSim.setEnabled(false);
		jbRunSim.setText("Run");
		jbRunSim.setActionCommand("Run");

		jbNewSim.setEnabled(false);
		jbNewSim.setText("New");
		jbNewSim.setActionCommand("New");

		jtfTimestep.setEnabled(false);
		jtfTimestep.setText(default_timestep);

		jtfIterations.setEnabled(false);
		jtfIterations.setText(default_steps);

		// -1 switches the icon off without touching any tab's map.
		setServerCommAnimation(-1, false);

		tpConsole.setStyledDocument(new DefaultStyledDocument());

		CellInformationTableModel cellInfoModel = new CellInformationTableModel();
		jtCellInfo.setModel(cellInfoModel);
		cellInfoModel.fireTableDataChanged();

		jmiSaveSim.setEnabled(false);
	}

	/**
	 * Reselecting the shown tab does nothing. Otherwise the live widgets are saved under oldSimID
	 * and the new tab's map is loaded. Each failure is only logged, and oldSimID moves to simID
	 * either way.
	 */
	public void fireTabSelected(int tabIndex, int simID) {
		if (simID == oldSimID) {
			return;
		}

		// Store the current configuration
		try {
			Map<String, Serializable> oldMap = getCurrentConfigurationMap();
			configurationMaps.put(oldSimID, oldMap);
		} catch (Exception e) {
			System.err
					.println("Error in DisplayViewFrame.fireTabSelected: oldSimID = "
							+ oldSimID
							+ " / "
							+ configurationMaps.size()
							+ " is incorrect");
		}

		// Show the selected tabs configuration
		try {
			Map<String, Serializable> map = configurationMaps.get(simID);
			setConfigurationMap(map);
			settingsPanel.setSimID(simID);

		} catch (Exception e) {
			System.err
					.println("Error in DisplayViewFrame.fireTabSelected: simID = "
							+ simID
							+ " / "
							+ configurationMaps.size()
							+ " is incorrect");
		}

		oldSimID = simID;
	}

	/**
	 * The first tab (index 0) keeps the widgets as built. Later tabs first save the previous tab
	 * and reset the widgets to defaults. The resulting state becomes the new tab's map and the new
	 * tab becomes oldSimID before the controller creates its run.
	 */
	public void fireTabAdded(int tabIndex, int simID) {
		// Create a new configuration map for this (empty)
		// configuration
		if (tabIndex > 0 && oldSimID >= 0) {
			configurationMaps.put(oldSimID, getCurrentConfigurationMap());
		}

		if (tabIndex > 0) {
			resetCurrentConfiguration();
		}
		settingsPanel.setSimID(simID);
		configurationMaps.put(simID, getCurrentConfigurationMap());
		oldSimID = simID;

		// Creating a simulation run
		controller.createSimulationRun(simID);

	}

	public void fireTabRemoved(int tabIndex, final int simID) {
		// Removal runs on its own thread. A tab that never ran has no stored thread; the resulting
		// exception is printed and removal continues with the controller and the map.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread t = executionThreads.get(simID);
					t.interrupt();
					executionThreads.remove(simID);

				} catch (Exception e) {
					e.printStackTrace();
				}

				controller.removeSimulationRun(simID);

				configurationMaps.remove(simID);
			}
		}).start();
	}

	public void fireJobFinished(int simID, int jobID, int remainingJobCount) {
		// The animation goes off only when no jobs remain. For example, with two jobs remaining it
		// stays on.
		setServerCommAnimation(simID, remainingJobCount != 0);
	}

	public void fireJobAdded(int simID, int jobID, int remainingJobCount) {
		setServerCommAnimation(simID, true);
	}

	@Override
	public void destroy() {
	}

	/**
	 * Clears the displayed document, which belongs to the selected tab, then writes "Console
	 * cleared" into it.
	 */
	public void actionPerformed(ActionEvent e) {
		// Clear the console output
		StyledDocument doc = tpConsole.getStyledDocument();
		try {
			doc.remove(0, doc.getLength());
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}

		try {
			doc.insertString(doc.getLength(), "Console cleared", null);
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}
	}

}

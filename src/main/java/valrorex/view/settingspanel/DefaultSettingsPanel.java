/*
 * Swing panel where the user picks a tissue entry, adds simulation models from a list, edits their
 * parameters and starts initialisation. Tissue names and models arrive through
 * modelPropertyChange, and user actions go to every registered DefaultSettingsPanelActionListener
 * as geometry-changed, set-button and init-button callbacks. The setModels map records which model
 * names were already added. Through user actions, Initialise is enabled only after at least one
 * model has been added and a tissue other than the empty placeholder is selected.
 * getConfigurationMap and setConfigurationMap save and restore component states through the
 * inherited map, while triggerNewSimulation and reset return the panel to a state before
 * initialisation.
 */
package valrorex.view.settingspanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.view.ParameterTableModel;

import visualiser.Figure;

/**
 * Lets the user select a tissue file and simulation models, edit model parameters 
 * and initialise the simulation.
 * <p>
 * Clients can {@link #addSettingPanelActionListener(DefaultSettingsPanelActionListener)} in order to 
 * be informed when specific actions have been registered by this {@code DefaultSettingsPanel}.
 */
public class DefaultSettingsPanel extends AbstractSettingsPanel {
	private static final long serialVersionUID = -2921964326848243305L;
	final JPanel outerFrame;
	SimulationModel selectedSimulationModel;
	Figure selectedFigure;
	String selectedTissueName;
	LinkedList<DefaultSettingsPanelActionListener> listeners;
	DefaultListModel<SimulationModel> dlmModels;
	JList<SimulationModel> jlModels;
	JTable tbParameters;
	ParameterTableModel ptm;
	DefaultTableModel stm;
	JComboBox<String> jcbTissue;
	JButton btnSet;
	JButton btnInitSim;
	/**
	 * Keys and values are both the model name, and only key membership is tested, so each name is
	 * added once until triggerNewSimulation or reset clears the map.
	 */
	private Map<String, String> setModels = new HashMap<String, String>();
	JTable tbSpecies;
	/**
	 * initialListener may be null, in which case no listener is registered until
	 * addSettingPanelActionListener is called.
	 */
	public DefaultSettingsPanel(JPanel outerFrame, LeahsSettingsPanelActionListener initialListener) {
		super();
		this.setLayout(new GridBagLayout());
		listeners = new LinkedList<DefaultSettingsPanelActionListener>();
		if (initialListener != null)
			listeners.add(initialListener);
		this.outerFrame = outerFrame;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.weightx = 1;
		c.weighty = 0;
		// Under the Nimbus look and feel the negative internal padding reduces the height given to
		// the tissue combo by 30 pixels.
		if (UIManager.getLookAndFeel().getName().equals("Nimbus"))
			c.ipady = -30;
		jcbTissue = new JComboBox<>();
		jcbTissue.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Tissue Selection"),
				BorderFactory.createEmptyBorder(5,5,5,5)));
		// Index 0 is an empty placeholder, and every getSelectedIndex() > 0 check treats it as no
		// tissue chosen.
		jcbTissue.addItem("");
		jcbTissue.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Geometry changes are announced only while the combo is enabled and the entry has
				// more than four characters, so the empty placeholder never fires;
				// setConfigurationMap relies on the enabled check to restore a selection without
				// notifying listeners.
				if (jcbTissue.isEnabled() && jcbTissue.getSelectedItem() != null && jcbTissue.getSelectedItem().toString().length() > 4)
					for (DefaultSettingsPanelActionListener l : listeners)
						l.fireGeometryChanged(jcbTissue.getSelectedItem().toString());
				// Runs whether or not the combo is enabled: choosing a real tissue after at least
				// one model was added turns on Initialise.
				if (setModels.size() > 0 && jcbTissue.getSelectedIndex() > 0)
					btnInitSim.setEnabled(true);
			}
		});
		add(jcbTissue, c);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 4;
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.weightx = 1;
		JPanel jpModels = createModelSelectionPanel();
		jpModels.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Model Selection"),
				BorderFactory.createEmptyBorder(5,5,5,5)));

		add(jpModels, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 0;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		btnSet = new JButton("Add Model");
		btnSet.setEnabled(false);
		btnSet.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setSelectedModel();
			}
		});
		add(btnSet, c);

		c.gridx = 2;
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 0;
		c.gridwidth = 2;
		btnInitSim = new JButton("Initialise");
		btnInitSim.setEnabled(false);
		btnInitSim.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Listeners are notified first; only then is the parameter table switched to its
				// initialised state.
				for (DefaultSettingsPanelActionListener l : listeners) {
					l.fireInitSimButtonPressed();
				}
				ptm.setSimInitialised(true);
			}
		});
		add(btnInitSim, c);
	}
	
	private void setSelectedModel() {
		// Needs a selection and a name not yet in setModels; for example, adding model A twice
		// notifies listeners only the first time.
		if (jlModels.getSelectedIndex() >= 0 && !setModels.containsKey(jlModels.getSelectedValue().getName())) {
			selectedSimulationModel = jlModels.getSelectedValue();
			for (DefaultSettingsPanelActionListener l : listeners)
				l.fireSetButtonPressed(selectedSimulationModel);
			setModels.put(selectedSimulationModel.getName(), selectedSimulationModel.getName());
			// Without a real tissue, Initialise stays off here and the combo listener enables it
			// once a tissue is picked.
			if (jcbTissue.getSelectedIndex() > 0)
				btnInitSim.setEnabled(true);
		}
	}

	public SimulationModel getSelectedSimulationModel() {
		return selectedSimulationModel;
	}
	
	public String getSelectedTissueName() {
		return selectedTissueName;
	}

	private JPanel createModelSelectionPanel() {
		JPanel jpModels = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = 4;
		c.ipady = 60;
		dlmModels = new DefaultListModel<SimulationModel>();
		jlModels = new JList<SimulationModel>(dlmModels);
		JScrollPane spJlModels = new JScrollPane(jlModels);
		spJlModels.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		spJlModels.setPreferredSize(new Dimension(250, 300));

		// The mode allows a range to be selected, but the handlers read only getSelectedValue(),
		// the first selected model.
		jlModels.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		jlModels.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Parameters are cleared and Add Model is enabled on every selection event, even
				// one that leaves nothing selected; setSelectedModel checks the index again, so
				// that case adds nothing.
				ptm.clear();
				btnSet.setEnabled(true);
				if (jlModels.getSelectedValue() != null) {
					SimulationModel sm = jlModels.getSelectedValue();
					ptm.setModelParameters(sm);

					// The species table is rebuilt with one row per species of the selected model,
					// each cell holding the Species object itself.
					stm.setRowCount(0);
					for (Species s : sm.getSpecies()) {
						Vector<Species> row = new Vector<>();
						row.add(s);
						stm.addRow(row);
					}
				}
			}
		});
		jlModels.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click adds the model exactly as the Add Model button does.
				if (e.getClickCount() == 2)
					setSelectedModel();
			}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}
		});
		jpModels.add(spJlModels, c);
		c.gridx = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.ipadx = 50;
		c.gridwidth = 3;
		c.weightx = 1;
		c.weighty = 0;

		JPanel parameterTablePanel = new JPanel(new BorderLayout());
		parameterTablePanel.add(new JLabel("Parameters: "), BorderLayout.NORTH);
		// The parameter table model is handed the panel's listener list.
		ptm = new ParameterTableModel(listeners);
		tbParameters = new JTable(ptm);
		JScrollPane spTbParams = new JScrollPane(tbParameters);
		parameterTablePanel.add(spTbParams, BorderLayout.CENTER);
		ptm.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				try {
					SimulationModel sm = jlModels.getSelectedValue();
					// Columns 0 and 1 of the last changed row are passed to setParameter on the
					// selected model; any exception, such as a null model when nothing is
					// selected, is swallowed so table edits never throw out of this listener.
					sm.setParameter(ptm.getValueAt(e.getLastRow(), 0), ptm.getValueAt(e.getLastRow(), 1));
				} catch (Exception e1) {}
			}
		});
		jpModels.add(parameterTablePanel, c);

		c.gridx = 3;
		c.gridy = 1;
		c.ipadx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.gridwidth = 1;
		c.weightx = 1;
		JPanel speciesTablePanel = new JPanel(new BorderLayout());
		speciesTablePanel.add(new JLabel("Species: "), BorderLayout.NORTH);
		// A single column with no rows until a model is selected.
		stm = new DefaultTableModel(0, 1);
		tbSpecies = new JTable(stm);
		JScrollPane spSpeciesTable = new JScrollPane(tbSpecies);
		speciesTablePanel.add(spSpeciesTable, BorderLayout.CENTER);

		jpModels.add(speciesTablePanel, c);
		return jpModels;
	}

	public void addSettingPanelActionListener(DefaultSettingsPanelActionListener l) {
		listeners.add(l);
	}
	@Override
	public void removeSettingPanelActionListener(DefaultSettingsPanelActionListener l) {
		listeners.remove(l);
	}
	public Figure getFigure() {
		return selectedFigure;
	}
	@Override
	public void modelPropertyChange(PropertyChangeEvent evt) {
		// Models are appended to the end of the list and tissue names to the end of the combo; any
		// other property name is ignored.
		if (evt.getPropertyName().equals("AvailableSimulationModel")) {
			SimulationModel sm =  (SimulationModel) evt.getNewValue();
			dlmModels.add(dlmModels.size(), sm);
		} else if (evt.getPropertyName().equals("AvailableTissueFile")) {
			String tissueFile = evt.getNewValue().toString();
			jcbTissue.addItem(tissueFile);
		}
	}

	/**
	 * Only the model list, tissue combo and parameter table follow the flag; both buttons keep
	 * their own enabled state.
	 */
	public void setEnabled(boolean onOff) {
		jlModels.setEnabled(onOff);
		jcbTissue.setEnabled(onOff);
		tbParameters.setEnabled(onOff);
	}

	@Override
	public Map<String, Serializable> getConfigurationMap() {
		// Each key spells out the call whose result it stores, and setConfigurationMap reads the
		// same keys back.
		map.put("jlModels.isEnabled()", jlModels.isEnabled());
		map.put("jlModels.getSelectedIndex()", jlModels.getSelectedIndex());
		map.put("tbParameters.isEnabled()", tbParameters.isEnabled());
		map.put("jcbTissue.isEnabled()", jcbTissue.isEnabled());
		map.put("jcbTissue.isEditable()", jcbTissue.isEditable());
		map.put("jcbTissue.getSelectedIndex()", jcbTissue.getSelectedIndex());
		map.put("btnSet.isEnabled()", btnSet.isEnabled());
		map.put("btnInitSim.isEnabled()", btnInitSim.isEnabled());
		// The setModels map object itself goes into the configuration, not a copy of it.
		map.put("setModels", (Serializable) setModels);
		map.put("ptm.isSimInitialised()", ptm.isSimInitialised());
		return map;
	}

	/**
	 * Restores the component states stored by {@link #getConfigurationMap()}.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setConfigurationMap(Map<String, Serializable> map) {
		// The base class stores the map, applies ENABLED and may call triggerNewSimulation before
		// the states below are restored; that call therefore sees the current tissue selection and
		// clears the current setModels, which is then replaced from the map.
		super.setConfigurationMap(map);

		// A missing key makes the Boolean or Integer unboxing throw; the stack trace is printed
		// and all later restore steps are skipped.
		try {
			/*
			 * Reset models
			 */
			jlModels.setEnabled((Boolean) map.get("jlModels.isEnabled()"));
			
			// Selecting the index fires the list listener, which reloads parameters and species
			// and enables Add Model; btnSet is restored further down, so the stored state wins.
			jlModels.setSelectedIndex((Integer) map.get("jlModels.getSelectedIndex()"));
			/*
			 * Reset Tissue
			 */
			jcbTissue.setEnabled(false);
			jcbTissue.setEditable((Boolean)map.get("jcbTissue.isEditable()"));
			// The combo was disabled just before this so that restoring the selection does not
			// call fireGeometryChanged through the combo listener; the stored enabled state is
			// applied only afterwards.
			jcbTissue.setSelectedIndex((Integer) map.get("jcbTissue.getSelectedIndex()"));
			this.jcbTissue.setEnabled((Boolean)map.get("jcbTissue.isEnabled()"));
			
			/*
			 * Initialise models
			 */
			tbParameters.setEnabled((Boolean) map.get("tbParameters.isEnabled()"));
			btnSet.setEnabled((Boolean) map.get("btnSet.isEnabled()"));
			// Restored after the tissue selection, which may already have enabled Initialise
			// through the combo listener.
			btnInitSim.setEnabled((Boolean) map.get("btnInitSim.isEnabled()"));
			ptm.setSimInitialised((Boolean) map.get("ptm.isSimInitialised()"));
			setModels = (Map<String, String>) map.get("setModels");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void triggerNewSimulation() {
		/*
		 * A new simulation must be re-initialised with the same simulation settings
		 */
		if (this.jcbTissue.getSelectedItem() != null && ((String)this.jcbTissue.getSelectedItem()).length() > 4) //TODO remove hard coded value 
			for (DefaultSettingsPanelActionListener l : listeners) {
				l.fireGeometryChanged(jcbTissue.getSelectedItem().toString());
			}
		// The tissue geometry has just been announced again for the same selection; models are now
		// forgotten and the parameter table leaves its initialised state, so the user must add
		// models and press Initialise again.
		btnInitSim.setEnabled(false);
		ptm.setSimInitialised(false);
		setModels.clear();
	}
	@Override
	public void reset() {
		// Clears the stored configuration first, then empties the combo down to the placeholder,
		// the model list, both tables and the record of added models, and disables Initialise; Add
		// Model keeps its current state.
		super.reset();
		jcbTissue.removeAllItems();
		jcbTissue.addItem("");
		ptm.clear();
		dlmModels.clear();
		setModels.clear();
		stm.setRowCount(0);
		ptm.setSimInitialised(false);
		btnInitSim.setEnabled(false);
	}
}

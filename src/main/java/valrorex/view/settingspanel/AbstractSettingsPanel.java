package valrorex.view.settingspanel;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import visualiser.Figure;

@SuppressWarnings("serial")
public abstract class AbstractSettingsPanel extends JPanel {
	public static final String ENABLED = "AbstractSettingsPanel.ENABLED";
	public static final String TRIGGER_NEW_SIMULATION = "AbstractSettingsPanel.TRIGGER_NEW_SIMULATION";
	public static final String SIMULATION_INITIALISED = "AbstractSettingsPanel.SIMULATION_INITIALISED";
	protected Map<String, Serializable> map = new HashMap<String, Serializable>();

	public abstract void modelPropertyChange(PropertyChangeEvent evt);
	public abstract Figure getFigure();
	public abstract void addSettingPanelActionListener(DefaultSettingsPanelActionListener l);
	public abstract void removeSettingPanelActionListener(DefaultSettingsPanelActionListener l);
	
	public Map<String, Serializable> getConfigurationMap() {
		// assume map is not null
		map.put(ENABLED, this.isEnabled());
		return map;
	}
	
	public void setConfigurationMap(Map<String, Serializable> map) {
		this.map = map;
		// assume map is not null
		this.setEnabled((Boolean) map.get(ENABLED));
		if (map.containsKey(TRIGGER_NEW_SIMULATION) && (Boolean) map.get(TRIGGER_NEW_SIMULATION)) {
			this.triggerNewSimulation();
			map.remove(TRIGGER_NEW_SIMULATION);
		}
	}
	
	public abstract void triggerNewSimulation();
	
	public void reset() {
		map = new HashMap<String, Serializable>();
	}
	/**
	 * The ID of the loaded or unloaded simulation. Will be <tt>-1</tt> in the absence of 
	 * a simulation ID.
	 */
	protected int simID = -1;
	
	/**
	 * Sets the simulation ID of the loaded file.
	 * @param simID
	 */
	public void setSimID(int simID) {this.simID = simID;}
}

package valrorex.view.settingspanel;

import valrorex.model.Parameter;
import valrorex.model.objects.SimulationModel;

public interface DefaultSettingsPanelActionListener {
	public void fireSetButtonPressed(SimulationModel sm);
	/**
	 * Called when the user initialises the simulation; the parameter table 
	 * is then set to {@code initialised} state
	 */
	public void fireInitSimButtonPressed();
	public void fireGeometryChanged(String newTissueFile);
	public void fireParameterChanged(String modelName, Parameter parameter);
}

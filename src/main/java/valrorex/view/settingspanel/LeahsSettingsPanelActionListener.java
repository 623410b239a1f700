/*
 * Extends the default panel callbacks with carrier and growth toggles and simulation-ID-tagged
 * new, run and pause notifications.
 */
package valrorex.view.settingspanel;

public interface LeahsSettingsPanelActionListener extends DefaultSettingsPanelActionListener {
	public void fireCarriersChanged(String[] carrierNames, boolean[] enabled);
	public void fireSetGrowth(boolean enabled);
	public void fireNewSimPressed(int simID);
	public void fireRunSimPressed(int simID);
	public void firePauseSimPressed(int simID);
	/**
	 * Same signature as the inherited method, so one implementation serves both.
	 */
	public void fireInitSimButtonPressed();
}

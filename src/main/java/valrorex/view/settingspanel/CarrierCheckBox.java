/*
 * Check box that carries a group string next to its label; getCellGroup returns the group given at
 * construction.
 */
package valrorex.view.settingspanel;

import javax.swing.JCheckBox;

@SuppressWarnings("serial")
public class CarrierCheckBox extends JCheckBox {
	String group;
	public CarrierCheckBox(String text, String group) {
		super(text);
		this.group = group;
	}
	public String getCellGroup() {
		return group;
	}
}

/*
 * Formatted text field for one named numeric parameter that keeps its value between minVal and
 * maxVal. Pressing Enter, a lasting focus loss and getParameter all clamp out-of-range text to the
 * nearest bound. The background turns light grey while the value differs from the default. On
 * focus the units are shown as a tooltip, which is hidden again on focus loss.
 */
package valrorex.view.settingspanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.ToolTipManager;

import valrorex.model.Parameter;

public class ParameterField extends JFormattedTextField {
    private static final long serialVersionUID = -4633990787904318943L;
    private final String name;
    private double defaultValue;
	double maxVal;
	double minVal;
    final static int LIMIT_OF_COLUMNS = 6;
    /**
     * The format and both colours are static, so all fields share them; each constructor replaces
     * the format with a new instance configured the same way.
     */
    private static NumberFormat format;
    private static Color defaultColor;
    private static Color modificationColor;
    
    public ParameterField(String name) {
    	// No units, hence no tooltip, and a range of plus or minus 1e30.
    	this(name, null, -1e30, 1e30);
    }
    
    /**
     * The text as a number, read without the grouping separators the format shows from 1,000 on.
     */
    private double getTextValue() {
    	// Empty or non-numeric text throws NumberFormatException; the listeners catch it, but
    	// getParameter lets it reach the caller.
    	return Double.parseDouble(getText().replace(",", ""));
    }

    public Parameter getParameter() {
    	// Clamps before building the Parameter, so it carries the formatted text; for example,
    	// with maxVal 5, text "7" becomes "5.0".
    	double val = getTextValue();
		if (val < minVal)
			setText(format.format(minVal));
		if (val > maxVal)
			setText(format.format(maxVal));
    	return new Parameter(name, getText());
    }
    
    public ParameterField(String name, String units, double minVal, double maxVal) {
    	super(format = NumberFormat.getNumberInstance());
        this.name = name;
        this.maxVal = maxVal;
        this.minVal = minVal;
        // One to three fraction digits: 2 shows as "2.0" and 0.12345 as "0.123".
        format.setMaximumFractionDigits(3);
        format.setMinimumFractionDigits(1);
        setColumns(4);
        defaultColor = Color.WHITE;
        modificationColor = Color.LIGHT_GRAY;
        
        
		this.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
		    	try {
					ParameterField f = (ParameterField) e.getSource();
					double val = f.getTextValue();
					if (val < minVal)
						f.setText(format.format(minVal));
					if (val > maxVal)
						f.setText(format.format(maxVal));
					f.updateBackground();
		    	} catch (NumberFormatException nfe) {
		    		nfe.printStackTrace();
		    	}
			}
		});
		this.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
		    	// Temporary focus losses, such as switching windows, leave the text unclamped and
		    	// the tooltip in place.
		    	if (e.isTemporary())
		    		return;
		    	try {
					ParameterField f = (ParameterField) e.getSource();
					double val = f.getTextValue();
					if (val < minVal)
						f.setText(format.format(minVal));
					if (val > maxVal)
						f.setText(format.format(maxVal));
					f.updateBackground();
		    	} catch (NumberFormatException nfe) {
		    		nfe.printStackTrace();
		    	}		    	
				JComponent component = (JComponent) e.getSource();
				// A synthetic mouse event tells the shared tooltip manager that the pointer left,
				// which hides the units tooltip.
				MouseEvent phantom = new MouseEvent(component, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 0, 0, 0, false);
				ToolTipManager.sharedInstance().mouseExited(phantom);
			}
			@Override
			public void focusGained(FocusEvent e) {
		        // Retrieve component that has focus
		        JComponent component = (JComponent) e.getSource();
		        // Create and trigger mouse event at location (x=width, y=0) 
		        // of the source component
		        component.setToolTipText(units);
		        MouseEvent phantom = new MouseEvent(component, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, component.getWidth(), 0, 0, false);
		        ToolTipManager.sharedInstance().mouseMoved(phantom);
			}
		});
    }
    
    public void updateBackground() {
    	try {
			// Exact comparison: with default 1.0, text "1.0" stays white, "1.5" turns grey, and
			// unparsable text falls back to white.
			if (getTextValue() != this.defaultValue) {
				setBackground(modificationColor);
			} else
				setBackground(defaultColor);
		} catch (NumberFormatException e) {
			setBackground(defaultColor);
		}
    }
    
    public static double roundToSignificantFigures(double num, int n) {
        if(num == 0) return 0;

        // Uses the absolute value for the exponent; 0 returns early because log10 of 0 is negative
        // infinity. Example: 1234.5 with n = 2 gives d = 4, power = -2, round(12.345) = 12, result
        // 1200.0.
        final double d = Math.ceil(Math.log10(num < 0 ? -num : num));
        final int power = n - (int) d;

        final double magnitude = Math.pow(10, power);
        final long shifted = Math.round(num * magnitude);
        return shifted / magnitude;
    }
    
    
	public void setToDefaultValue() {
		// Writes the default as formatted text and forces the unmodified background without
		// parsing it back.
		setText(format.format(defaultValue));
    	setBackground(defaultColor);
	}
	
	public void setDefaultValue(double v) {
		// Changes neither the text nor the background; call updateBackground to recolour against
		// the new default.
		defaultValue = v;
	}

	public double getDefaultValue() {
		return defaultValue;
	}
	

	/**
	 * Overrides Component.getName to return the parameter name fixed at construction.
	 */
	public String getName() {
		return name;
	}
	
}

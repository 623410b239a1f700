package visualiser.viewpanel.view;

import java.awt.Color;

/**
 * Colours of the "RGB" colour bar.
 */
public class ColourHelper {

	/**
	 * Maps a fraction from 0 to 1 onto the RGB scale: blue at 0, green at 0.5, red at 1.
	 */
	public static Color numberToColorPercentage(double fraction) {
		float f = (float) Math.max(0, Math.min(1, fraction));
		// Hue 2/3 is blue, 1/3 green and 0 red.
		return Color.getHSBColor((1 - f) * 2f / 3f, 1f, 1f);
	}
}

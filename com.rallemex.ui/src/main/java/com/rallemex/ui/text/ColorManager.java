/*
 * Caches one SWT Color per RGB value, so repeated requests share a Color. dispose releases every
 * cached Color and empties the map, after which getColor allocates new ones.
 */
package com.rallemex.ui.text;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Allocates one Color per RGB and disposes them all together.
 */
public class ColorManager implements IColorManager {
	private final Map<RGB, Color> fColors = new HashMap<RGB, Color>();

	public Color getColor(RGB rgb) {
		Color color = fColors.get(rgb);
		if (color == null) {
			color = new Color(rgb);
			fColors.put(rgb, color);
		}
		return color;
	}

	public void dispose() {
		for (Color color : fColors.values())
			color.dispose();
		fColors.clear();
	}
}

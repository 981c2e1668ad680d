package com.rallemex.ui.text;

import org.eclipse.jface.text.source.ISharedTextColors;

/**
 * Colours shared by the scanners of one TextTools; disposed with it.
 */
public interface IColorManager extends ISharedTextColors {
}

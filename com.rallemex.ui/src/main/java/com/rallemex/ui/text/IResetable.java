package com.rallemex.ui.text;

/**
 * Reset when a content-assist session ends.
 */
public interface IResetable {
	void reset();
}

package com.rallemex.ui.text;

/**
 * Called by ReconcilingStrategy, on the reconciler thread, after the document changed.
 */
public interface IReconcilingParticipant {
	void reconcile();
}

/*
 * Three JFace entry points, for the first reconcile, a dirty region and a partition, all lead into
 * one private loop. That loop ignores the region, the document and the progress monitor.
 * Participants run in the order they were added, and one added twice runs twice.
 */
package com.rallemex.ui.text;

import com.rallemex.ui.internal.UIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

/**
 * Reconciles by calling reconcile() on each participant, also when the document is first
 * reconciled. A participant's runtime exception is logged and does not stop the others.
 */
public class ReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {
	private final List<IReconcilingParticipant> fParticipants = new ArrayList<IReconcilingParticipant>();

	public void addParticipant(IReconcilingParticipant participant) {
		fParticipants.add(participant);
	}

	public void setDocument(IDocument document) {
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
	}

	public void initialReconcile() {
		reconcile();
	}

	/**
	 * The dirty region and subregion are ignored, so every participant reconciles its whole model
	 * on each edit.
	 */
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		reconcile();
	}

	public void reconcile(IRegion partition) {
		reconcile();
	}

	private void reconcile() {
		for (IReconcilingParticipant participant : fParticipants) {
			try {
				participant.reconcile();
			} catch (RuntimeException e) {
				// Only RuntimeException is caught, so an Error from a participant still ends the
				// loop and reaches the reconciler.
				UIPlugin.log(e);
			}
		}
	}
}

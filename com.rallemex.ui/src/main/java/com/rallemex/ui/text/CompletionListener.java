/*
 * Keeps processors in the order they were added and calls reset on each of them when a
 * content-assist session ends. Session starts and proposal selection changes are ignored.
 */
package com.rallemex.ui.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Resets the added processors when a content-assist session ends.
 */
public class CompletionListener implements ICompletionListener {

	private final List<IResetable> fProcessors = new ArrayList<>();

	public void addProcessor(IResetable processor) {
		fProcessors.add(processor);
	}

	public void assistSessionStarted(ContentAssistEvent event) {
	}

	public void assistSessionEnded(ContentAssistEvent event) {
		// The event is not inspected, so each processor is reset after every session, whatever the
		// session produced.
		for (IResetable p : fProcessors) {
			p.reset();
		}
	}

	public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
	}
}

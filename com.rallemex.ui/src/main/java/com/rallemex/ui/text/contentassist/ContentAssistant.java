package com.rallemex.ui.text.contentassist;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

/**
 * A JFace content assistant that asks the protected getProcessor hook for the processor at an offset.
 * Each content type is registered with JFace as a dispatching processor; the real processors are kept
 * here and returned by getContentAssistProcessor.
 */
public class ContentAssistant extends org.eclipse.jface.text.contentassist.ContentAssistant {

	private final Map<String, IContentAssistProcessor> fProcessors = new HashMap<>();
	private ITextViewer fViewer;

	public void install(ITextViewer viewer) {
		fViewer = viewer;
		super.install(viewer);
	}

	public void setContentAssistProcessor(IContentAssistProcessor processor, String contentType) {
		fProcessors.put(contentType, processor);
		super.setContentAssistProcessor(processor == null ? null : new Dispatcher(), contentType);
	}

	public IContentAssistProcessor getContentAssistProcessor(String contentType) {
		return fProcessors.get(contentType);
	}

	/**
	 * Returns the processor for the given offset, or null for none. By default the one registered
	 * for the content type at the offset.
	 */
	protected IContentAssistProcessor getProcessor(ITextViewer viewer, int offset) {
		try {
			return getContentAssistProcessor(TextUtilities.getContentType(viewer.getDocument(),
					getDocumentPartitioning(), offset, true));
		} catch (BadLocationException e) {
			return null;
		}
	}

	/** Forwards every call to the processor that getProcessor picks. */
	private class Dispatcher implements IContentAssistProcessor {

		private IContentAssistProcessor atCaret() {
			return getProcessor(fViewer, fViewer.getSelectedRange().x);
		}

		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
			IContentAssistProcessor p = getProcessor(viewer, offset);
			return p == null ? null : p.computeCompletionProposals(viewer, offset);
		}

		public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
			IContentAssistProcessor p = getProcessor(viewer, offset);
			return p == null ? null : p.computeContextInformation(viewer, offset);
		}

		public char[] getCompletionProposalAutoActivationCharacters() {
			IContentAssistProcessor p = atCaret();
			return p == null ? null : p.getCompletionProposalAutoActivationCharacters();
		}

		public char[] getContextInformationAutoActivationCharacters() {
			IContentAssistProcessor p = atCaret();
			return p == null ? null : p.getContextInformationAutoActivationCharacters();
		}

		public String getErrorMessage() {
			IContentAssistProcessor p = atCaret();
			return p == null ? null : p.getErrorMessage();
		}

		public IContextInformationValidator getContextInformationValidator() {
			IContentAssistProcessor p = atCaret();
			return p == null ? null : p.getContextInformationValidator();
		}
	}
}

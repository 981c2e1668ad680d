/*
 * Checks that the ContentAssistant subclass answers completion through the processor that
 * getProcessor returns, not the one registered for the content type. Processor proposes its own
 * name at the offset. Assistant returns whatever fChosen holds. Auto insert is on, so a single
 * proposal is applied at once, and the document text shows which processor answered.
 */
package com.rallemex.tests.ui;

import static org.junit.Assert.assertEquals;

import com.rallemex.ui.text.contentassist.ContentAssistant;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The processors the assistant registers with JFace answer through the processor getProcessor
 * picks, as XMLContentAssistant needs.
 */
public class ContentAssistantTest {

	static class Processor implements IContentAssistProcessor {
		final String fName;

		Processor(String name) {
			fName = name;
		}

		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
			// Inserts fName at offset, replaces nothing, and puts the caret after its first
			// character.
			return new ICompletionProposal[] { new CompletionProposal(fName, offset, 0, 1) };
		}

		public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
			return null;
		}

		public char[] getCompletionProposalAutoActivationCharacters() {
			return fName.toCharArray();
		}

		public char[] getContextInformationAutoActivationCharacters() {
			return null;
		}

		public String getErrorMessage() {
			return null;
		}

		public IContextInformationValidator getContextInformationValidator() {
			return null;
		}
	}

	static class Assistant extends ContentAssistant {
		IContentAssistProcessor fChosen;

		/**
		 * The choice ignores viewer and offset, so the test decides it outright.
		 */
		protected IContentAssistProcessor getProcessor(ITextViewer viewer, int offset) {
			return fChosen;
		}
	}

	@Test
	public void registeredProcessorAnswersThroughGetProcessor() {
		Shell shell = new Shell();
		try {
			TextViewer viewer = new TextViewer(shell, SWT.NONE);
			IDocument document = new Document("<a/>");
			viewer.setDocument(document);
			Assistant assistant = new Assistant();
			Processor own = new Processor("own");
			// Registered for the default type; the next assertion shows registration still reports
			// it while proposals come from fChosen.
			assistant.setContentAssistProcessor(own, IDocument.DEFAULT_CONTENT_TYPE);
			assistant.enableAutoInsert(true);
			assistant.install(viewer);
			assertEquals(own, assistant.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE));

			// A single proposal is inserted at once, so the document shows which processor answered.
			assistant.fChosen = null;
			// With no processor chosen, nothing is inserted, not even the registered "own".
			assistant.showPossibleCompletions();
			assertEquals("<a/>", document.get());
			assistant.fChosen = new Processor("b");
			assistant.showPossibleCompletions();
			// "b" lands at offset 0, where the new viewer's caret sits.
			assertEquals("b<a/>", document.get());
		} finally {
			// Disposing the shell also disposes the viewer's widget.
			shell.dispose();
		}
	}
}

package com.rallemex.xml.internal.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A proposal of the XML completion processor: replaces the range from offset over the typed prefix
 * with its text and puts the caret at its cursor position. An element-name proposal inserts
 * "&lt;name", or "&lt;name/&gt;" for an element declared EMPTY. It stays valid while the text typed
 * since its offset is a prefix of its text or display string.
 */
public class XMLCompletionProposal implements ICompletionProposal, ICompletionProposalExtension {

	private final int fOffset;
	private final int fLength;
	private final String fText;
	private final String fDisplay;
	private final Image fImage;
	private final String fInfo;
	private int fCursor;
	private char[] fTriggers;

	public XMLCompletionProposal(int offset, int length, int cursorPosition, String text, String display, Image image) {
		fOffset = offset;
		fLength = length;
		fCursor = cursorPosition;
		fText = text;
		fDisplay = display;
		fImage = image;
		fInfo = null;
	}

	public XMLCompletionProposal(int offset, int length, String text, Image image) {
		this(offset, length, text.length(), text, text, image);
	}

	/**
	 * An element-name proposal for name.
	 */
	public XMLCompletionProposal(int offset, int length, String name, Image image, boolean closeElem, String info) {
		fOffset = offset;
		fLength = length;
		fText = '<' + name + (closeElem ? "/>" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		fCursor = fText.length();
		fDisplay = name;
		fImage = image;
		fInfo = info;
	}

	public void setTriggerCharacters(char[] triggers) {
		fTriggers = triggers;
	}

	public void apply(IDocument document) {
		apply(document, (char) 0, fOffset + fLength);
	}

	/**
	 * Replaces up to offset when more was typed; a trigger is inserted after the text unless the
	 * caret goes inside the text or the text already ends with it.
	 */
	public void apply(IDocument document, char trigger, int offset) {
		String text = fText;
		if (trigger != 0 && fCursor == text.length() && text.charAt(text.length() - 1) != trigger) {
			text = text + trigger;
			fCursor++;
		}
		try {
			document.replace(fOffset, Math.max(fOffset + fLength, offset) - fOffset, text);
		} catch (BadLocationException e) {
			// the document changed under the proposal
		}
	}

	public boolean isValidFor(IDocument document, int offset) {
		if (offset < fOffset) {
			return false;
		}
		try {
			String typed = document.get(fOffset, offset - fOffset);
			return startsWith(fText, typed) || startsWith(fDisplay, typed);
		} catch (BadLocationException e) {
			return false;
		}
	}

	private static boolean startsWith(String s, String prefix) {
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public char[] getTriggerCharacters() {
		return fTriggers;
	}

	public int getContextInformationPosition() {
		return -1;
	}

	public Point getSelection(IDocument document) {
		return new Point(fOffset + fCursor, 0);
	}

	public String getAdditionalProposalInfo() {
		return fInfo;
	}

	public String getDisplayString() {
		return fDisplay;
	}

	public Image getImage() {
		return fImage;
	}

	public IContextInformation getContextInformation() {
		return null;
	}
}

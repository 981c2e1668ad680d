package com.rallemex.ui.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/**
 * Base of the editors' auto-edit strategies: the default new-line indent plus line helpers.
 */
public abstract class AutoEditStrategy extends DefaultIndentLineAutoEditStrategy {

	/** The partitioning is the editor's document partitioning; the base needs nothing from it. */
	public AutoEditStrategy(String partitioning) {
	}

	/** True if text is one of the document's line delimiters. */
	protected boolean isLineDelimiter(IDocument document, String text) {
		return TextUtilities.equals(document.getLegalLineDelimiters(), text) > -1;
	}

	/** The leading white space of the line that holds offset. */
	protected String getLineIndentation(IDocument document, int offset) throws BadLocationException {
		IRegion line = document.getLineInformationOfOffset(offset);
		int start = line.getOffset();
		return document.get(start, findEndOfWhiteSpace(document, start, start + line.getLength()) - start);
	}
}

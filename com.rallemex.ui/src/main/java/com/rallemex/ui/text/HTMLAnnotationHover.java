/*
 * Overrides both formatters of the default annotation hover to wrap messages in an HTML page
 * prolog and epilog, with one paragraph per message.
 */
package com.rallemex.ui.text;

import com.rallemex.ui.text.html.HTMLPrinter;

import java.util.List;

import org.eclipse.jface.text.source.DefaultAnnotationHover;

/**
 * Annotation hover that gives its messages, escaped, as simple HTML for HTMLTextPresenter.
 */
public class HTMLAnnotationHover extends DefaultAnnotationHover {

	protected String formatSingleMessage(String message) {
		StringBuffer buffer = new StringBuffer();
		HTMLPrinter.addPageProlog(buffer);
		HTMLPrinter.addParagraph(buffer, HTMLPrinter.convertToHTMLContent(message));
		HTMLPrinter.addPageEpilog(buffer);
		return buffer.toString();
	}

	protected String formatMultipleMessages(List<String> messages) {
		StringBuffer buffer = new StringBuffer();
		HTMLPrinter.addPageProlog(buffer);
		// The heading is literal markup and is not converted; each message then follows as its own
		// "- " paragraph, in list order.
		HTMLPrinter.addParagraph(buffer, "<b>Multiple markers at this line</b>"); //$NON-NLS-1$
		for (String message : messages)
			HTMLPrinter.addParagraph(buffer, "- " + HTMLPrinter.convertToHTMLContent(message)); //$NON-NLS-1$
		HTMLPrinter.addPageEpilog(buffer);
		return buffer.toString();
	}
}

package com.rallemex.ui.text.html;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * Shows the simple HTML of HTMLPrinter as plain text: tags are dropped, &lt; &gt; &amp; &quot; are
 * decoded, paragraphs and &lt;br&gt; become line breaks and &lt;b&gt; text is bold.
 */
public class HTMLTextPresenter implements DefaultInformationControl.IInformationPresenter,
		DefaultInformationControl.IInformationPresenterExtension {
	private final boolean fEnforceUpperLineLimit;

	/** @param enforceUpperLineLimit drop the lines that do not fit in the maximum height */
	public HTMLTextPresenter(boolean enforceUpperLineLimit) {
		fEnforceUpperLineLimit = enforceUpperLineLimit;
	}

	public String updatePresentation(Display display, String hoverInfo, TextPresentation presentation,
			int maxWidth, int maxHeight) {
		return updatePresentation((Drawable) display, hoverInfo, presentation, maxWidth, maxHeight);
	}

	public String updatePresentation(Drawable drawable, String hoverInfo, TextPresentation presentation,
			int maxWidth, int maxHeight) {
		if (hoverInfo == null)
			return null;
		int maxLines = Integer.MAX_VALUE;
		if (fEnforceUpperLineLimit && maxHeight > 0 && maxHeight < Integer.MAX_VALUE) {
			GC gc = new GC(drawable);
			maxLines = Math.max(1, maxHeight / gc.getFontMetrics().getHeight());
			gc.dispose();
		}
		StringBuilder text = new StringBuilder();
		int lines = 1;
		int boldStart = -1;
		int i = 0;
		while (i < hoverInfo.length() && lines <= maxLines) {
			char c = hoverInfo.charAt(i);
			int end = c == '<' ? hoverInfo.indexOf('>', i) : c == '&' ? hoverInfo.indexOf(';', i) : -1;
			char entity = c == '&' && end != -1 ? decode(hoverInfo.substring(i, end + 1)) : 0;
			if (c == '<' && end != -1) {
				String tag = hoverInfo.substring(i + 1, end).trim().toLowerCase();
				i = end + 1;
				if (tag.equals("b")) { //$NON-NLS-1$
					boldStart = text.length();
				} else if (tag.equals("/b") && boldStart != -1) { //$NON-NLS-1$
					addBold(presentation, boldStart, text.length());
					boldStart = -1;
				} else if (tag.equals("br") || tag.equals("br/") || tag.equals("p") && text.length() > 0) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					text.append('\n');
					lines++;
				}
			} else if (entity != 0) {
				text.append(entity);
				i = end + 1;
			} else {
				if (c == '\n')
					lines++;
				text.append(c);
				i++;
			}
		}
		// a cut ends on the line break that started the first dropped line
		if (lines > maxLines)
			text.setLength(text.length() - 1);
		if (boldStart != -1)
			addBold(presentation, boldStart, text.length());
		return text.toString();
	}

	private static char decode(String entity) {
		switch (entity) {
		case "&lt;": //$NON-NLS-1$
			return '<';
		case "&gt;": //$NON-NLS-1$
			return '>';
		case "&amp;": //$NON-NLS-1$
			return '&';
		case "&quot;": //$NON-NLS-1$
			return '"';
		default:
			return 0;
		}
	}

	private static void addBold(TextPresentation presentation, int start, int end) {
		if (end > start)
			presentation.addStyleRange(new StyleRange(start, end - start, null, null, SWT.BOLD));
	}
}

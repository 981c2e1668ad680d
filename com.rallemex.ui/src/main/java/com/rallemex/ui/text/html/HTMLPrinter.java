package com.rallemex.ui.text.html;

/**
 * Builds the simple HTML (paragraphs, bold) that HTMLTextPresenter shows.
 */
public final class HTMLPrinter {
	private HTMLPrinter() {
	}

	public static void addPageProlog(StringBuffer buffer) {
		buffer.append("<html><body>"); //$NON-NLS-1$
	}

	public static void addParagraph(StringBuffer buffer, String html) {
		buffer.append("<p>").append(html).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void addPageEpilog(StringBuffer buffer) {
		buffer.append("</body></html>"); //$NON-NLS-1$
	}

	/** Escapes &amp;, &lt; and &gt;. */
	public static String convertToHTMLContent(String text) {
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&')
				buffer.append("&amp;"); //$NON-NLS-1$
			else if (c == '<')
				buffer.append("&lt;"); //$NON-NLS-1$
			else if (c == '>')
				buffer.append("&gt;"); //$NON-NLS-1$
			else
				buffer.append(c);
		}
		return buffer.toString();
	}
}

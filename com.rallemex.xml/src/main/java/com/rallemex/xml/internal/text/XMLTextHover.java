/*
 * Supplies hover text for an XML source viewer: the message of a problem annotation under the
 * hovered region, rendered as an HTML page. getHoverRegion picks the word around the mouse offset
 * through getRegion. getHoverInfo then looks for problem annotations that overlap that region, and
 * getHoverControlCreator provides a control that renders the HTML.
 */
package com.rallemex.xml.internal.text;

import com.rallemex.ui.text.ProblemAnnotation;
import com.rallemex.ui.text.html.HTMLPrinter;
import com.rallemex.ui.text.html.HTMLTextPresenter;
import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;

import java.util.Iterator;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class XMLTextHover implements ITextHover, ITextHoverExtension {

	/*
	 * @see ITextHover#getHoverInfo(ITextViewer, IRegion)
	 */
	public String getHoverInfo(ITextViewer viewer, IRegion hoverRegion) {
		// Annotations are reachable only through a source viewer, so other viewers get no hover.
		if (!(viewer instanceof ISourceViewer)) {
			return null;
		}

		IAnnotationModel model = ((ISourceViewer)viewer).getAnnotationModel();
		if (model != null) {
			Iterator iter = model.getAnnotationIterator();
			// Returns the first overlapping problem annotation with non-empty text in iterator
			// order; any later ones are ignored.
			while (iter.hasNext()) {
				Annotation annotation = (Annotation)iter.next();
				if (annotation instanceof ProblemAnnotation) {
					Position position = model.getPosition(annotation);
					if (position.overlapsWith(hoverRegion.getOffset(), hoverRegion.getLength())) {
						String text = annotation.getText();
						if (!StringUtils.isEmpty(text)) {
							return formatMessage(text);
						}
					}
				}
			}
		}

		return null;
	}

	/*
	 * @see ITextHover#getHoverRegion(ITextViewer, int)
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		if (textViewer != null) {
			return getRegion(textViewer, offset);
		}

		return null;
	}

	/*
	 * @see ITextHoverExtension#getHoverControlCreator()
	 */
	public IInformationControlCreator getHoverControlCreator() {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell shell) {
				// HTMLTextPresenter renders the markup built by formatMessage.
				return new DefaultInformationControl(shell, SWT.NONE, new HTMLTextPresenter(true));
			}
		};
	}

	/**
	 * Escapes the message as HTML content and wraps it in a single paragraph between the page
	 * prolog and epilog.
	 */
	private String formatMessage(String message) {
		StringBuffer buffer = new StringBuffer();
		HTMLPrinter.addPageProlog(buffer);
		HTMLPrinter.addParagraph(buffer, HTMLPrinter.convertToHTMLContent(message));
		HTMLPrinter.addPageEpilog(buffer);
		return buffer.toString();
	}

	/**
	 * Finds the word around offset. The backward scan also accepts '/' and '\', but the forward
	 * scan does not. Example: in " foo.bar ", offset 5 gives start 0 and end 8, so the region is
	 * (1, 7), covering "foo.bar". A word at the document's start ends the backward scan at -1. A
	 * read failure leaves end at -1 and returns null.
	 */
	public static IRegion getRegion(ITextViewer textViewer, int offset) {
		IDocument document = textViewer.getDocument();

		int start = -1;
		int end = -1;

		try {
			int pos = offset;
			char c;

			// Stops at the first character outside the word set, leaving pos one before the word's
			// first character.
			while (pos >= 0) {
				c = document.getChar(pos);
				if (c == '.' || c == '-' || c == '/' || c == '\\' || Character.isJavaIdentifierPart(c)) {
					--pos;
				} else {
					break;
				}
			}

			start = pos;

			pos = offset;
			int length = document.getLength();

			// Stops at the first non-word character, so end is exclusive.
			while (pos < length) {
				c = document.getChar(pos);
				if (c == '.' || c == '-' || Character.isJavaIdentifierPart(c)) {
					++pos;
				} else {
					break;
				}
			}

			end = pos;

		} catch (BadLocationException x) {
			Debug.debug(x);
		}

		if (end > -1) {
			// A non-word character at offset stops both scans at once and gives an empty region
			// there.
			if (start == offset && end == offset) {
				return new Region(offset, 0);
			} else if (start == offset) {
				return new Region(start, end - start);
			} else {
				// start is one before the word, so the region begins at start + 1.
				return new Region(start+1, end - start-1);
			}
		}

		return null;
	}
}

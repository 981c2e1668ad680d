/*
 * Picks the content assist processor for a caret position from the partition type found there, so
 * proposals depend on whether the caret is in text, a tag, an attribute value or another XML
 * construct.
 */
package com.rallemex.xml.text;

import com.rallemex.ui.text.contentassist.ContentAssistant;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;

public class XMLContentAssistant extends ContentAssistant {
	
	protected IContentAssistProcessor getProcessor(ITextViewer viewer, int position) {
		IDocument document= viewer.getDocument();
		String partitioning= getDocumentPartitioning();
		try {
			String type;
			if (document instanceof IDocumentExtension3) {
				IDocumentExtension3 ext= (IDocumentExtension3) document;
				ITypedRegion start= ext.getPartition(partitioning, position, false);
				type= start.getType();
				// A caret exactly at the start of a partition counts as still being in the text
				// before it, so the default type is used; at the '<' that opens "<a>" the caret
				// gets default-type assistance.
				if (start.getOffset() == position && !IDocument.DEFAULT_CONTENT_TYPE.equals(type)) {
					// The exception is a tag partition right after an attribute value: in <a
					// href="x">, a caret after the closing quote is at the start of the tag piece
					// ">" and stays in the tag.
					if (position > 0 && XMLPartitions.XML_TAG.equals(type)) {
						ITypedRegion previous= ext.getPartition(partitioning, position - 1, false);
						type= XMLPartitions.XML_ATTR_VALUE.equals(previous.getType()) ? type : IDocument.DEFAULT_CONTENT_TYPE;
					} else {
						type= IDocument.DEFAULT_CONTENT_TYPE;
					}
				}
			} else {
				type= document.getContentType(position);
			}
			return getContentAssistProcessor(type);
		} catch (BadLocationException ex) {
		} catch (BadPartitioningException ex) {
		}
    	// A bad position or an unknown partitioning yields no processor.
    	return null;
	}
	    
}

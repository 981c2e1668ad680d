package com.rallemex.ui.text;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * A document template context whose variable values, such as the selection, are inserted as they
 * are (no escaping).
 */
public class EncodedTemplateContext extends DocumentTemplateContext {

	public EncodedTemplateContext(TemplateContextType type, IDocument document, Position position) {
		super(type, document, position);
	}
}

package com.rallemex.ui.text;

import com.rallemex.ui.text.html.HTMLPrinter;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;

/**
 * A template proposal whose additional info is the evaluated template, HTML-escaped for the
 * assistant's HTML information control.
 */
public class TemplateCompletionProposal extends TemplateProposal {

	public TemplateCompletionProposal(Template template, TemplateContext context, IRegion region,
			Image image, int relevance) {
		super(template, context, region, image, relevance);
	}

	public String getAdditionalProposalInfo() {
		String info = super.getAdditionalProposalInfo();
		return info == null ? null : HTMLPrinter.convertToHTMLContent(info);
	}
}

package com.rallemex.ui.text;

import java.util.Comparator;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.TemplateProposal;

/**
 * Orders completion proposals by relevance (higher first; only TemplateProposal has one, others
 * count as 0), then by display string ignoring case.
 */
public class CompletionProposalComparator implements Comparator<ICompletionProposal> {

	private final boolean fAlphabetic;

	public CompletionProposalComparator() {
		this(false);
	}

	/** @param alphabetic true to order by display string only, ignoring relevance */
	public CompletionProposalComparator(boolean alphabetic) {
		fAlphabetic = alphabetic;
	}

	public int compare(ICompletionProposal p1, ICompletionProposal p2) {
		if (!fAlphabetic) {
			int diff = relevance(p2) - relevance(p1);
			if (diff != 0)
				return diff;
		}
		return p1.getDisplayString().compareToIgnoreCase(p2.getDisplayString());
	}

	private static int relevance(ICompletionProposal p) {
		return p instanceof TemplateProposal ? ((TemplateProposal) p).getRelevance() : 0;
	}
}

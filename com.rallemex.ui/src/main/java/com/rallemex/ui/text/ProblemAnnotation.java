package com.rallemex.ui.text;

import org.eclipse.jface.text.source.Annotation;

/**
 * The annotation of an IProblem: an error or warning annotation whose text is the message.
 */
public class ProblemAnnotation extends Annotation {

	public ProblemAnnotation(IProblem problem) {
		super(problem.isError() ? "org.eclipse.ui.workbench.texteditor.error" //$NON-NLS-1$
				: "org.eclipse.ui.workbench.texteditor.warning", false, problem.getMessage()); //$NON-NLS-1$
	}
}

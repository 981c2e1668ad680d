/*
 * Gives each file an annotation model that accepts problem reports. Workspace files get a
 * ProblemMarkerAnnotationModel through createAnnotationModel. For other files, createFileInfo
 * swaps in a ProblemAnnotationModel when the inherited model is not an IProblemRequestor. Both
 * models forward beginReporting, acceptProblem and endReporting to a Problems helper, which must
 * be driven in that order and publishes the collected problems only at endReporting.
 */
package com.rallemex.ui.editors;

import com.rallemex.ui.text.IProblem;
import com.rallemex.ui.text.IProblemRequestor;
import com.rallemex.ui.text.ProblemAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.editors.text.StorageDocumentProvider;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * Text file document provider whose annotation models take problem reports (IProblemRequestor):
 * a marker annotation model for workspace files, a plain one for files outside the workspace.
 */
public class ProblemDocumentProvider extends TextFileDocumentProvider {

	public ProblemDocumentProvider() {
		// Inputs that the text file buffers do not handle go to the StorageDocumentProvider
		// parent.
		super(new StorageDocumentProvider());
	}

	protected IAnnotationModel createAnnotationModel(IFile file) {
		return new ProblemMarkerAnnotationModel(file);
	}

	protected FileInfo createFileInfo(Object element) throws CoreException {
		FileInfo info = super.createFileInfo(element);
		if (info != null && !(info.fModel instanceof IProblemRequestor)) {
			info.fModel = new ProblemAnnotationModel();
			// The model was replaced after the inherited setup, so synchronization is set up again
			// for the new model.
			setUpSynchronization(info);
		}
		return info;
	}

	/**
	 * The problems of one report; endReporting replaces the annotations of the previous report in
	 * one change, under the model's lock.
	 */
	private static final class Problems {
		private final AnnotationModel fModel;
		private final List<IProblem> fProblems = new ArrayList<IProblem>();
		/**
		 * The annotations added by the last end(), which the next end() removes; empty before the
		 * first report.
		 */
		private Annotation[] fAnnotations = new Annotation[0];

		Problems(AnnotationModel model) {
			fModel = model;
		}

		void begin() {
			// Problems collected but never ended are dropped when the next report begins.
			fProblems.clear();
		}

		void accept(IProblem problem) {
			fProblems.add(problem);
		}

		void end() {
			Map<Annotation, Position> annotations = new HashMap<Annotation, Position>();
			for (IProblem problem : fProblems)
				annotations.put(new ProblemAnnotation(problem), new Position(problem.getOffset(), problem.getLength()));
			fProblems.clear();
			// Removing the previous annotations and adding the new ones happen in one
			// replaceAnnotations call under the model's lock, and fAnnotations is updated inside
			// the same block, so each end() removes exactly the set the previous one added.
			synchronized (fModel.getLockObject()) {
				fModel.replaceAnnotations(fAnnotations, annotations);
				fAnnotations = annotations.keySet().toArray(new Annotation[annotations.size()]);
			}
		}
	}

	private static class ProblemMarkerAnnotationModel extends ResourceMarkerAnnotationModel implements IProblemRequestor {
		private final Problems fProblems = new Problems(this);

		ProblemMarkerAnnotationModel(IResource resource) {
			super(resource);
		}

		public void beginReporting() {
			fProblems.begin();
		}

		public void acceptProblem(IProblem problem) {
			fProblems.accept(problem);
		}

		public void endReporting() {
			fProblems.end();
		}
	}

	private static class ProblemAnnotationModel extends AnnotationModel implements IProblemRequestor {
		private final Problems fProblems = new Problems(this);

		public void beginReporting() {
			fProblems.begin();
		}

		public void acceptProblem(IProblem problem) {
			fProblems.accept(problem);
		}

		public void endReporting() {
			fProblems.end();
		}
	}
}

/*
 * Keeps the viewer's projection annotations in step with the XML model's node tree. install
 * registers for projection and model events. Each model change posts update to the text widget's
 * display. update has collect build a map from a line-aligned position to a new annotation. It
 * then keeps every existing annotation whose position is collected again, deletes the rest, and
 * adds what is left, all in one modifyAnnotations call. fInitial is set by projectionEnabled and
 * cleared by the next update that gets that far, so preference-driven collapsing applies only to
 * that first pass.
 */
package com.rallemex.xml.internal.text;

import com.rallemex.ui.text.IFoldingSupport;
import com.rallemex.xml.IModelChangedListener;
import com.rallemex.xml.INodeRegion;
import com.rallemex.xml.ModelChangedEvent;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.internal.XMLPlugin;
import com.rallemex.xml.preferences.XMLPreferenceNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.IProjectionListener;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.custom.StyledText;

/**
 * Folds elements, comments, CDATA sections and processing instructions that span two or more lines,
 * over whole lines. The folds are recomputed from the model on every model change and when
 * projection is enabled; unchanged ones are kept with their collapsed state. The first computation
 * after projection is enabled collapses comments, CDATA and PIs as the preferences say.
 */
public class XMLFoldingSupport implements IFoldingSupport, IModelChangedListener, IProjectionListener {

	private final XMLModel fModel;
	private ProjectionViewer fViewer;
	/**
	 * True from projectionEnabled until an update reaches its end. While it is true, collect lets
	 * a new comment, CDATA or PI fold start collapsed.
	 */
	private boolean fInitial;

	public XMLFoldingSupport(XMLModel model) {
		fModel = model;
	}

	public void install(ProjectionViewer viewer) {
		fViewer = viewer;
		viewer.addProjectionListener(this);
		fModel.addModelChangedListener(this);
		// If projection is already on at install, no projectionEnabled event follows, so the first
		// computation runs here.
		if (viewer.isProjectionMode()) {
			projectionEnabled();
		}
	}

	public void uninstall() {
		fModel.removeModelChangedListener(this);
		if (fViewer != null) {
			fViewer.removeProjectionListener(this);
			fViewer = null;
		}
	}

	public void projectionEnabled() {
		fInitial = true;
		update();
	}

	public void projectionDisabled() {
	}

	public void modelChanged(ModelChangedEvent event) {
		// The field is read once into a local, so the null check and the use see the same viewer
		// even if uninstall clears the field meanwhile.
		ProjectionViewer viewer = fViewer;
		StyledText text = viewer == null ? null : viewer.getTextWidget();
		if (text != null && !text.isDisposed()) {
			// update runs later on the widget's display thread, whatever thread fired the event.
			// If the widget is missing or disposed, the change is dropped.
			text.getDisplay().asyncExec(new Runnable() {
				public void run() {
					update();
				}
			});
		}
	}

	/**
	 * fViewer is read again here because an update posted by asyncExec can run after uninstall has
	 * cleared it.
	 */
	private void update() {
		ProjectionViewer viewer = fViewer;
		if (viewer == null) {
			return;
		}
		ProjectionAnnotationModel model = viewer.getProjectionAnnotationModel();
		IDocument document = viewer.getDocument();
		XMLNode root = fModel.getXMLDocument();
		// With no projection model, document or parsed tree, the annotations stay as they are and
		// fInitial stays set.
		if (model == null || document == null || root == null) {
			return;
		}
		Map additions = new HashMap();
		try {
			collect(root, document, additions);
		} catch (BadLocationException e) {
			// the tree is older than the text; the next change brings a new one
			return;
		}
		// Position equality is by offset and length. An annotation whose range is collected again
		// is left alone, so its collapsed state survives, and its entry is removed from additions
		// so it is not added twice.
		List deletions = new ArrayList();
		for (Iterator iter = model.getAnnotationIterator(); iter.hasNext();) {
			Annotation annotation = (Annotation) iter.next();
			if (annotation instanceof ProjectionAnnotation) {
				Position position = model.getPosition(annotation);
				// An annotation with no position, or whose range is no longer collected, is
				// deleted.
				if (position == null || additions.remove(position) == null) {
					deletions.add(annotation);
				}
			}
		}
		// turn position -> annotation into annotation -> position
		Map added = new HashMap();
		for (Iterator iter = additions.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			added.put(entry.getValue(), entry.getKey());
		}
		// Deletions and additions go in a single modification of the annotation model.
		model.modifyAnnotations((Annotation[]) deletions.toArray(new Annotation[deletions.size()]), added, null);
		// Not reached on the early returns above. A failed pass therefore still lets the next
		// successful one apply the collapse preferences.
		fInitial = false;
	}

	/**
	 * Walks the tree depth first. A node is added before its children, so for equal line ranges
	 * the outer node's annotation is the one kept.
	 */
	private void collect(XMLNode parent, IDocument document, Map result) throws BadLocationException {
		IPreferenceStore store = XMLPlugin.getDefault().getPreferenceStore();
		XMLNode[] children = parent.getChildren();
		// The loop is bounded by getChildrenCount, not by the array length.
		for (int i = 0; i < parent.getChildrenCount(); i++) {
			XMLNode node = children[i];
			String collapseKey;
			switch (node.getNodeType()) {
			case XMLNode.ELEMENT_NODE:
				// Elements fold but never start collapsed.
				collapseKey = null;
				break;
			case XMLNode.COMMENT_NODE:
				collapseKey = XMLPreferenceNames.EDITOR_FOLDING_COMMENTS;
				break;
			case XMLNode.CDATA_NODE:
				collapseKey = XMLPreferenceNames.EDITOR_FOLDING_CDATA;
				break;
			case XMLNode.PROCESSING_INSTRUCTION_NODE:
				collapseKey = XMLPreferenceNames.EDITOR_FOLDING_PI;
				break;
			// Any other node type is skipped together with its whole subtree.
			default:
				continue;
			}
			INodeRegion region = node.getRegion();
			if (region != null && region.getLength() > 0) {
				int first = document.getLineOfOffset(region.getStart());
				int last = document.getLineOfOffset(region.getEnd() - 1);
				if (last > first) {
					int start = document.getLineOffset(first);
					// The last line has no following line offset, so the fold runs to the end of
					// the document.
					int end = last + 1 < document.getNumberOfLines() ? document.getLineOffset(last + 1) : document.getLength();
					Position position = new Position(start, end - start);
					// A range already taken, for example by a parent spanning the same lines,
					// keeps its first annotation.
					if (!result.containsKey(position)) {
						boolean collapsed = fInitial && collapseKey != null && store.getBoolean(collapseKey);
						result.put(position, new ProjectionAnnotation(collapsed));
					}
				}
			}
			// Children are visited whether or not this node got a fold.
			collect(node, document, result);
		}
	}
}

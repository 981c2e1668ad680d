/*
 * Supplies a JFace tree viewer with the nodes of an XML model. getElements turns an XMLModel input
 * into a single root, its XMLDocument, and getChildren, hasChildren and getParent walk down and up
 * from there; the provider holds no state of its own.
 */
package com.rallemex.xml.editors;

import com.rallemex.xml.ParentNode;
import com.rallemex.xml.XMLDocument;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.XMLNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class XMLContentProvider implements ITreeContentProvider {

	/**
	 * A shared empty array is returned in place of null so the viewer always gets an array for "no
	 * children".
	 */
	private static final Object[] NO_CHILDREN = new Object[0];
	public XMLContentProvider() {
		super();
	}

	public Object[] getChildren(Object element) {
		XMLNode[] result = null;
		if (element instanceof ParentNode) {
			ParentNode parent = (ParentNode) element;
			result = parent.getChildNodes();
		}
		// Elements that are not ParentNodes, and parents whose getChildNodes gives null, both end
		// up with the empty array.
		return (result == null) ? NO_CHILDREN : result;
	}

	public Object getParent(Object element) {
		if (element instanceof XMLNode) {
			return ((XMLNode) element).getParent();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof XMLNode) {
			XMLNode node = (XMLNode) element;
			// Answers from getChildrenCount on any XMLNode, without building the child array.
			return node.getChildrenCount() > 0;
		}
		return false;
	}

	public Object[] getElements(Object input) {
		Object[] result = null;
		if (input instanceof XMLModel) {
			XMLModel model = (XMLModel) input;
			XMLDocument doc = model.getXMLDocument();
			if (doc == null) {
				result = NO_CHILDREN;
			} else {
				result = new Object[] { doc };
			}
		}
		// Any input that is not an XMLModel leaves result null; a model without a document yields
		// no roots.
		return result;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}

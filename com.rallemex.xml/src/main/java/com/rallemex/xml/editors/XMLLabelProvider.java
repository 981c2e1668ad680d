/*
 * Gives JFace viewers images and text for XML nodes. An image supplied by the model wins;
 * otherwise one of the static images is picked by node type. Text starts from the node name.
 * Elements may get an attribute value appended when showAttribute is on, the document shows its
 * file name, and doctypes are prefixed with DOCTYPE. Attribute values are read straight from the
 * model's buffer and cut to MAX_LENGTH characters followed by "...".
 */
package com.rallemex.xml.editors;

import com.rallemex.buffer.IBuffer;
import com.rallemex.xml.INodeRegion;
import com.rallemex.xml.XMLAttr;
import com.rallemex.xml.XMLDocument;
import com.rallemex.xml.XMLElement;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.internal.XMLImages;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class XMLLabelProvider extends LabelProvider {

	/**
	 * Most characters of an attribute value shown in a label.
	 */
	private static final int MAX_LENGTH = 32;
	private static final String L_DOCTYPE = "DOCTYPE"; //$NON-NLS-1$
	/**
	 * Loaded once when the class initializes and shared by all instances.
	 */
	protected static Image imgTag = XMLImages.get(XMLImages.IMG_OBJ_TAG);
	protected static Image imgEmptyTag = XMLImages.get(XMLImages.IMG_OBJ_EMPTYTAG);
	protected static Image imgCdata = XMLImages.get(XMLImages.IMG_OBJ_CDATA);
	protected static Image imgComment = XMLImages.get(XMLImages.IMG_OBJ_COMMENT);
	protected static Image imgPI = XMLImages.get(XMLImages.IMG_OBJ_PROC_INSTR);
	protected static Image imgDoctype = XMLImages.get(XMLImages.IMG_OBJ_DOCTYPE);

	private XMLModel fModel;
	private boolean fShowAttribute;

	public XMLLabelProvider(XMLModel model) {
		super();
		fModel = model;
	}

	public boolean isShowAttribute() {
		return fShowAttribute;
	}

	public void setShowAttribute(boolean showAttribute) {
		fShowAttribute = showAttribute;
	}

	public Image getImage(Object object) {
		Image image = null;
		if (fModel != null) {
			image = fModel.getImage(object);
		}
		if (image == null) {
			if (object instanceof XMLDocument) {
				image = imgTag;
			} else {
				if (object instanceof XMLNode) {
					XMLNode node = (XMLNode) object;
					int nodeType = node.getNodeType();
					// Node types without a case here get no image.
					switch (nodeType) {
					case XMLNode.COMMENT_NODE:
						image = imgComment;
						break;
					case XMLNode.DOCUMENT_TYPE_NODE:
						image = imgDoctype;
						break;
					case XMLNode.PROCESSING_INSTRUCTION_NODE:
						image = imgPI;
						break;
					case XMLNode.CDATA_NODE:
						image = imgCdata;
						break;
					case XMLNode.ELEMENT_NODE:
						XMLElement element = (XMLElement) node;
						if (element.isEmptyTag()) {
							image = imgEmptyTag;
						} else {
							image = imgTag;
						}
						break;
					}
				}
			}
		}
		return image;
	}

	public String getText(Object object) {
		String result = null;
		if (object instanceof XMLNode) {
			XMLNode node = (XMLNode) object;
			result = node.getName();
			switch (node.getNodeType()) {
			case XMLNode.ELEMENT_NODE:
				// The attribute suffix is added only when the option is on and the element has a
				// non-empty name.
				if (fShowAttribute && result != null && result.length() > 0) {
					XMLElement element = (XMLElement) node;
					int size = element.getAttrCount();
					if (size > 0) {
						// The first "id" attribute wins at once; failing that, the last "name"
						// wins; otherwise index 0, the first attribute, is used. For example,
						// [class, name, id] picks index 2, [class, name] picks 1, and [class,
						// style] picks 0.
						int index = 0;
						XMLAttr[] attrs = element.getAttrs();
						for (int i = 0; i < size; ++i) {
							String name = attrs[i].getName();
							if ("id".equals(name)) {
								index = i;
								break;
							} else if ("name".equals(name)) {
								index = i;
							}
						}
						XMLAttr attr = attrs[index];
						INodeRegion region = attr.getValueRegion();
						// The value region includes its quotes, so a length of 2 or less (for
						// example "") adds no suffix.
						if (region != null && region.getLength() > 2) {
							StringBuffer attrLabel = new StringBuffer(result
									.length()
									+ 2
									+ Math.min(MAX_LENGTH, region.getLength()));
							attrLabel.append(result).append(' ');
							// The value region's start is relative to the start tag, so the tag's
							// absolute offset is passed along.
							append(attrLabel, element.getStartTagRegion()
									.getStart(), region);
							result = attrLabel.toString();
						}
					}
				}
				break;
			case XMLNode.DOCUMENT_NODE:
				if (fModel != null) {
					IPath path = fModel.getPath();
					if (path == null) {
						result = node.getName();
					} else {
						result = path.lastSegment();
					}
				}
				break;
			case XMLNode.DOCUMENT_TYPE_NODE:
				if (result != null && result.length() != 0) {
					StringBuffer doctypeLabel = new StringBuffer(L_DOCTYPE
							.length()
							+ 1 + result.length());
					doctypeLabel.append(L_DOCTYPE).append(':').append(result);
					result = doctypeLabel.toString();
				} else {
					// An empty or missing doctype name gives just "DOCTYPE"; otherwise the label
					// reads "DOCTYPE:name".
					result = L_DOCTYPE;
				}
				break;
			}
		}
		// Never returns null; unmatched objects get an empty label.
		return (result == null) ? "" : result;
	}

	protected void append(StringBuffer buffer, int startTagOffset,
			INodeRegion region) {
		IBuffer internalBuffer = fModel.getBuffer();
		if (internalBuffer == null) {
			return;
		}
		// Trace for a value "abc" with a region length of 5: length becomes 4 and start sits on
		// the opening quote. Both ends are quotes, so length drops to 3, and start moves past the
		// quote to read abc. An unterminated value "abc (region length 4) keeps length 3 and reads
		// the same text.
		int length = region.getLength() - 1;
		int start = startTagOffset + region.getStart();
		// drop the closing quote when it matches the opening one
		if (internalBuffer.get(start) == internalBuffer.get(start + length)) {
			--length;
		}
		++start;
		if (length > 0) {
			// Values longer than MAX_LENGTH are cut to 32 characters and marked with "...";
			// exactly 32 characters show without it.
			buffer.append(internalBuffer.get(start, length < MAX_LENGTH ? length : MAX_LENGTH));
			if (length > MAX_LENGTH) {
				buffer.append("...");
			}
		}
	}
}

/*
 * Computes content-assist proposals for an XML editor: element names, closing tags, attribute
 * names, attribute values, namespace prefixes and templates. Each request clears the per-request
 * fields and records the viewer and caret offset. It then resolves the node under the caret into
 * fPositionInfo, classifies the caret into one of the M_ constants, and builds grammar-driven
 * proposals and template proposals from that mode before concatenating them. The typed prefix and
 * the namespace context are computed lazily and cached until the next clear(). Template selection
 * positions added to documents stay in fPositions until reset() removes them.
 */
package com.rallemex.xml.internal.text;

import com.rallemex.ui.internal.UIImages;
import com.rallemex.ui.text.CompletionProposalComparator;
import com.rallemex.ui.text.EncodedTemplateContext;
import com.rallemex.ui.text.IResetable;
import com.rallemex.ui.text.TemplateCompletionProposal;
import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;
import com.rallemex.xml.INodeRegion;
import com.rallemex.xml.PositionInfo;
import com.rallemex.xml.XMLAttr;
import com.rallemex.xml.XMLConstants;
import com.rallemex.xml.XMLElement;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.XMLUtils;
import com.rallemex.xml.grammars.CMAttribute;
import com.rallemex.xml.grammars.CMContainer;
import com.rallemex.xml.grammars.CMDataType;
import com.rallemex.xml.grammars.CMDocument;
import com.rallemex.xml.grammars.CMElement;
import com.rallemex.xml.grammars.CMNamedNodeMap;
import com.rallemex.xml.grammars.CMNode;
import com.rallemex.xml.grammars.GrammarManager;
import com.rallemex.xml.internal.XMLImages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.util.ShadowedSymbolTable;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.NamespaceContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Content-assist processor bound to one XMLModel and its grammar; reset() undoes the document
 * positions left behind by template proposals.
 */
public class XMLCompletionProcessor implements IContentAssistProcessor,
		IResetable {

	/**
	 * Caret classifications produced by determineProposalMode and dispatched in
	 * determineProposals; M_NONE yields no grammar proposals.
	 */
	protected static final int M_NONE = 0;
	protected static final int M_FILE = 1;
	protected static final int M_TAG = 2;
	protected static final int M_TAG_CLOSING = 3;
	protected static final int M_ATTR = 4;
	protected static final int M_ATTR_VALUE = 5;

	/**
	 * Trigger characters attached to proposals; typing one of these while a proposal is selected
	 * applies it.
	 */
	protected static final char[] NAMESPACE_TRIGGER = { ':' };
	protected static final char[] ATTR_TRIGGER = { '"', '\'', ' ' };
	protected static final char[] ELEM_TRIGGER = { '<', ':', ' ', '/' };

	/**
	 * Shared empty result returned by the builders instead of null.
	 */
	protected static final ICompletionProposal[] EMPTY_PROPOSALS = {};

	/**
	 * Comparator used only to sort template proposals; grammar proposals are sorted with a
	 * separately built CompletionProposalComparator.
	 */
	protected static final Comparator fgProposalComparator = new CompletionProposalComparator(
			true);

	/**
	 * Caret offset of the current request; -1 between requests after clear().
	 */
	protected int fOffset;
	/**
	 * Length of the selection at the caret, 0 when nothing is selected.
	 */
	protected int fLength;
	/**
	 * Word typed before the caret, filled on the first getPrefix() call of a request.
	 */
	protected char[] fPrefix;
	protected ITextViewer fViewer;
	protected XMLModel fModel;
	protected GrammarManager fGrammar;
	/**
	 * Attribute under the caret, set by determineProposalMode only when the caret is inside a
	 * start tag past the element name.
	 */
	protected XMLAttr fAttr;
	protected int fProposalMode;
	/**
	 * Node and node kind at the caret, filled by prepare(); determineProposalMode may move it to
	 * the parent node or relabel it as text.
	 */
	protected PositionInfo fPositionInfo;
	/**
	 * Namespace bindings in scope at fPositionInfo.node, built on first use in a request.
	 */
	protected NamespaceContext fNamespaceContext;
	
	private char[] autoActivationCharacters = null;

	/**
	 * The grammar is fetched once here, so the same GrammarManager serves every later request; the
	 * PositionInfo instance is reused and reset per request.
	 */
	public XMLCompletionProcessor(XMLModel model) {
		fModel = model;
		fGrammar = fModel.getGrammar();
		fPositionInfo = new PositionInfo();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer,
	 *      int)
	 */
	public ICompletionProposal[] computeCompletionProposals(
			ITextViewer viewer, int offset) {
		// clear() must run first, or the cached prefix, namespace context and position of the
		// previous request would leak into this one.
		clear();
		fViewer = viewer;
		fOffset = offset;
		// prepare() fills fPositionInfo, which determineProposalMode reads, so it must precede the
		// mode check.
		prepare();
		int mode = determineProposalMode(fViewer.getDocument(), fOffset,
				getPrefix());
		// Grammar proposals come first in the merged array and template proposals after them;
		// either side may be null.
		return mergeProposals(determineProposals(mode),
				determineTemplateProposals(mode));
	}
	
	public void setActivationCharacters(char[] activationCharacters) {
		this.autoActivationCharacters = activationCharacters;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeContextInformation(org.eclipse.jface.text.ITextViewer,
	 *      int)
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer,
			int offset) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getCompletionProposalAutoActivationCharacters()
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		return autoActivationCharacters;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationAutoActivationCharacters()
	 */
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationValidator()
	 */
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getErrorMessage()
	 */
	public String getErrorMessage() {
		return null;
	}

	/**
	 * Removes every Position that determineTemplateProposals registered, each from the document it
	 * was added to, then forgets them.
	 */
	public void reset() {
		if (fPositions.size() > 0) {
			Iterator i = fPositions.entrySet().iterator();
			Map.Entry entry;
			while (i.hasNext()) {
				entry = (Map.Entry) i.next();
				((IDocument) entry.getKey())
						.removePosition((Position) entry.getValue());
			}
			fPositions.clear();
		}
	}

	/**
	 * Resets only per-request state; fViewer and fPositions are kept.
	 */
	protected void clear() {
		fOffset = -1;
		fProposalMode = -1;
		fLength = 0;
		fAttr = null;
		fPrefix = null;
		fNamespaceContext = null;
		fPositionInfo.reset();
	}

	/**
	 * Selection length is taken only for a real selection (x not -1, y above 0); otherwise fLength
	 * stays 0 from clear().
	 */
	protected void prepare() {
		Point range = fViewer.getSelectedRange();
		if ((range != null) && (range.x != -1) && (range.y > 0)) {
			fLength = range.y;
		}

		XMLUtils.findNode(fModel, fOffset, fPositionInfo);
	}

	/**
	 * Returns '\0' for offsets before the start or at or past the end of the document, so callers
	 * can probe offset-1 at position 0 without a range check.
	 */
	protected char getCharAt(int offset) {
		char ch = '\0';
		if (offset >= 0) {
			IDocument doc = fViewer.getDocument();
			if (offset < doc.getLength()) {
				try {
					ch = doc.getChar(offset);
				} catch (BadLocationException e) {
					// ignore
				}
			}
		}
		return ch;
	}

	protected char[] getPrefix() {
		if (fPrefix != null) {
			return fPrefix;
		}
		fPrefix = extractPrefix(fViewer, fOffset);
		return fPrefix;
	}

	/**
	 * Walks backward from offset while characters are Java identifier parts or '.', '-' or ':';
	 * '$' stops the walk although it is an identifier part. Example: document "<ns:ele" with
	 * offset 7 walks back to index 1, stops at '<', and returns "ns:ele". An offset past the
	 * document end, or no word before it, gives an empty array.
	 */
	protected char[] extractPrefix(ITextViewer viewer, int offset) {
		int i = offset;
		IDocument document = viewer.getDocument();
		if (offset > document.getLength()) {
			return StringUtils.EMPTY_CHARS;
		}
		try {
			while (i > 0) {
				char ch = document.getChar(i - 1);
				if (ch == '$') {
					break;
				} else if (!Character.isJavaIdentifierPart(ch)
						&& ch != '.' && ch != '-' && ch != ':') {
					break;
				}
				i--;
			}
			if (offset != i) {
				String s = document.get(i, offset - i);
				if (s != null) {
					return s.toCharArray();
				}
			}
		} catch (BadLocationException e) {
			Debug.error(e);
		}
		return StringUtils.EMPTY_CHARS;
	}

	/**
	 * The model's symbol table is wrapped in a ShadowedSymbolTable before being passed on; the
	 * context is built from the node current at the first call, which is after
	 * determineProposalMode may have moved it to the parent.
	 */
	protected NamespaceContext getNamespaceContext() {
		if (fNamespaceContext == null) {
			SymbolTable st = fModel.getSymbolTable();
			if (st != null) {
				st = new ShadowedSymbolTable(st);
			}
			fNamespaceContext = XMLUtils.getNamespaceContext(
					fPositionInfo.node, st, null);
		}
		return fNamespaceContext;
	}

	/**
	 * Linear scan returning the first attribute whose contains() reports 0 for the offset; callers
	 * pass an offset relative to the element's start tag.
	 */
	protected XMLAttr findAttr(XMLElement elem, int offset) {
		int size = elem.getAttrCount();
		if (size > 0) {
			XMLAttr attrs[] = elem.getAttrs();
			XMLAttr attr;
			for (int i = 0; i < size; i++) {
				attr = attrs[i];
				if (attr.contains(offset) == 0) {
					return attr;
				}
			}
		}
		return null;
	}

	protected int determineProposalMode(IDocument doc, int offset,
			char[] prefix) {
		// A preset mode other than -1 bypasses the classification below.
		if (fProposalMode != -1) {
			return fProposalMode;
		}

		int mode = M_NONE;
		int length = doc.getLength();
		XMLNode node = fPositionInfo.node;
		// Empty or one-character documents, no node at the caret, or the document node itself are
		// treated as top level, where root element proposals apply.
		if ((length == 0) || (length == 1) || (node == null)
				|| (node.getNodeType() == XMLNode.DOCUMENT_NODE)) {
			mode = M_FILE;
		} else {
			int nodeType = fPositionInfo.nodeType;
			switch (nodeType) {
			case XMLNode.IN_START_TAG: {
				XMLElement elem = (XMLElement) node;
				INodeRegion region = elem.getStartTagRegion();
				// Caret exactly at the start of the start tag: the position is treated as text
				// inside the parent, so the parent's content model supplies element names.
				if (region.getStart() == fOffset) {
					mode = M_TAG;
					fPositionInfo.node = node.getParent();
					fPositionInfo.nodeType = XMLNode.TEXT_NODE;

					// With fewer than two characters before the caret there can be no "</" to
					// check.
					if (fOffset <= 1) {
						break;
					}
					doc = fViewer.getDocument();
					String sequence = null;
					try {
						sequence = doc.get(fOffset - 2, 2);
					} catch (BadLocationException e) {
						return M_NONE;
					}
					// A "</" right before the caret turns the request into closing-tag completion.
					if ("</".equals(sequence)) { //$NON-NLS-1$
						mode = M_TAG_CLOSING;
					}
				} else {
					// Caret at the region end minus one on a self-closed tag whose previous
					// character is '/' gives M_NONE.
					int end = region.getEnd() - 1;
					if (end == fOffset && elem.isEmptyTag()
							&& getCharAt(end - 1) == '/') {
						break;
					}
					String name = node.getName();
					// Caret still within the tag name. Example: start tag at 10, name "item" of
					// length 4, caret at 15 gives 5 <= 5, so M_TAG; caret at 16, after a space,
					// falls through to attribute handling.
					if ((fOffset - region.getStart()) <= (name.length() + 1)) {
						mode = M_TAG;
						break;
					}
					// offset relative to the start tag
					offset = fOffset - region.getStart();
					fAttr = findAttr(elem, offset);
					if (fAttr != null) {
						// Caret on an attribute name, or on no attribute at all, proposes
						// attribute names.
						if (fAttr.getNameRegion().contains(offset) == 0) {
							mode = M_ATTR;
							break;
						}
					} else {
						mode = M_ATTR;
						break;
					}
					// No value region yet, as in a bare a=: only a caret past the '=' asks for
					// values, otherwise M_NONE.
					region = fAttr.getValueRegion();
					if (region == null) {
						if (fAttr.getEqualOffset() > 0
								&& offset > fAttr.getEqualOffset()) {
							mode = M_ATTR_VALUE;
						}
						break;
					}
					// Inside the value region values are proposed; on the gap between name and
					// value the mode stays M_NONE.
					if (region.contains(offset) == 0) {
						mode = M_ATTR_VALUE;
					}
				}
				break;
			}
			case XMLNode.IN_END_TAG: {
				XMLElement elem = (XMLElement) node;
				INodeRegion region = elem.getEndTagRegion();
				// Caret before an end tag is a text position; an element without a start tag has
				// its parent used as context instead.
				if (region.getStart() == fOffset) {
					mode = M_TAG;
					fPositionInfo.nodeType = XMLNode.TEXT_NODE;

					if (!elem.hasStartTag()) {
						fPositionInfo.node = elem.getParent();
					}
					break;
				}

				// Looks at the character just before the typed word. Example: "</it" with prefix
				// "it" reads the '/' three characters back, giving M_TAG_CLOSING; a name-start
				// character there also selects it.
				char ch = getCharAt(fOffset - prefix.length - 1);
				if (ch == '/' || XMLUtils.isValidNameStartChar(ch)) {
					mode = M_TAG_CLOSING;
				}
				break;
			}
			// Inside element content or text, element names are proposed unless "</" precedes the
			// caret; node kinds not handled by this switch leave M_NONE.
			case XMLNode.ELEMENT_NODE:
			case XMLNode.TEXT_NODE: {
				mode = M_TAG;
				
				if (fOffset <= 1) {
					break;
				}
				doc = fViewer.getDocument();
				String sequence = null;
				try {
					sequence = doc.get(fOffset - 2, 2);
				} catch (BadLocationException e) {
					return M_NONE;
				}
				if ("</".equals(sequence)) { //$NON-NLS-1$
					mode = M_TAG_CLOSING;
				}
				break;
			}
			}
		}

		return mode;
	}

	/**
	 * Collects names already used on the element so they are not proposed again. When the grammar
	 * document has USING_TAG_AS_ATTRIBUTE set to TRUE, names of child elements count as used too.
	 * Returns the immutable empty set when nothing is used or the node is not an element.
	 */
	protected Set getAttrs(XMLNode node, CMNode cmnode) {
		Set set = null;
		if ((node != null)
				&& (node.getNodeType() == XMLNode.ELEMENT_NODE)) {
			XMLElement elem = (XMLElement) node;
			int count = elem.getAttrCount();
			if (count > 0) {
				set = new HashSet(count);
				XMLAttr attrs[] = elem.getAttrs();
				for (int i = 0; i < count; i++) {
					set.add(attrs[i].getName());
				}
			}

			CMDocument cmdoc = null;
			if (cmnode != null) {
				cmdoc = cmnode.getDocument();
			}
			if ((cmdoc != null)
					&& Boolean.TRUE.equals(cmdoc
							.getProperty(CMNode.USING_TAG_AS_ATTRIBUTE))) {
				count = elem.getChildrenCount();
				if (count > 0) {
					if (set == null) {
						set = new HashSet(count);
					}
					XMLNode children[] = elem.getChildren();
					XMLNode child;
					for (int i = 0; i < count; i++) {
						child = children[i];
						if (child.getNodeType() == XMLNode.ELEMENT_NODE) {
							set.add(child.getName());
						}
					}
				}
			}
		}

		return (set == null) ? Collections.EMPTY_SET : set;
	}

	protected ICompletionProposal[] getAttributeProposals(char[] prefix) {
		XMLNode node = fPositionInfo.node;
		if ((node == null) || (node.getNodeType() != XMLNode.ELEMENT_NODE)) {
			return EMPTY_PROPOSALS;
		}

		List proposals = null;
		String attrPrefix = null;
		Iterator iter;
		String delim = null;
		CMContainer decl = null;
		CMNamedNodeMap map = null;
		String ns = node.getNamespace();
		String namespacePrefix = node.getPrefix();
		NamespaceContext nsctx = getNamespaceContext();
		// A colon after at least one character marks an attribute prefix; a prefix bound to the
		// element's own namespace uses the element declaration, any other bound URI uses that
		// namespace's grammar document, and an unbound prefix gives no grammar attributes.
		int sep = StringUtils.indexOf(':', prefix, 0);
		if (sep > 0) {
			attrPrefix = new String(prefix, 0, sep);
			String prefixURI = nsctx.getURI(attrPrefix);
			if (prefixURI != null) {
				if (prefixURI.equals(ns)) {
					decl = fGrammar.getElementDeclaration((XMLElement) node);
					if (decl != null) {
						map = decl.getAttributes();
					}
				} else {
					CMDocument doc = fGrammar.getCMDocument(prefixURI);
					if (doc != null) {
						map = doc.getAttributes();
					}
				}
			}
		} else {
			decl = fGrammar.getElementDeclaration((XMLElement) node);
			if (decl != null) {
				map = decl.getAttributes();
			}
		}

		if ((map != null) && (map.size() > 0)) {
			iter = map.iterator();
			proposals = new ArrayList(map.size());

			// Replacement starts at the start of the prefix and covers prefix plus selection; a
			// leading space is added when the preceding character is not whitespace, as right
			// after a closing quote.
			int offset = fOffset - prefix.length;
			int length = prefix.length + fLength;
			int cursor;
			if ((offset > 0) && !XMLUtils.isSpace(getCharAt(offset - 1))) {
				delim = " "; //$NON-NLS-1$
			}

			Image img = null;
			Set set = getAttrs(node, decl);
			CMAttribute attr;
			String str;
			String attrNs;
			String text;
			while (iter.hasNext()) {
				attr = (CMAttribute) iter.next();
				str = attr.getAttrName();
				attrNs = attr.getNamespace();
				// Attributes in no namespace or the element's namespace get the typed prefix only
				// if their name has no colon; attributes of another namespace need a prefix bound
				// in scope and are skipped otherwise.
				if ((attrNs == null) || attrNs.equals(ns)) {
					if (attrPrefix != null) {
						if (str.indexOf(':') == -1) {
							str = new StringBuffer(attrPrefix).append(':')
									.append(str).toString();
						}
					}
				} else {
					String boundPrefix = nsctx.getPrefix(attrNs);
					if (boundPrefix == null) {
						continue;
					}
					str = new StringBuffer(boundPrefix).append(':').append(str)
							.toString();
				}

				if (!set.contains(str)
						&& StringUtils.startsWith(str, prefix, false)) {
					text = new StringBuffer(str).append("=\"\"").toString(); //$NON-NLS-1$
					if (delim != null) {
						text = new StringBuffer(delim).append(text).toString();
					}
					// cursor goes between the quotes
					cursor = text.length() - 1;

					XMLCompletionProposal prop = new XMLCompletionProposal(
							offset, length, cursor, text, str, img);
					prop.setTriggerCharacters(ATTR_TRIGGER);
					proposals.add(prop);
				}
			}
		}

		// Declared prefixes are also offered as "p:", excluding the empty, xml and xmlns prefixes
		// and the element's own prefix.
		if (nsctx.getDeclaredPrefixCount() > 0) {
			if (proposals == null) {
				proposals = new ArrayList(4);
			}
			int offset = fOffset - prefix.length;
			int length = prefix.length + fLength;
			boolean hasSpace = true;
			if ((offset > 0) && !XMLUtils.isSpace(getCharAt(offset - 1))) {
				hasSpace = false;
			}

			// An unprefixed element in a namespace takes the prefix bound to that namespace, so
			// that prefix is excluded as well.
			if ((namespacePrefix == null) && (ns != null)) {
				namespacePrefix = nsctx.getPrefix(ns);
			}

			String str;
			Enumeration prefixes = nsctx.getAllPrefixes();
			while (prefixes.hasMoreElements()) {
				str = (String) prefixes.nextElement();
				if ((str.length() != 0)
						&& !XMLConstants.PREFIX_XML.equals(str)
						&& !XMLConstants.PREFIX_XMLNS.equals(str)
						&& ((namespacePrefix == null) || !str.equals(namespacePrefix))
						&& StringUtils.startsWith(str, prefix, false)) {

					str = new StringBuffer(str).append(':').toString();
					XMLCompletionProposal prop;
					// Without whitespace before the word a space is prepended; the cursor,
					// str.length()+1, is then the end of the text. Example: " ns:" puts it at 4.
					if (!hasSpace) {
						prop = new XMLCompletionProposal(offset, length,
								str.length() + 1, new StringBuffer()
								.append(' ').append(str).toString(), str, null);
					} else {
						prop = new XMLCompletionProposal(offset, length,
								str, null);
					}

					prop.setTriggerCharacters(NAMESPACE_TRIGGER);
					proposals.add(prop);
				}
			}
		}

		if ((proposals == null) || (proposals.size() == 0)) {
			return EMPTY_PROPOSALS;
		}

		ICompletionProposal results[] = new ICompletionProposal[proposals
				.size()];
		proposals.toArray(results);
		return results;
	}

	/**
	 * Keeps values starting with the prefix, each replacing prefix plus selection. The array is
	 * returned as is when every value matches, and is otherwise copied down to the matched count.
	 */
	protected ICompletionProposal[] getAttributeValueProposals(
			String[] values, char[] prefix, Image img) {
		int length = prefix.length + fLength;
		int offset = fOffset - prefix.length;
		int size = 0;
		ICompletionProposal[] result = new ICompletionProposal[values.length];
		for (int i = 0; i < values.length; i++) {
			if (StringUtils.startsWith(values[i], prefix, false)) {
				result[size++] = new XMLCompletionProposal(offset, length,
						values[i], img);
			}
		}
		if (size == 0) {
			return EMPTY_PROPOSALS;
		}
		if (size == values.length) {
			return result;
		}
		ICompletionProposal[] results = new ICompletionProposal[size];
		System.arraycopy(result, 0, results, 0, size);
		return results;
	}

	/**
	 * Picks candidate values by attribute kind: xmlns takes every grammar namespace, xmlns:p takes
	 * the default namespace for p or, failing that, every namespace. Other attributes take their
	 * declared enumerated values, or their default value when there is no enumeration.
	 */
	protected ICompletionProposal[] getAttributeValueProposals(char[] prefix) {
		if (fAttr == null) {
			return EMPTY_PROPOSALS;
		}

		String[] values = null;
		String name = fAttr.getName();
		String namespacePrefix = fAttr.getPrefix();
		if (XMLConstants.PREFIX_XMLNS.equals(name)) {
			Collection col = fGrammar.getNamespaces();
			if ((col != null) && (col.size() > 0)) {
				values = new String[col.size()];
				col.toArray(values);
			}
		} else if (XMLConstants.PREFIX_XMLNS.equals(namespacePrefix)) {
			String ns = fGrammar.getDefaultNamespace(fAttr.getLocalName());
			if (ns == null) {
				Collection col = fGrammar.getNamespaces();
				if ((col != null) && (col.size() > 0)) {
					values = new String[col.size()];
					col.toArray(values);
				}
			} else {
				values = new String[] { ns };
			}
		} else {
			CMContainer decl = null;
			CMNamedNodeMap map = null;
			// In attribute-value mode the node is the element whose start tag holds fAttr.
			XMLElement elem = (XMLElement) fPositionInfo.node;
			if (namespacePrefix == null) {
				decl = fGrammar.getElementDeclaration(elem);
			} else {
				String prefixURI = getNamespaceContext().getURI(namespacePrefix);
				if (prefixURI != null) {
					if (prefixURI.equals(elem.getNamespace())) {
						decl = fGrammar.getElementDeclaration(elem);
					} else {
						decl = fGrammar.getCMDocument(prefixURI);
					}
				}
			}

			if (decl != null) {
				map = decl.getAttributes();
			}
			
			if (map != null) {
				CMAttribute attr = null;
				// Unprefixed attributes are looked up by full name, prefixed ones by local name.
				if (namespacePrefix == null) {
					attr = (CMAttribute) map.getNamedItem(name);
				} else {
					attr = (CMAttribute) map.getNamedItem(fAttr.getLocalName());
				}
				
				if (attr != null) {
					CMDataType dt = attr.getAttrType();
					if (dt != null) {
						values = dt.getEnumeratedValues();
						if ((values == null) || (values.length == 0)) {
							String defaultValue = dt.getDefaultValue();
							if (defaultValue != null) {
								values = new String[] { defaultValue };
							}
						}
					}
				}
			}
		}

		if ((values == null) || (values.length == 0)) {
			return EMPTY_PROPOSALS;
		}

		return getAttributeValueProposals(values, prefix, null);
	}

	protected ICompletionProposal[] getElementProposals(char[] prefix,
			boolean closing) {
		List proposals = null;
		int length, offset;
		offset = fOffset - prefix.length;
		length = prefix.length + fLength;

		// A '<' just before the word is included in the replacement. Example: prefix "it" ending
		// at 13 gives offset 11 and length 2, widened to 10 and 3.
		if ((offset > 0) && (getCharAt(offset - 1) == '<')) {
			offset--;
			length++;
		}

		String namespacePrefix = null;
		CMContainer decl = null;
		CMNamedNodeMap map = null;
		XMLNode node = fPositionInfo.node;
		NamespaceContext nsctx = getNamespaceContext();
		int sep = StringUtils.indexOf(':', prefix, 0);
		// While the tag name is being typed, what may appear here is decided by the enclosing
		// node.
		if ((XMLNode.IN_START_TAG == fPositionInfo.nodeType)
				&& (node != null)) {
			node = node.getParent();
		}
		// With a colon, the prefix is resolved through the namespace context and then the
		// grammar's default mapping; without a URI no declaration is found.
		if (sep != -1) {
			namespacePrefix = new String(prefix, 0, sep);
			String prefixURI = nsctx.getURI(namespacePrefix);

			if (prefixURI == null) {
				prefixURI = fGrammar.getDefaultNamespace(namespacePrefix);
			}

			if (prefixURI != null) {
				decl = fGrammar.getNodeDeclaration(prefixURI, node);
			}
		} else if ((node != null)
				&& (XMLNode.ELEMENT_NODE == node.getNodeType())) {
			decl = fGrammar.getNodeDeclaration(node.getNamespace(), node);
			if (decl == null) {
				String prefixURI = nsctx.getURI(XMLConstants.EMPTY_STRING);
				if ((prefixURI != null)
						&& !prefixURI.equals(node.getNamespace())) {
					decl = fGrammar.getNodeDeclaration(prefixURI, node);
				}
			} else {
				namespacePrefix = node.getPrefix();
			}
		} else {
			decl = fGrammar.getCMDocument(node);
		}

		if (decl != null) {
			map = decl.getElements();
			// A container declaring no child elements falls back to all elements of its document.
			if (map.size() == 0) {
				CMDocument cmDoc = decl.getDocument();
				if (cmDoc != null) {
					map = cmDoc.getElements();
				}
			}
		}

		if ((map != null) && (map.size() > 0)) {
			Iterator iter = map.iterator();
			// Matching skips the typed "ns:" part; with no colon sep is -1 and matching starts at
			// 0.
			int nameStart = sep + 1;
			proposals = new ArrayList(map.size());
			String str;
			boolean closeElem;
			XMLCompletionProposal proposal;
			CMNode cmnode;
			Image image = XMLImages.get(XMLImages.IMG_OBJ_TAG);
			while (iter.hasNext()) {
				cmnode = (CMNode) iter.next();
				str = cmnode.getNodeName();
				if (StringUtils.startsWith(str, prefix, nameStart, false)) {
					closeElem = false;
					if (namespacePrefix != null) {
						str = new StringBuffer().append(namespacePrefix).append(':')
								.append(str).toString();
					}
					if (cmnode instanceof CMElement) {
						// Elements declared with EMPTY content are flagged as closing elements for
						// the proposal.
						closeElem = ((CMElement) cmnode).getContentType() == CMElement.EMPTY;
					}
					proposal = new XMLCompletionProposal(offset,
							length, str, image, closeElem,
							null);
					proposal.setTriggerCharacters(ELEM_TRIGGER);
					proposals.add(proposal);
				}
			}
		}

		// In grammars using tags as attributes, the element's declared attributes are also offered
		// as element names, minus names already present as attributes or children.
		if (decl instanceof CMElement) {
			CMDocument cmDoc = decl.getDocument();
			if ((cmDoc != null)
					&& Boolean.TRUE.equals(cmDoc
							.getProperty(CMNode.USING_TAG_AS_ATTRIBUTE))) {
				CMNamedNodeMap attrs = decl.getAttributes();
				if ((attrs != null) && (attrs.size() > 0)) {
					Iterator iter = attrs.iterator();
					int nameStart = sep + 1;
					Set set = getAttrs(node, cmDoc);
					CMAttribute attr;
					String str;
					Image image = XMLImages.get(XMLImages.IMG_OBJ_ATTR);
					if (proposals == null) {
						proposals = new ArrayList(attrs.size());
					}

					XMLCompletionProposal proposal;
					while (iter.hasNext()) {
						attr = (CMAttribute) iter.next();
						str = attr.getAttrName();
						if (!set.contains(str)
								&& StringUtils.startsWith(str, prefix,
										nameStart, false)) {
							if (namespacePrefix != null) {
								str = new StringBuffer().append(
										namespacePrefix).append(':').append(str)
										.toString();
							}
							proposal = new XMLCompletionProposal(
									offset, length, str, image, false, null);
							proposal.setTriggerCharacters(ELEM_TRIGGER);
							proposals.add(proposal);
						}
					}
				}
			}
		}

		// Declared prefixes are offered only when no colon was typed, as "<p:" or "p:" when
		// closing, skipping the prefix already applied.
		if ((sep == -1) && (nsctx.getDeclaredPrefixCount() > 0)) {
			String str;
			Enumeration prefixes = nsctx.getAllPrefixes();
			XMLCompletionProposal proposal;
			Image image = XMLImages.get(XMLImages.IMG_OBJ_NAMESPACE);
			while (prefixes.hasMoreElements()) {
				str = (String) prefixes.nextElement();
				if ((str.length() != 0)
						&& !XMLConstants.PREFIX_XML.equals(str)
						&& !XMLConstants.PREFIX_XMLNS.equals(str)
						&& StringUtils.startsWith(str, prefix, false)) {

					if ((namespacePrefix != null) && namespacePrefix.equals(str)) {
						continue;
					}

					if (closing) {
						str = new StringBuffer().append(str).append(':')
								.toString();
					} else {
						str = new StringBuffer().append('<').append(str)
								.append(':').toString();
					}
					proposal = new XMLCompletionProposal(offset, length,
							str, image);
					proposal.setTriggerCharacters(NAMESPACE_TRIGGER);
					if (proposals == null) {
						proposals = new ArrayList();
					}
					proposals.add(proposal);
				}
			}
		}

		if ((proposals == null) || (proposals.size() == 0)) {
			return EMPTY_PROPOSALS;
		}

		ICompletionProposal results[] = new ICompletionProposal[proposals
				.size()];
		proposals.toArray(results);
		return results;
	}

	protected ICompletionProposal[] getClosingElementProposal(
			char[] prefix) {
		XMLNode node = fPositionInfo.node;
		List proposals = new ArrayList();
		int length, offset;
		// Replacement starts two characters before the word to cover the "</". Example: "</it"
		// with caret at 14 gives offset 10 and length 4 plus selection.
		offset = fOffset - prefix.length - 2;
		length = prefix.length + fLength + 2;

		String str;
		XMLCompletionProposal proposal;
		Image image = XMLImages.get(XMLImages.IMG_OBJ_EMPTYTAG);
		// Proposes closing the element at the caret; inside an end tag the parent element's name
		// is used instead.
		if ((node != null) && (node.getNodeType() == XMLNode.ELEMENT_NODE)) {
			str = node.getName();
			if (fPositionInfo.nodeType == XMLNode.IN_END_TAG) {
				node = node.getParent();
				if ((node != null)
						&& (node.getNodeType() == XMLNode.ELEMENT_NODE)) {
					str = node.getName();
				}
			}

			if (StringUtils.startsWith(str, prefix, false)) {
				str = new StringBuffer().append("</").append(str) //$NON-NLS-1$
						.append('>').toString();
				proposal = new XMLCompletionProposal(offset, length, str,
						image);
				proposal.setTriggerCharacters(ELEM_TRIGGER);
				proposals.add(proposal);
			}
		}

		// First fallback: resolve the typed prefix, or the default namespace when there is no
		// colon, and propose "</[p:]name>" for declared elements whose names start with the part
		// after the colon.
		if (proposals.size() == 0) {
			NamespaceContext nsctx = getNamespaceContext();
			int sep = StringUtils.indexOf(':', prefix, 0);
			String namespacePrefix = XMLConstants.EMPTY_STRING;
			if (sep != -1) {
				namespacePrefix = new String(prefix, 0, sep);
			}
			String ns = nsctx.getURI(namespacePrefix);
			if (ns != null) {
				char[] name = (sep == -1) ? prefix : StringUtils
						.subarray(prefix, sep + 1, prefix.length);

				CMNamedNodeMap elements = null;
				CMContainer decl = fGrammar.getNodeDeclaration(ns, node);
				if (decl != null) {
					elements = decl.getElements();

					if (elements.size() == 0) {
						CMDocument cmDoc = decl.getDocument();
						if (cmDoc != null) {
							elements = cmDoc.getElements();
						}
					}
				}

				if ((elements != null) && (elements.size() > 0)) {
					CMNode elem;
					Iterator iter = elements.iterator();
					while (iter.hasNext()) {
						elem = (CMNode) iter.next();
						if (StringUtils.startsWith(elem.getNodeName(),
								name, false)) {
							str = "</"; //$NON-NLS-1$
							if (namespacePrefix.length() > 0) {
								str = new StringBuffer(str)
										.append(namespacePrefix).append(':')
										.toString();
							}
							str = new StringBuffer(str)
									.append(elem.getNodeName()).append('>')
									.toString();
							proposal = new XMLCompletionProposal(
									offset, length, str, image);
							proposal.setTriggerCharacters(ELEM_TRIGGER);
							proposals.add(proposal);
						}
					}
				}
			}
		}

		// Last fallback: declared prefixes as "</p:".
		if (proposals.size() == 0) {
			NamespaceContext nsctx = getNamespaceContext();
			if (nsctx.getDeclaredPrefixCount() > 0) {
				Enumeration prefixes = nsctx.getAllPrefixes();
				Image namespaceImage = XMLImages.get(XMLImages.IMG_OBJ_NAMESPACE);
				while (prefixes.hasMoreElements()) {
					str = (String) prefixes.nextElement();
					if ((str.length() != 0)
							&& !XMLConstants.PREFIX_XML.equals(str)
							&& !XMLConstants.PREFIX_XMLNS.equals(str)
							&& StringUtils.startsWith(str, prefix, false)) {
						str = new StringBuffer("</").append( //$NON-NLS-1$
								str).append(':').toString();
						proposal = new XMLCompletionProposal(offset,
								length, str, namespaceImage);
						proposal.setTriggerCharacters(NAMESPACE_TRIGGER);
						proposals.add(proposal);
					}
				}
			}
		}

		if (proposals.size() == 0) {
			return EMPTY_PROPOSALS;
		}

		ICompletionProposal results[] = new ICompletionProposal[proposals
				.size()];
		proposals.toArray(results);
		return results;
	}

	/**
	 * A null or empty first array yields the second, or EMPTY_PROPOSALS when that is null; an
	 * empty second yields the first unchanged; otherwise the first array's entries precede the
	 * second's.
	 */
	protected ICompletionProposal[] mergeProposals(
			ICompletionProposal[] proposals0, ICompletionProposal[] proposals1) {
		if ((proposals0 == null) || (proposals0.length == 0)) {
			return (proposals1 == null) ? EMPTY_PROPOSALS : proposals1;
		}

		if ((proposals1 == null) || (proposals1.length == 0)) {
			return proposals0;
		}

		ICompletionProposal[] results = new ICompletionProposal[proposals0.length
				+ proposals1.length];
		System.arraycopy(proposals0, 0, results, 0, proposals0.length);
		System.arraycopy(proposals1, 0, results, proposals0.length,
				proposals1.length);

		return results;
	}

	protected ICompletionProposal[] determineProposals(int mode) {
		char[] prefix = getPrefix();
		ICompletionProposal[] result = null;
		// A prefix starting with ':' gives no grammar proposals and a null result.
		if ((prefix.length == 0)
				|| ((prefix.length > 0) && (prefix[0] != ':'))) {
			switch (mode) {
			case M_FILE:
			case M_TAG:
				result = getElementProposals(prefix, false);
				break;
			case M_TAG_CLOSING:
				result = getClosingElementProposal(prefix);
				break;
			case M_ATTR:
				result = getAttributeProposals(prefix);
				break;
			case M_ATTR_VALUE:
				result = getAttributeValueProposals(prefix);
				break;
			case M_NONE:
			default:
				break;
			}
		}

		if (result != null && result.length > 0) {
			Arrays.sort(result, new CompletionProposalComparator());
		}

		return result;
	}

	/**
	 * Maps each document to the Position registered there for a template selection; put keeps one
	 * entry per document, and reset() empties the map.
	 */
	private final Map fPositions = new HashMap();

	protected ICompletionProposal[] determineTemplateProposals(int mode) {
		// Templates are offered only outside attributes and outside start and end tags.
		if ((mode == M_ATTR) || (mode == M_ATTR_VALUE)) {
			return null;
		}

		switch (fPositionInfo.nodeType) {
		case XMLNode.IN_START_TAG:
		case XMLNode.IN_END_TAG:
			return null;
		}

		char[] prefix = getPrefix();
		// Both the tracked position and the replacement region span the prefix plus selection.
		Position position = new Position(fOffset - prefix.length,
				fLength + prefix.length);
		IRegion region = new Region(fOffset - prefix.length, fLength
				+ prefix.length);

		ICompletionProposal[] results = null;
		TemplateContext context = createContext(fViewer, position);
		if (context != null) {
			String contentTypeId = context.getContextType().getId();
			Template[] templates = fModel.getTemplates(contentTypeId);
			if ((templates == null) || (templates.length == 0)) {
				return null;
			}

			// With a selection, its text becomes the "selection" variable, and the position is
			// added to the document so it follows edits until reset().
			if (fLength > 0) {
				String selection = null;
				IDocument doc = fViewer.getDocument();
				try {
					selection = doc.get(fOffset, fLength);
					doc.addPosition(position);
					fPositions.put(doc, position);
				} catch (BadLocationException e) {
					Debug.debug(e);
				}
				context.setVariable("selection", selection); //$NON-NLS-1$
			}

			IProject project = fModel.getProject();
			if (project != null) {
				context.setVariable("project", project.getName()); //$NON-NLS-1$
			}

			List proposals = new ArrayList();
			Image image = UIImages.getImage("template_obj.gif");
			Template template;
			for (int i = 0; i < templates.length; i++) {
				template = templates[i];
				// A template is kept only if it matches the context type, its name starts with the
				// prefix and the context can evaluate it.
				if (template.matches(null, contentTypeId)
						&& StringUtils.startsWith(template.getName(),
								prefix, false) && context.canEvaluate(template)) {
					proposals.add(createProposal(template, context, region,
							image, 0));
				}
			}

			if (proposals.size() > 0) {
				results = new ICompletionProposal[proposals.size()];
				proposals.toArray(results);
				Arrays.sort(results, fgProposalComparator);
			}
		}

		return results;
	}

	protected TemplateContext createContext(ITextViewer viewer,
			Position region) {
		// Returns null when the model has no context type for the current position, which makes
		// determineTemplateProposals return null.
		TemplateContextType contentType = fModel
				.getContextType(fPositionInfo);
		if (contentType != null) {
			IDocument document = viewer.getDocument();
			return new EncodedTemplateContext(contentType, document,
					region);
		}
		return null;
	}

	/**
	 * Wraps each matching template in a TemplateCompletionProposal over the region; being
	 * protected, subclasses can supply other proposal types.
	 */
	protected ICompletionProposal createProposal(Template template,
			TemplateContext context, IRegion region, Image image,
			int relevance) {
		return new TemplateCompletionProposal(template, context, region,
				image, 0);
	}
}

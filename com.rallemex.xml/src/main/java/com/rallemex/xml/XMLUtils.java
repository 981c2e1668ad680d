package com.rallemex.xml;

import com.rallemex.buffer.IBuffer;
import com.rallemex.util.StringUtils;

import java.util.StringTokenizer;

import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLChar;
import org.apache.xerces.xni.NamespaceContext;
import org.eclipse.core.runtime.IPath;

/**
 * Static XML Utils 
 */
public class XMLUtils {

    /**
     * Returns true if specified character is whitespace character
     * @param ch character
     * @return true if character is whitespace
     */
	public static boolean isSpace(int ch){
		// -1 marks end of input and is rejected before the Xerces table lookup.
		return -1 == ch ? false : XMLChar.isSpace(ch);
	}
    
	/**
	 * Returns true if specified character is valid as part of XML name
	 * @param ch character
	 * @return true if character is valid
	 */
	public static boolean isValidNameChar(int ch) {
		return -1==ch?false:XMLChar.isName(ch);
	}
	
	/**
	 * Returns if specified character is valid as first character of an XML name
	 * @param ch character
	 * @return true if character is valid
	 */
	public static boolean isValidNameStartChar(int ch) {
		return -1==ch?false:XMLChar.isNameStart(ch);
	}

    /**
     * Gets path of underlying buffer for specified node instance
     * @param node XML node
     * @return buffer path
     */
    public static IPath getPath(XMLNode node) {
        final IBuffer buffer = getBuffer(node);
        return buffer == null ? null : buffer.getPath();
    }

    /**
     * Gets buffer for specified node instance
     * @param node XML node
     * @return buffer instance
     */
    public static IBuffer getBuffer(XMLNode node) {
        if (node == null)
            return null;
        final XMLDocument document = node.getDocument();
        return document == null ? null : document.getBuffer();
    }
	
	/**
     * Gets namespace context for specified node from existing namespace
     * declarations in its enclosing element and that element's ancestors.
     * @param node XML node to create namespace context for
     * @param symbolTable symbol table used to reuse symbols or null to
     *        not use the table
     * @param context existing namespace context to reuse or null to create new
     *        context
     * @return namespace context for node
     */
    public static NamespaceContext getNamespaceContext(XMLNode node, SymbolTable symbolTable,
            NamespaceContext context) {
        if (context == null) {
            context = new NamespaceContextImpl();
        }
        // Clears whatever a reused context held, so only declarations found below are present.
        context.reset();
        if (node == null) {
            // return empty context
            return context;
        }
        int i = 0;
        XMLAttr attr = null;
        String[] dcls = new String[8];
        String name = null;
        // For an attribute or text node, the search starts at the enclosing element.
        if (node.getNodeType() != XMLNode.ELEMENT_NODE) {
            node = node.getParent();
        }
        // collect namespace declarations
        for (; node != null && node.getNodeType() == XMLNode.ELEMENT_NODE; node = node
                .getParent()) {
            final XMLElement element = (XMLElement) node;
            final XMLAttr[] attrs = element.getAttrs();
            for (int a = 0; a < element.getAttrCount(); a++) {
                attr = attrs[a];
                name = attr.getName();
                if (name == null) {
                    continue;
                }
                // A bare xmlns attribute declares the default namespace, stored under the empty
                // prefix. "xmlns:foo" yields prefix "foo". Other attributes are skipped.
                if (name.length() == 5
                        && XMLConstants.PREFIX_XMLNS.equals(name)) {
                    name = XMLConstants.EMPTY_STRING;
                } else if (name.length() > 6 && name.charAt(5) == ':'
                        && name.startsWith(XMLConstants.PREFIX_XMLNS)) {
                    name = name.substring(6);
                } else {
                    continue;
                }
                final String value = getValue(attr);
                if (value != null) {
                    // Pairs are stored flat as prefix then URI, so i is always even. The array
                    // length stays a multiple of 8, so both writes fit after growing. Example:
                    // after four pairs, i is 8 and the array grows to 16.
                    if (i >= dcls.length) {
                        String[] nd = new String[i * 2];
                        System.arraycopy(dcls, 0, nd, 0, i);
                        dcls = nd;
                    }
                    dcls[i++] = symbolTable != null ? symbolTable
                            .addSymbol(name) : name;
                    dcls[i++] = symbolTable != null ? symbolTable.addSymbol(value) : value;
                }
            }
        }
        // assign namespace mappings
        while(i > 0) {
            final String uri = dcls[--i];
            context.declarePrefix(dcls[--i], uri);
        }
        return context;
    }

    /**
     * Find first element with specified local name
     * @param node parent XML node
     * @param elementName local name to search for
     * @return XML element or null if there is no such element
     */
    public static XMLElement getElement(XMLElement node, String elementName) {
        // Only direct children are searched. They are matched by local name alone, ignoring
        // namespace. node must not be null.
        final int l = node.getChildrenCount();
		if(l > 0) {
			final XMLNode[] children = node.getChildren();
			for(int i = 0; i < l; i++) {
			    final XMLNode element = children[i];
			    if(element.getNodeType() == XMLNode.ELEMENT_NODE) {
			        if(elementName.equals(element.getLocalName()))
			            return (XMLElement) element;
				}
			}
		}
		return null;
    }

    /**
     * Get value of specified XMLAttr
     * 
     * @param attribute
     *            attribute instance
     */
    public static String getValue(XMLAttr attribute) {
        // The value region starts at the opening quote, relative to the parent's start tag. A
        // length of 1 or less holds no content. Example: "ab" has length 4, which becomes 3
        // without the opening quote and 2 without the matching closing quote, giving ab. An
        // unterminated "ab keeps length 2. An empty "" gives null. Entities are returned
        // undecoded.
        final INodeRegion r = attribute.getValueRegion();
        if (r != null && r.getLength() > 1) {
            final XMLElement p = (XMLElement) attribute.getParent();
            final IBuffer buffer = XMLUtils.getBuffer(p);
            if (buffer != null) {
                int length = r.getLength() - 1; // without starting quote
                int start = p.getStartTagRegion().getStart()
                        + r.getStart(); // starting quote
                if (buffer.get(start) == buffer.get(start + length)) {
                    // exclude closing quote
                    length--;
                }
                start++;
                if (length > 0) {
                    return buffer.get(start, length);
                }
            }
        }
        return null;
    }

    /**
     * Get attribute of specified XMLElement as String
     * 
     * @param element
     *            DOM element
     * @param attr
     *            attribute name
     */
    public static String getAttrValue(XMLElement element, String attr) {
        final XMLAttr a = element.getAttr(attr);
        return a == null ? null : getValue(a);
    }

    /**
     * Get quote to use in XML attribute
     * 
     * @param value
     *            attribute value
     */
    public static char getQuote(String value) {
        // Picks the quote that appears less often in the value, and double on a tie. Example: it's
        // gives '"', while say "hi" gives '\''.
        if (value == null) {
            return '"'; //$NON-NLS-1$
        }
        int doubleQuotes = 0;
        int singleQuotes = 0;
        for (int i = 0, l = value.length(); i < l; i++) {
            final char c = value.charAt(i);
            switch (c) {
            case '"':
                doubleQuotes++;
                break;
            case '\'':
                singleQuotes++;
                break;
            }
        }
        // use double quote by default
        return singleQuotes < doubleQuotes ? '\'' : '"'; //$NON-NLS-1$
    }

    /**
     * Encode string as XML attribute value
     * 
     * @param str
     *            string
     * @param quote
     *            preferred quote mark
     * @return encoded string
     */
    public static String encode(String str, char quote) {
        // The buffer is only allocated at the first character that needs escaping. Unchanged input
        // is returned as the same instance. Only the given quote is escaped; the other quote and
        // '>' are kept. A quote character other than ' or " is matched but copied unchanged.
        StringBuffer sb = null;
        for (int i = 0, l = str.length(); i < l; i++) {
            final char c = str.charAt(i);
            if (c == '<' || c == '&' || c == quote) {
                if (sb == null) {
                    sb = new StringBuffer(l);
                    if (i > 0)
                        sb.append(str.substring(0, i));
                }
                switch (c) {
                case '<':
                    sb.append(StringUtils.ENT_LT);
                    break;
                case '&':
                    sb.append(StringUtils.ENT_AMP);
                    break;
                case '"':
                    sb.append(StringUtils.ENT_QUOT);
                    break;
                case '\'':
                    sb.append(StringUtils.ENT_APOS);
                    break;
                default:
                    sb.append(c);
                }
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? str : sb.toString();
    }

    /**
     * Decode encoded XML attribute value
     * 
     * @param str
     *            string
     * @return decoded string
     */
    public static String decode(String str) {
        final int l = str.length();
        // The shortest entity, "&lt;", needs 4 characters. If any entity is invalid, the partial
        // output is dropped and the original string is returned.
        if (l <= 3)
            return str;
        int i = str.indexOf('&');
        if (i == -1)
            return str;
        final StringBuffer sb = new StringBuffer(l);
        if (decode(sb, str, i) == -1)
            return sb.toString();
        return str;
    }

    /**
     * Decode encoded XML attribute value to StringBuffer
     * 
     * @param str
     *            string
     * @param start
     *            index of the first '&amp;' or -1 to search for it
     * @return index where decoding stopped on an invalid entity or -1 if
     *         decoding is complete
     */
    public static int decode(StringBuffer sb, String str, int start) {
        final int l = str.length();
        // Output is appended to sb. On an invalid entity the return value is the index after the
        // offending character, and sb already holds the partial output, so the caller must discard
        // it.
        if (l <= 3) {
            sb.append(str);
            return -1;
        }
        int i = (start == -1) ? str.indexOf('&') : start;
        if (i == -1) {
            sb.append(str);
            return -1; // done
        }
        if (i > 0) {
            sb.append(str.substring(0, i));
        }
        // Running past the end (e.g. "a&lt") throws from charAt. Non-numeric or overflowing digits
        // throw from parseInt. Both land in the catch and count as invalid at i.
        try {
            for (;;) {
                // skip '&'
                i++;
                char c = str.charAt(i++);
                switch (c) {
                case 'l':
                    if (str.charAt(i++) != 't' || str.charAt(i++) != ';')
                        return i;
                    sb.append('<');
                    break;
                case 'g':
                    if (str.charAt(i++) != 't' || str.charAt(i++) != ';')
                        return i;
                    sb.append('>');
                    break;
                case 'a':
                    c = str.charAt(i++);
                    if (c == 'm') {
                        if (str.charAt(i++) != 'p' || str.charAt(i++) != ';')
                            return i;
                        sb.append('&');
                    } else if (c == 'p') {
                        if (str.charAt(i++) != 'o'
                                || str.charAt(i++) != 's'
                                || str.charAt(i++) != ';')
                            return i;
                        sb.append('\'');
                    } else {
                        return i;
                    }
                    break;
                case 'q':
                    if (str.charAt(i++) != 'u' || str.charAt(i++) != 'o'
                            || str.charAt(i++) != 't'
                            || str.charAt(i++) != ';')
                        return i;
                    sb.append('"');
                    break;
                case '#':
                    // digitStart marks the first digit. Only a lowercase x selects hex. Example:
                    // "&#x41;" and "&#65;" both give 'A'. Values above 0xffff are rejected because
                    // one char cannot hold them.
                    int radix = 10, digitStart = i;
                    if (str.charAt(i++) == 'x') {
                        radix = 16;
                        digitStart++;
                    }
                    for (;;) {
                        c = str.charAt(i++);
                        if (c == ';') {
                            final int code = Integer.parseInt(str.substring(
                                    digitStart, i - 1), radix);
                            if (code > 0xffff) {
                                // outside unicode range
                                return i;
                            }
                            sb.append((char) code);
                            break;
                        }
                        if (c >= '0' && c <= '9') {
                            continue;
                        }
                        if (radix != 10 && ((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                            continue;
                        }
                        return i;
                    }
                    break;
                default:
                    return i;
                }
                // After each entity, the literal text up to the next '&' is copied unchanged.
                final int next = str.indexOf('&', i);
                if (next == -1) {
                    if (i < l)
                        sb.append(str.substring(i));
                    return -1; // done
                }
                if (i < next)
                    sb.append(str.substring(i, next));
                i = next;
            }
        } catch (RuntimeException ex) {
            return i;
        }
    }

	public static String getContent(XMLElement element) {
		// Returns null for an empty tag, a missing start or end tag, no buffer, a child without a
		// region, an invalid entity or an unclosed CDATA section.
		if(element.isEmptyTag()) return null;
		final INodeRegion startTag = element.getStartTagRegion();
		final INodeRegion endTag = element.getEndTagRegion();
		if(startTag == null || endTag == null) return null;
		final IBuffer buffer = getBuffer(element);
		if(buffer == null) return null;
		final int length = element.getChildrenCount();
		if(0 != length) {
			int start = startTag.getEnd();
			final int end = endTag.getStart();
			final StringBuffer sb = new StringBuffer(end - start);
			final XMLNode[] children = element.getChildren();
			for(int i = 0; i < length; i++) {
				final XMLNode node = children[i];
				final INodeRegion region = node.getRegion();
				if(region == null) return null;
				final int childStart = region.getStart();
				// Text between children is decoded, and gaps holding only whitespace are dropped.
				// Children other than CDATA add nothing, because start jumps past their region.
				if(start < childStart) {
					String text = buffer.get(start, childStart - start);
					if(text.trim().length() > 0) {
						if(decode(sb, text, -1) != -1) {
							// contains invalid entity
							return null;
						}
					}
				}
				switch(node.getNodeType()) {
				case XMLNode.CDATA_NODE:
					XMLCDATA cdata = (XMLCDATA) node;
					if(cdata.isClosed()) {
						// skip "<![CDATA[" and "]]>"
						final int dataEnd = region.getEnd() - 3;
						if(dataEnd > childStart + 9) {
							sb.append(buffer.get(childStart + 9, dataEnd - (childStart + 9)));
						}
					} else {
						// unclosed cdata
						return null;
					}
					break;
				}
				start = region.getEnd();
			}
			if(start < end && decode(sb, buffer.get(start, end - start), -1) != -1)
				return null; // contains invalid entity
			return sb.toString();
		} else {
			// Without children, the text between the tags is returned raw, without entity
			// decoding.
			final int start = startTag.getEnd();
			final int end = endTag.getStart();
			if(start < end && end < buffer.getLength()) {
				return buffer.get(start, end - start);
			}
		}
		return null;
	}

    /**
     * Returns most specific node found at specified offset. 
     * @param model XML model
     * @param offset offset to search
     * @param info optional destination PositionInfo 
     * @return XML node located at specified offset or a most specific 
     *         sibling. 
     */
	 public static XMLNode findNode(XMLModel model, int offset, PositionInfo info) {
		 return findNode(model.getXMLDocument(), offset, info);
	 }
	 
    /**
     * Returns most specific node found at specified offset. 
     * @param document XML document
     * @param offset offset to search
     * @param info optional destination PositionInfo 
     * @return XML node located at specified offset or a most specific 
     *         sibling. 
     */
	public static XMLNode findNode(XMLDocument document, int offset, PositionInfo info) {
		boolean cont = false;
		XMLNode root = null;
		XMLNode current = document;
		PositionInfo path = info != null? info : new PositionInfo();
		// Descends while the offset is inside the current node, or while cont asks to enter an
		// unclosed element. When info is given, it is filled in place.
		while(current != null && (cont || current.contains(offset) == 0)) {
			cont = false;
			root = current;
			// Advance
			path.node = root;
			path.nodeType = root.getNodeType();

            if (root.getNodeType() == XMLNode.ELEMENT_NODE) {
                final XMLElement element = (XMLElement) root;
                final INodeRegion startTag = element.getStartTagRegion();
                // An offset inside a tag wins over the children. path.node is then the element
                // itself.
                if(startTag != null && startTag.contains(offset) == 0) {
					path.nodeType = XMLNode.IN_START_TAG; 
					break;
				}
                final INodeRegion endTag = element.getEndTagRegion();
                if(endTag != null && endTag.contains(offset) == 0) {
					path.nodeType = XMLNode.IN_END_TAG; 
					break;
				}
            }
            
			// search children
			path.index = 0;
			// Defaults to text at the insertion index when the offset falls between children.
			path.nodeType = XMLNode.TEXT_NODE;
			final int size = root.getChildrenCount();
			int hi = size - 1;
			if(hi < 0) break;
			int lo = 0;
			int contains = 1;
			// binary search
			XMLNode[] children = root.getChildren();
			// Binary search assumes children are ordered by region and don't overlap. When nothing
			// matches, path.index ends as the insertion index.
			while(lo <= hi) {
	             int index = (lo + hi) >> 1;
				 path.index = index;
	             XMLNode child = children[index];
	             contains = child.contains(offset);
		         if(contains == 0) {
		            current = child;
					// Only elements are entered. Any other matching child becomes the result.
					if(current.getNodeType() == XMLElement.ELEMENT_NODE) {
						cont = true;
						path.enter(index);
						break;
					}
					path.node = child;
					path.nodeType = child.getNodeType(); 
		        	break ;
		         } else if (contains < 0) {
	                 hi = index - 1;
				 } else {
				 	lo = index + 1;
					path.index = lo;
				}
		       }
	    	
	       if(!cont){
	       		int lastElement = -1;
				// An element without an end tag may end before the offset even though its content
				// runs on. So the element preceding the gap, or the last child when the offset
				// lies past them all, is entered if it is open and starts at or before the offset.
				if(contains < 0 && hi >= 0 && hi < size) {
					// check previous child if it is an unclosed element
					if(children[hi].getNodeType() == XMLElement.ELEMENT_NODE) {
						lastElement = hi;
					}
	       		} else if(contains > 0 && size > 0) {
					if(children[hi].getNodeType() == XMLElement.ELEMENT_NODE) {
						lastElement = hi;
					}
				}
	       		
	       		if(lastElement != -1) {
					XMLElement e = (XMLElement) children[lastElement];
					if(!e.isEmptyTag() && e.getEndTagRegion() == null &&
						e.getStartTagRegion().getStart() <= offset) {
						// interested
		       			current = e;
		       			cont = true;
		       			path.enter(lastElement);
       				}
	       		}
	       
	       		if(!cont) break;//no deepening
	       	}
		}
		
		return path.node;
	}

	/**
     * Get schema location for the namespace and root XML element
     * 
     * @param node
     *            XML node to use for search starting point
     * @param namespace
     *            namespace or null for no namespace
     * @return schema location URI or null
     */
    public static String getSchemaLocation(XMLNode node, String namespace) {
        String attribute;
        // The search begins at the document element or the enclosing element, then walks up the
        // ancestors.
        if (node != null)
            if (node.getNodeType() == XMLNode.DOCUMENT_NODE) {
                node = ((XMLDocument) node).getDocumentElement();
            } else if (node.getNodeType() != XMLNode.ELEMENT_NODE) {
                node = node.getParent();
            }
        if (namespace == null)
            attribute = XMLConstants.XSI_NONAMESPACESCHEMALOCATION;
        else
            attribute = XMLConstants.XSI_SCHEMALOCATION;
        for (; node != null && node.getNodeType() == XMLNode.ELEMENT_NODE; node = node
                .getParent()) {
            final XMLElement element = (XMLElement) node;
            final XMLAttr[] attrs = element.getAttrs();
            for (int a = 0; a < element.getAttrCount(); a++) {
                final String name = attrs[a].getName();
                // The prefix must literally be "xsi"; it is not resolved through namespace
                // bindings.
                if (name != null && name.length() > 5 && name.charAt(3) == ':'
                        && name.startsWith("xsi") //$NON-NLS-1$
                        && name.substring(4).equals(attribute)) {
                    // value or attribute value/mapping
                    if (namespace == null) {
                        // The no-namespace form holds a single location, which is returned whole.
                        return attrs[a].getValue();
                    }
                    final String value = attrs[a].getValue();
                    if (value != null) {
                        // The value is whitespace-separated namespace/location pairs. Example:
                        // "urn:a a.xsd urn:b b.xsd" with namespace urn:b gives b.xsd. A trailing
                        // namespace without a location ends the whole search with null.
                        final StringTokenizer st = new StringTokenizer(value,
                                " \n\t\r"); //$NON-NLS-1$
                        while (st.hasMoreTokens()) {
                            final String ns = st.nextToken();
                            if (!st.hasMoreTokens()) {
                                return null;
                            }
                            if (namespace.equals(ns)) {
                                return st.nextToken();
                            }
                            st.nextToken();
                        }
                    }
                }
            }
        }
        return null;
    }

}

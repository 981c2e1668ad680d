package com.rallemex.xml;

import com.rallemex.util.Enumerator;
import com.rallemex.util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.xerces.xni.NamespaceContext;

/**
 * Implementation of the NamespaceContext interface.
 */
public class NamespaceContextImpl implements NamespaceContext, Cloneable
{
    // Data

    /** Namespace data: prefix, uri. */
    protected String[] fNamespace = new String[32];

    /** Namespace size. */
    protected int fNamespaceSize;

    /**
     * Context stack for restoring Namepsace information.
     */
    protected int[] fContext = new int[8];

    /** Current context. */
    protected int fCurrentContext;

    // XMLNamespaceContext methods

    /**
     * Declares a prefix in the current Namespace context.
     *
     * @param prefix The prefix to declare.
     * @param uri    The Namespace URI this prefix is to be bound to.
     */
    public boolean declarePrefix(String prefix, String uri)
    {
        // NOTE: Prefixes "xml" and "xmlns" cannot be redefined.
        if (XMLConstants.PREFIX_XML.equals(prefix) ||
            XMLConstants.PREFIX_XMLNS.equals(prefix)) {
            // Rebinding "xml" or "xmlns" is refused, and false is returned.
            return false;
        }
        // Only the current context is searched. A prefix already declared in it is rebound in
        // place, while one from an outer context is shadowed by appending a new pair.
        for (int i = fNamespaceSize; i > fContext[fCurrentContext]; i -= 2) {
            if (StringUtils.equals(fNamespace[i - 2],prefix)) {
                fNamespace[i - 1] = uri;
                return true;
            }
        }
        if (fNamespaceSize == fNamespace.length) {
            // Storage doubles when full, for example 32 entries grow to 64, which is 32 pairs.
            String[] namespacearray = new String[fNamespaceSize * 2];
            System.arraycopy(fNamespace, 0, namespacearray, 0, fNamespaceSize);
            fNamespace = namespacearray;
        }
        fNamespace[fNamespaceSize++] = prefix;
        fNamespace[fNamespaceSize++] = uri;
        return true;
    }

    /**
     * Returns an enumeration of all prefixes currently bound.
     *
     * @return Returns an instance of <code>java.util.Enumeration</code>
     *         containing all of currently bound prefixes.
     */
    public Enumeration getAllPrefixes()
    {
        // populate list of prefixes
        List prefixes = new ArrayList(fNamespaceSize/2);
        // Walks from the newest pair, so a prefix declared more than once is listed once.
        for (int i=fNamespaceSize; i>0; i-=2) {
            String prefix = fNamespace[i-2];
            if (!prefixes.contains(prefix)) {
                prefixes.add(prefix);
            }
        }
        return new Enumerator(prefixes);
    }

    /**
     * Returns the prefix at the specified index.
     *
     * @param index The index to the declared prefix.
     *
     * @see #getDeclaredPrefixCount()
     */
    public String getDeclaredPrefixAt(int index)
    {
        // The index is not checked against getDeclaredPrefixCount.
        return fNamespace[fContext[fCurrentContext] + index * 2];
    }

    /**
     * Returns the number of prefixes declared in this Namespace context.
     *
     * @see #getDeclaredPrefixAt
     */
    public int getDeclaredPrefixCount()
    {
        return (fNamespaceSize - fContext[fCurrentContext]) / 2;
    }

    /**
     * Returns the prefix for the specified Namespace URI.
     * Searches from the most recent declaration and returns the first
     * prefix that is still bound to the URI.
     *
     * @param uri The Namespace URI.
     *
     * @see #declarePrefix
     * @see #getURI
     */
    public String getPrefix(String uri)
    {
        for (int i = fNamespaceSize; i > 0; i -= 2) {
            if (StringUtils.equals(fNamespace[i - 1],uri)) {
                // Skips a prefix that was later rebound. For example, if "a" is bound to u1 and
                // then to u2, getPrefix(u1) does not return "a".
                if (StringUtils.equals(getURI(fNamespace[i - 2]),uri)) {
                    return fNamespace[i - 2];
                }
            }
        }
        return null;
    }

    /**
     * Returns the URI bound to the specified prefix. Searches from the
     * most recent declaration and returns the first URI bound to the
     * prefix.
     *
     * @param prefix The prefix to lookup.
     *
     * @see #declarePrefix
     */
    public String getURI(String prefix)
    {
        for (int i = fNamespaceSize; i > 0; i -= 2) {
            if (StringUtils.equals(fNamespace[i - 2],prefix)) {
                return fNamespace[i - 1];
            }
        }
        return null;
    }

    /** Pushes a context. */
    public void pushContext()
    {
        // resize context stack
        if (fCurrentContext + 1 == fContext.length) {
            int[] contextarray = new int[fContext.length * 2];
            System.arraycopy(fContext, 0, contextarray, 0, fContext.length);
            fContext = contextarray;
        }

        // push context
        fContext[++fCurrentContext] = fNamespaceSize;
    }

    /** Pops a context. */
    public void popContext()
    {
        // Drops every pair declared since the matching pushContext. Calls must be balanced.
        fNamespaceSize = fContext[fCurrentContext--];

    } // popContext()

    /** Resets. */
    public void reset()
    {
        // reset data
        fNamespaceSize = 0;
        // Declares "xml" and "xmlns" in context 0, then opens context 1. declarePrefix therefore
        // never rebinds them in place.
        fCurrentContext = 0;
        fContext[fCurrentContext] = fNamespaceSize;

        // declare "xml" and "xmlns" prefixes
        fNamespace[fNamespaceSize++] = XMLConstants.PREFIX_XML;
        fNamespace[fNamespaceSize++] = XMLConstants.XML_URI;
        fNamespace[fNamespaceSize++] = XMLConstants.PREFIX_XMLNS;
        fNamespace[fNamespaceSize++] = XMLConstants.XMLNS_URI;
        fContext[++fCurrentContext] = fNamespaceSize;

    } // reset()

    // Object methods

    /**
     * Returns a shallow copy of this object; the namespace and context
     * arrays are shared with the copy.
     */
    public Object clone()
    {
        try { return super.clone(); }
        catch (CloneNotSupportedException e) { return null; }
    }

} // class NamespaceContextImpl

package com.rallemex.xml;

/**
 * Names and namespace URIs fixed by the XML, Namespaces in XML and XML Schema specifications.
 * Each namespace URI is available under two names.
 */
public interface XMLConstants {
	public static final String EMPTY_STRING = ""; //$NON-NLS-1$

	public static final String PREFIX_XML = "xml"; //$NON-NLS-1$
	public static final String PREFIX_XMLNS = "xmlns"; //$NON-NLS-1$

	public static final String XML_URI = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$
	public static final String NS_XML = XML_URI;
	public static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/"; //$NON-NLS-1$
	public static final String NS_XMLNS = XMLNS_URI;

	public static final String XSI_SCHEMALOCATION = "schemaLocation"; //$NON-NLS-1$
	public static final String XSI_NONAMESPACESCHEMALOCATION = "noNamespaceSchemaLocation"; //$NON-NLS-1$
}

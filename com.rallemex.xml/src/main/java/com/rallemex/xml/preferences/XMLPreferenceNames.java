/*
 * Preference keys shared by the XML preference pages and the initializer. The EDITOR_* constants
 * name the same keys a second way. Each _COLOR constant is the base coloring key itself, and each
 * _BOLD or _ITALIC string equals that base key plus "_bold" or "_italic", which is how the
 * initializer builds those keys by concatenation. Changing a value renames the stored preference,
 * and settings saved under the old name are no longer read.
 */
package com.rallemex.xml.preferences;

public interface XMLPreferenceNames {

	// syntax coloring
	public static final String XML_DEFAULT = "xml_default"; //$NON-NLS-1$

	public static final String XML_PROC_INSTR = "xml_proc_instr"; //$NON-NLS-1$

	public static final String XML_DOCTYPE = "xml_doctype"; //$NON-NLS-1$

	/**
	 * The value is plural ("xml_comments").
	 */
	public static final String XML_COMMENT = "xml_comments"; //$NON-NLS-1$

	public static final String XML_CDATA = "xml_cdata"; //$NON-NLS-1$

	public static final String XML_ATTR_VALUE = "xml_attr_value"; //$NON-NLS-1$

	/**
	 * Also plural, so the tag flags become "xml_tags_bold" and "xml_tags_italic".
	 */
	public static final String XML_TAG = "xml_tags"; //$NON-NLS-1$

	public static final String TASK_TAG = "xml_task_tag"; //$NON-NLS-1$

	// text editor
	public static final String XML_AUTO_DELAY = "xmlDelay"; //$NON-NLS-1$

	/**
	 * Boolean whose value enables or disables the delay and trigger fields on the editor page.
	 */
	public static final String XML_AUTO_PROPOSE = "xmlPropose"; //$NON-NLS-1$

	public static final String XML_PROPOSE_CHAR = "xml_propose_char"; //$NON-NLS-1$

	public static final String TAG_PROPOSE_CHAR = "tag_propose_char"; //$NON-NLS-1$

	public static final String EDITOR_FOLDING_XML = "xml_folding"; //$NON-NLS-1$

	public static final String EDITOR_FOLDING_COMMENTS = "xml_fld_cmt"; //$NON-NLS-1$
	public static final String EDITOR_FOLDING_PI = "xml_fld_pi"; //$NON-NLS-1$
	public static final String EDITOR_FOLDING_CDATA = "xml_fld_cdata"; //$NON-NLS-1$

	/**
	 * Alias of XML_DEFAULT; the _COLOR constants have no value of their own.
	 */
	public final static String EDITOR_XML_DEFAULT_COLOR = XML_DEFAULT;

	/**
	 * Must stay equal to XML_DEFAULT + "_bold", the key the initializer gives a default.
	 */
	public final static String EDITOR_XML_DEFAULT_BOLD = "xml_default_bold"; //$NON-NLS-1$

	public final static String EDITOR_XML_DEFAULT_ITALIC = "xml_default_italic"; //$NON-NLS-1$
	
	public final static String EDITOR_XML_PI_COLOR = XML_PROC_INSTR;

	public final static String EDITOR_XML_PI_BOLD = "xml_proc_instr_bold"; //$NON-NLS-1$

	public final static String EDITOR_XML_PI_ITALIC = "xml_proc_instr_italic"; //$NON-NLS-1$

	public final static String EDITOR_XML_DOCTYPE_COLOR = XML_DOCTYPE;

	public final static String EDITOR_XML_DOCTYPE_BOLD = "xml_doctype_bold"; //$NON-NLS-1$

	public final static String EDITOR_XML_DOCTYPE_ITALIC = "xml_doctype_italic"; //$NON-NLS-1$

	public final static String EDITOR_XML_COMMENT_COLOR = XML_COMMENT;

	public final static String EDITOR_XML_COMMENT_BOLD = "xml_comments_bold"; //$NON-NLS-1$

	public final static String EDITOR_XML_COMMENT_ITALIC = "xml_comments_italic"; //$NON-NLS-1$

	public final static String EDITOR_XML_CDATA_COLOR = XML_CDATA;

	public final static String EDITOR_XML_CDATA_BOLD = "xml_cdata_bold"; //$NON-NLS-1$

	public final static String EDITOR_XML_CDATA_ITALIC = "xml_cdata_italic"; //$NON-NLS-1$

	public final static String EDITOR_XML_ATTR_VALUE_COLOR = XML_ATTR_VALUE;

	public final static String EDITOR_XML_ATTR_VALUE_BOLD = "xml_attr_value_bold"; //$NON-NLS-1$

	public final static String EDITOR_XML_ATTR_VALUE_ITALIC = "xml_attr_value_italic"; //$NON-NLS-1$

	public final static String EDITOR_XML_TAG_COLOR = XML_TAG;

	public final static String EDITOR_XML_TAG_BOLD = "xml_tags_bold"; //$NON-NLS-1$

	public final static String EDITOR_XML_TAG_ITALIC = "xml_tags_italic"; //$NON-NLS-1$

	public final static String EDITOR_TASK_TAG_COLOR = TASK_TAG;

	public final static String EDITOR_TASK_TAG_BOLD = "xml_task_tag_bold"; //$NON-NLS-1$

	public final static String EDITOR_TASK_TAG_ITALIC = "xml_task_tag_italic"; //$NON-NLS-1$
}

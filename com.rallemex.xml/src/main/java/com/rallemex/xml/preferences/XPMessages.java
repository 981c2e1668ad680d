/*
 * Holds the localized UI strings for the XML editor's preference pages and outline view as public
 * static fields, which NLS fills from a properties bundle when the class is first loaded. Each
 * field receives the value whose key equals the field's name. Renaming a field therefore means
 * renaming its key in the bundle too. Callers just read the fields; there is no lookup call.
 */
package com.rallemex.xml.preferences;

import org.eclipse.osgi.util.NLS;

public class XPMessages extends NLS {
	
	public static String Page_XMLEditor_link;
	
	public static String Pre_autoactivationSection_title;
	public static String Pre_enableAutoActivation;
	public static String Pre_autoActivationDelay;
	public static String Pre_autoActivationTriggers;
	public static String Pre_autoActivationTriggersTag;

	/*
	 * ################################################################################
	 * # Folding Prefs 
	 * ################################################################################
	 */
	public static String Pre_Folding_title;
	public static String Pre_Folding;
	public static String Pre_Folding_initially;
	public static String Pre_Folding_comments;
	public static String Pre_Folding_cdata;
	public static String Pre_Folding_pi;


	/*
	 * ################################################################################
	 * # Colouring Preference Page
	 * ################################################################################
	 */
	
	public static String PreferencePage_coloring_category_xml;
	public static String PreferencePage_coloring_category_comments;

	// items
	public static String PreferencePage_pi;
	public static String PreferencePage_attr;
	public static String PreferencePage_tag;
	public static String PreferencePage_cdata;
	public static String PreferencePage_comment;
	public static String PreferencePage_doctype;
	public static String PreferencePage_others;
	public static String PreferencePage_task_tag;

	    
    /*
	 * ################################################################################
	 * # Outline view
	 * ################################################################################
	 */

	public static String Outline_ShowAttr_label;
	public static String Outline_ShowComment_label;
	public static String Outline_ShowCDATA_label;
	public static String Outline_ShowDocType_label;
	public static String Outline_ShowPI_label;
	
    /**
     * Base name of the bundle, resolved as messages.properties in this package plus any
     * locale-specific variants.
     */
    private static final String BUNDLE_NAME=
            "com.rallemex.xml.preferences.messages";	
	static {
		// Initialize resource bundle.
		NLS.initializeMessages(BUNDLE_NAME,
				XPMessages.class); 
	}
	/**
	 * No instance is ever needed, since every string is a static field.
	 */
	private XPMessages() {
	}
}

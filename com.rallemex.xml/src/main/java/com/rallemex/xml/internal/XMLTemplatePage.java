package com.rallemex.xml.internal;

import com.rallemex.ui.text.TextTools;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.preferences.XMLTemplatePreferencePage;

/**
 * The XML templates preference page, on the template store and context types that content assist
 * reads.
 */
public class XMLTemplatePage extends XMLTemplatePreferencePage {

	public XMLTemplatePage() {
		setPreferenceStore(XMLPlugin.getDefault().getPreferenceStore());
		setTemplateStore(XMLModel.getTemplateStore());
		setContextTypeRegistry(XMLModel.getContextTypeRegistry());
	}

	protected TextTools getTextTools() {
		return XMLPlugin.getDefault().getTextTools();
	}
}

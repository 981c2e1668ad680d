package com.rallemex.ui.preferences;

/**
 * Named by an import of XMLTemplatePreferencePage only: inside that page the inherited
 * TemplatePreferencePage.EditTemplateDialog shadows the import and is the dialog used.
 */
public final class EditTemplateDialog {

	private EditTemplateDialog() {
	}
}

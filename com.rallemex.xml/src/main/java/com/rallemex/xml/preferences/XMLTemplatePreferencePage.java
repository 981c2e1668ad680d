/*
 * Abstract XML template preference page. A subclass supplies the TextTools that partition
 * documents and provide colors, and this class uses them for a read-only template preview and for
 * the edit dialog. The preview and the dialog's editor both take their highlighting from the
 * plugin's combined preference store. Editing a template opens the nested dialog, whose viewer
 * offers template proposals through content assist.
 */
package com.rallemex.xml.preferences;

import com.rallemex.ui.preferences.EditTemplateDialog;
import com.rallemex.ui.text.TextTools;
import com.rallemex.xml.internal.XMLPlugin;
import com.rallemex.xml.text.XMLSimpleSourceViewerConfiguration;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.templates.TemplatePreferencePage;

public abstract class XMLTemplatePreferencePage extends TemplatePreferencePage {

	/*
	 * 
	 * @see
	 * org.eclipse.ui.texteditor.templates.TemplatePreferencePage#isShowFormatterSetting()
	 */
	protected boolean isShowFormatterSetting() {
		// The formatter option is hidden on this page.
		return false;
	}

	/*
	 * 
	 * @see
	 * org.eclipse.ui.texteditor.templates.TemplatePreferencePage#editTemplate(org
	 * .eclipse.jface.text.templates.Template, boolean, boolean)
	 */
	protected Template editTemplate(Template template, boolean edit, boolean isNameModifiable) {
		Template newTemplate = template;
		EditTemplateDialog dialog = new XMLEditTemplateDialog(this, getShell(),
				newTemplate, edit, isNameModifiable, getContextTypeRegistry());
		// On OK the dialog's template is returned; on cancel the result is null, meaning no
		// change.
		if (dialog.open() == Dialog.OK) {
			newTemplate = dialog.getTemplate();
		} else {
			newTemplate = null;
		}
		return newTemplate;
	}

	/*
	 * 
	 * @see
	 * org.eclipse.ui.texteditor.templates.TemplatePreferencePage#createViewer(org
	 * .eclipse.swt.widgets.Composite)
	 */
	protected SourceViewer createViewer(Composite parent) {
		TextTools tools = getTextTools();
		Document document = new Document();
		// The document is partitioned before the viewer receives it, so the configuration can
		// color each region by content type.
		tools.setupDocumentPartitioner(document);
		IPreferenceStore store = XMLPlugin.getDefault().getCombinedPreferenceStore();

		SourceViewer viewer = new SourceViewer(parent, null, null, false, SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.BORDER);
		viewer.configure(new XMLSimpleSourceViewerConfiguration(store,
				tools.getColorManager()));
		viewer.setEditable(false);
		viewer.setDocument(document);
		// The preview uses the workbench text font.
		Font font = JFaceResources.getFont(JFaceResources.TEXT_FONT);
		viewer.getTextWidget().setFont(font);
		// Without GRAB_HORIZONTAL, the viewer fills its cell horizontally but only takes extra
		// space vertically.
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_VERTICAL);
		viewer.getControl().setLayoutData(data);
		return viewer;
	}

	/**
	 * A static nested class has no outer instance, so the dialog keeps the page to reach the
	 * subclass's getTextTools.
	 */
	private static final class XMLEditTemplateDialog extends EditTemplateDialog {

		private final XMLTemplatePreferencePage page;

		public XMLEditTemplateDialog(XMLTemplatePreferencePage page, Shell parent,
				Template template, boolean edit, boolean isNameModifiable,
				ContextTypeRegistry contextTypeRegistry) {
			super(parent, template, edit, isNameModifiable, contextTypeRegistry);
			this.page = page;
		}

		/*
		 * 
		 * @see
		 * com.rallemex.ui.preferences.EditTemplateDialog#setupDocument(org.eclipse.jface
		 * .text.IDocument)
		 */
		protected void setupDocument(IDocument document) {
			// Documents in the dialog are partitioned the same way as the page's preview.
			page.getTextTools().setupDocumentPartitioner(document);
		}

		/*
		 * 
		 * @see
		 * com.rallemex.ui.preferences.EditTemplateDialog#createViewer(org.eclipse.swt
		 * .widgets.Composite)
		 */
		protected SourceViewer createViewer(Composite parent) {
			TextTools tools = page.getTextTools();
			IPreferenceStore store = XMLPlugin.getDefault().getCombinedPreferenceStore();
			SourceViewer viewer = new SourceViewer(parent, null, null, false,
					SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
			// The anonymous configuration replaces the content assistant with one that offers only
			// template proposals.
			viewer.configure(new XMLSimpleSourceViewerConfiguration(store, tools
					.getColorManager()) {
				public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
					ContentAssistant assistant = new ContentAssistant();
					// Proposals appear on auto-activation, and a single proposal is inserted
					// without showing a list.
					assistant.enableAutoActivation(true);
					assistant.enableAutoInsert(true);
					// Registered for the default content type only, so no other partition gets
					// template proposals.
					assistant.setContentAssistProcessor(getTemplateProcessor(),
							IDocument.DEFAULT_CONTENT_TYPE);
					return assistant;
				}
			});
			return viewer;
		}
	}

	/**
	 * @return the TextTools used in the templates preferences
	 */
	protected abstract TextTools getTextTools();
}

/*
 * Preference page for XML editor folding and content-assist auto-activation. The base page binds
 * each check box and text field to a key through an overlay store whose keys come from
 * createOverlayStoreKeys. createContents builds the controls and keeps the three auto-activation
 * fields in proposeControls. Those fields are enabled or disabled from the overlay value of the
 * auto-propose key, both during initialization and whenever that check box changes.
 */
package com.rallemex.xml.preferences;

import com.rallemex.ui.preferences.AbstractPreferencePage;
import com.rallemex.ui.preferences.OverlayPreferenceStore;
import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;
import com.rallemex.util.StringUtils;
import com.rallemex.xml.internal.XMLPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class XMLEditorPreferencePage extends AbstractPreferencePage {

	/**
	 * Label and text control of each of the three auto-activation fields, stored in pairs; null
	 * until createEditorPage runs.
	 */
	private Control[] proposeControls;

	public XMLEditorPreferencePage() {
		super();
	}

	/**
	 * @see com.rallemex.ui.preferences.AbstractPreferencePage#getPlugin()
	 */
	@Override
	protected Plugin getPlugin() {
		return XMLPlugin.getDefault();
	}

	/**
	 * @see com.rallemex.ui.preferences.AbstractPreferencePage#getPluginId()
	 */
	@Override
	protected String getPluginId() {
		return XMLPlugin.PLUGIN_ID;
	}

	/**
	 * @see com.rallemex.ui.preferences.AbstractPreferencePage#doGetPreferenceStore()
	 */
	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return XMLPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * @see com.rallemex.ui.preferences.AbstractPreferencePage#createOverlayStoreKeys()
	 */
	@Override
	protected OverlayKey[] createOverlayStoreKeys() {
		// Every key bound to a control on this page is listed here, with the type its field reads;
		// the overlay store is built from these keys.
		List<OverlayKey> keys = new ArrayList<OverlayKey>();
		keys.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN, XMLPreferenceNames.XML_AUTO_PROPOSE));
		keys.add(new OverlayKey(OverlayPreferenceStore.INT, XMLPreferenceNames.XML_AUTO_DELAY));
		keys.add(new OverlayKey(OverlayPreferenceStore.STRING, XMLPreferenceNames.XML_PROPOSE_CHAR));
		keys.add(new OverlayKey(OverlayPreferenceStore.STRING, XMLPreferenceNames.TAG_PROPOSE_CHAR));
		keys.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN, XMLPreferenceNames.EDITOR_FOLDING_XML));
		keys.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN, XMLPreferenceNames.EDITOR_FOLDING_COMMENTS));
		keys.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN, XMLPreferenceNames.EDITOR_FOLDING_CDATA));
		keys.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN, XMLPreferenceNames.EDITOR_FOLDING_PI));
		OverlayKey[] arr = new OverlayKey[keys.size()];
		keys.toArray(arr);
		return arr;
	}

	/**
	 * @see com.rallemex.ui.preferences.AbstractPreferencePage#initialize()
	 */
	protected void initialize() {
		// The auto-activation fields get their first enabled state here, read from the overlay
		// store after the base initialization.
		super.initialize();
		updateAutoactivationControls();
	}

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout());
		control.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL));
		createHeader(control);
		createEditorPage(control);
		return control;
	}

	/**
	 * @see com.rallemex.ui.preferences.AbstractPreferencePage#onFieldChanged(java.lang.String, org.eclipse.swt.widgets.Control)
	 */
	protected void onFieldChanged(String property, Control control) {
		// Only the auto-propose check box affects other controls; any other changed property needs
		// no extra work.
		if (XMLPreferenceNames.XML_AUTO_PROPOSE.equals(property)) {
			updateAutoactivationControls();
		}
	}

	private void createHeader(Composite parent) {
		Link link = new Link(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		// A width hint of 150 sets the link's preferred width, and the FILL alignment still
		// stretches it across the page.
		data.widthHint = 150;
		link.setLayoutData(data);
		link.setText(XPMessages.Page_XMLEditor_link);
		link.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				// event.text holds the target of the clicked anchor in the link text, and it is
				// passed as the id of the preference page to open.
				Shell shell = getControl().getShell();
				PreferencesUtil.createPreferenceDialogOn(shell, event.text, null, null);
			}
		});

		// An empty label serves as a spacer below the link.
		createLabel(parent, StringUtils.EMPTY_STRING, 1);
	}

	private void createEditorPage(Composite parent) {
		Composite composite = createSubsection(parent, XPMessages.Pre_Folding_title, 1);
		addCheckBox(composite, XPMessages.Pre_Folding, XMLPreferenceNames.EDITOR_FOLDING_XML, 1, 0);

		// The label's layout data is read back only to add a top indent of 10, which separates the
		// initial-folding options from the enable check box.
		GridData gd = (GridData) createLabel(composite, XPMessages.Pre_Folding_initially, 1)
				.getLayoutData();
		gd.verticalIndent = 10;

		addCheckBox(composite, XPMessages.Pre_Folding_comments,
				XMLPreferenceNames.EDITOR_FOLDING_COMMENTS, 1, 20);
		addCheckBox(composite, XPMessages.Pre_Folding_cdata,
				XMLPreferenceNames.EDITOR_FOLDING_CDATA, 1, 20);
		addCheckBox(composite, XPMessages.Pre_Folding_pi, XMLPreferenceNames.EDITOR_FOLDING_PI, 1,
				20);

		createLabel(parent, StringUtils.EMPTY_STRING, 1);

		// The auto-activation section is created with 2 columns, unlike the one-column folding
		// section.
		composite = createSubsection(parent, XPMessages.Pre_autoactivationSection_title, 2);
		addCheckBox(composite, XPMessages.Pre_enableAutoActivation,
				XMLPreferenceNames.XML_AUTO_PROPOSE, 2, 0);

		// Six slots: label and text for the delay, trigger and tag-trigger fields, filled in that
		// order from each returned pair.
		proposeControls = new Control[6];

		Control[] controls = addLabelledTextField(composite, XPMessages.Pre_autoActivationDelay,
				XMLPreferenceNames.XML_AUTO_DELAY, 4, 0, true);
		proposeControls[0] = controls[0];
		proposeControls[1] = controls[1];

		controls = addLabelledTextField(composite, XPMessages.Pre_autoActivationTriggers,
				XMLPreferenceNames.XML_PROPOSE_CHAR, 4, 0, false);
		proposeControls[2] = controls[0];
		proposeControls[3] = controls[1];

		controls = addLabelledTextField(composite, XPMessages.Pre_autoActivationTriggersTag,
				XMLPreferenceNames.TAG_PROPOSE_CHAR, 4, 0, false);
		proposeControls[4] = controls[0];
		proposeControls[5] = controls[1];
	}

	private void updateAutoactivationControls() {
		// Before createEditorPage has run there are no controls, so nothing happens.
		if (proposeControls != null) {
			// Reads the overlay store, so enablement follows the check box's unsaved state rather
			// than the saved preference.
			boolean enable = getOverlayPreferenceStore().getBoolean(
					XMLPreferenceNames.XML_AUTO_PROPOSE);
			for (int i = 0; i < proposeControls.length; i++)
				proposeControls[i].setEnabled(enable);
		}
	}
}

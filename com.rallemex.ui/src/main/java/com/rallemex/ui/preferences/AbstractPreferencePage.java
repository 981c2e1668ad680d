/*
 * Lets subclasses build a preference page from check boxes and text fields bound to preference
 * keys, all backed by an OverlayPreferenceStore over the page's store. The overlay is loaded and
 * started before the controls are made. Each control writes straight into the overlay and then
 * calls onFieldChanged, and only performOk propagates the overlay to the real store. initialize
 * fills every registered control from the overlay, both after creation and after Restore Defaults.
 */
package com.rallemex.ui.preferences;

import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A workbench preference page whose controls edit an overlay of the page's preference store; OK
 * writes the overlay back to the store.
 */
public abstract class AbstractPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Created lazily from getPreferenceStore and createOverlayStoreKeys, so both must work by the
	 * first getOverlayPreferenceStore call.
	 */
	private OverlayPreferenceStore fOverlayStore;
	/**
	 * Each control maps to the key it edits; addCheckBox and addLabelledTextField fill the maps
	 * and initialize reads them.
	 */
	private final Map<Button, String> fCheckBoxes = new HashMap<Button, String>();
	private final Map<Text, String> fTextFields = new HashMap<Text, String>();

	protected abstract Plugin getPlugin();

	protected abstract String getPluginId();

	/** The keys the page edits; only these are held and stored. */
	protected abstract OverlayKey[] createOverlayStoreKeys();

	public void init(IWorkbench workbench) {
	}

	protected OverlayPreferenceStore getOverlayPreferenceStore() {
		if (fOverlayStore == null)
			fOverlayStore = new OverlayPreferenceStore(getPreferenceStore(), createOverlayStoreKeys());
		return fOverlayStore;
	}

	public void createControl(Composite parent) {
		// load and start run before super.createControl, which builds the contents and so
		// registers the controls; initialize then runs once all controls exist.
		getOverlayPreferenceStore().load();
		fOverlayStore.start();
		super.createControl(parent);
		initialize();
	}

	/** Shows the overlay's values in the controls; runs after they exist and on Restore Defaults. */
	protected void initialize() {
		for (Map.Entry<Button, String> entry : fCheckBoxes.entrySet())
			entry.getKey().setSelection(fOverlayStore.getBoolean(entry.getValue()));
		// setText fires each field's modify listener, so text values are written back and
		// onFieldChanged runs, while setSelection on a check box fires no event.
		for (Map.Entry<Text, String> entry : fTextFields.entrySet())
			entry.getKey().setText(fOverlayStore.getString(entry.getValue()));
	}

	/** Called after a control wrote its new value to the overlay store. */
	protected void onFieldChanged(String key, Control control) {
	}

	public boolean performOk() {
		// OK is always accepted here; a text field that fails its number check disables OK earlier
		// through setValid(false).
		fOverlayStore.propagate();
		return true;
	}

	protected void performDefaults() {
		// Defaults go only into the overlay and are shown by initialize; they reach the real store
		// only on OK.
		fOverlayStore.loadDefaults();
		initialize();
		super.performDefaults();
	}

	public void dispose() {
		// The overlay exists only if it was requested, so a page that never built its controls has
		// nothing to stop.
		if (fOverlayStore != null)
			fOverlayStore.stop();
		super.dispose();
	}

	protected Label createLabel(Composite parent, String text, int horizontalSpan) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData data = new GridData();
		data.horizontalSpan = horizontalSpan;
		label.setLayoutData(data);
		return label;
	}

	protected Composite createSubsection(Composite parent, String title, int numColumns) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(numColumns, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	protected Button addCheckBox(Composite parent, String label, final String key, int horizontalSpan,
			int indent) {
		final Button button = new Button(parent, SWT.CHECK);
		button.setText(label);
		GridData data = new GridData();
		data.horizontalSpan = horizontalSpan;
		data.horizontalIndent = indent;
		button.setLayoutData(data);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Each click writes the box's new state into the overlay under its key.
				fOverlayStore.setValue(key, button.getSelection());
				onFieldChanged(key, button);
			}
		});
		fCheckBoxes.put(button, key);
		return button;
	}

	/**
	 * A label and a text field of textLimit characters; when isNumber, a value that is not an
	 * integer is refused with an error message.
	 */
	protected Control[] addLabelledTextField(Composite parent, String label, final String key,
			int textLimit, int indent, final boolean isNumber) {
		Label labelControl = createLabel(parent, label, 1);
		((GridData) labelControl.getLayoutData()).horizontalIndent = indent;
		final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData();
		// The width is textLimit + 1 average character widths; a limit of 3 gives a field four
		// characters wide.
		data.widthHint = convertWidthInCharsToPixels(textLimit + 1);
		text.setLayoutData(data);
		text.setTextLimit(textLimit);
		text.addModifyListener(e -> {
			String value = text.getText();
			if (isNumber) {
				// A non-integer, including empty text, marks the page invalid and returns before
				// writing, so the overlay keeps the last valid number; typing 4x after 4 leaves 4
				// stored.
				try {
					Integer.parseInt(value);
				} catch (NumberFormatException x) {
					setErrorMessage("'" + value + "' is not a number."); //$NON-NLS-1$ //$NON-NLS-2$
					setValid(false);
					return;
				}
				// A valid number clears the page's error message, including one set by another
				// field.
				setErrorMessage(null);
				setValid(true);
			}
			fOverlayStore.setValue(key, value);
			onFieldChanged(key, text);
		});
		fTextFields.put(text, key);
		return new Control[] { labelControl, text };
	}
}

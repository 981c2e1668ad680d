/*
 * Builds a syntax-colouring preference page from the subclass's colour model. The same rows yield
 * the overlay-store keys and fill a two-level tree. Selecting a tree row loads that row's values
 * from the overlay store into the colour selector and check boxes. Editing those widgets writes
 * back to the overlay store under the selected row's key. Category rows carry a null key, so their
 * style controls are disabled. The colour manager is created on first request and released in
 * dispose.
 */
package com.rallemex.ui.preferences;

import com.rallemex.ui.internal.UIPlugin;
import com.rallemex.ui.preferences.OverlayPreferenceStore.OverlayKey;
import com.rallemex.ui.text.ColorManager;
import com.rallemex.ui.text.IColorManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Syntax colouring page: a tree of the colour model's categories and items, the colour, bold and
 * italic of the selected item (keys key, key_bold, key_italic), and a previewer below.
 */
public abstract class ColoringConfigurationPage extends AbstractPreferencePage {
	private IColorManager fColorManager;
	private Tree fTree;
	private ColorSelector fColorSelector;
	private Button fBold;
	private Button fItalic;

	/** Rows of {label, key}; a null key starts a category. */
	protected abstract String[][] getColorModel();

	protected abstract SourceViewer createPreviewer(Composite parent);

	/**
	 * Category rows (null key) add nothing and each keyed row adds three keys, so a model with two
	 * keyed rows gives six overlay keys.
	 */
	protected OverlayKey[] createOverlayStoreKeys() {
		List<OverlayKey> keys = new ArrayList<OverlayKey>();
		for (String[] row : getColorModel()) {
			if (row[1] != null) {
				keys.add(new OverlayKey(OverlayPreferenceStore.STRING, row[1]));
				keys.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN, row[1] + "_bold")); //$NON-NLS-1$
				keys.add(new OverlayKey(OverlayPreferenceStore.BOOLEAN, row[1] + "_italic")); //$NON-NLS-1$
			}
		}
		return keys.toArray(new OverlayKey[keys.size()]);
	}

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		fTree = new Tree(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.heightHint = convertHeightInCharsToPixels(8);
		fTree.setLayoutData(data);
		// A null-key row becomes a top-level item and the current category, and later keyed rows
		// nest under it; a keyed row before any category stays top-level. For {"Code", null},
		// {"Keyword", "kw"} the tree is Code with the child Keyword.
		TreeItem category = null;
		for (String[] row : getColorModel()) {
			TreeItem item = row[1] == null || category == null ? new TreeItem(fTree, SWT.NONE)
					: new TreeItem(category, SWT.NONE);
			item.setText(row[0]);
			// The key stored as item data is what getKey reads back; category items store null.
			item.setData(row[1]);
			if (row[1] == null)
				category = item;
		}
		// getItems returns only top-level items, which covers every category because categories
		// nest just one level deep.
		for (TreeItem item : fTree.getItems())
			item.setExpanded(true);

		Composite style = new Composite(composite, SWT.NONE);
		style.setLayout(new GridLayout());
		style.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		fColorSelector = new ColorSelector(style);
		// The guard skips the write when a category or nothing is selected; the colour goes to the
		// overlay store under the bare key.
		fColorSelector.addListener(e -> {
			if (getKey() != null)
				PreferenceConverter.setValue(getOverlayPreferenceStore(), getKey(), fColorSelector.getColorValue());
		});
		fBold = createStyleButton(style, "&Bold", "_bold"); //$NON-NLS-1$ //$NON-NLS-2$
		fItalic = createStyleButton(style, "&Italic", "_italic"); //$NON-NLS-1$ //$NON-NLS-2$
		fTree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateStyleControls();
			}
		});

		// The previewer spans both grid columns and takes the spare vertical space, while the tree
		// keeps a fixed height of about eight lines.
		Control previewer = createPreviewer(composite).getControl();
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalSpan = 2;
		data.heightHint = convertHeightInCharsToPixels(10);
		previewer.setLayoutData(data);
		return composite;
	}

	/**
	 * The suffix picks the boolean key: with key "kw" and suffix "_bold" the button writes
	 * "kw_bold".
	 */
	private Button createStyleButton(Composite parent, String label, final String suffix) {
		final Button button = new Button(parent, SWT.CHECK);
		button.setText(label);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (getKey() != null)
					getOverlayPreferenceStore().setValue(getKey() + suffix, button.getSelection());
			}
		});
		return button;
	}

	protected void initialize() {
		super.initialize();
		// Without a selection, getKey would be null and every style control would stay disabled,
		// so the first row is selected; that row may itself be a category.
		if (fTree.getSelectionCount() == 0 && fTree.getItemCount() > 0)
			fTree.setSelection(fTree.getItem(0));
		updateStyleControls();
	}

	/** The key of the selected item, or null for a category. */
	private String getKey() {
		TreeItem[] selection = fTree.getSelection();
		// The tree is created with SWT.SINGLE, so only the first selected item matters.
		return selection.length == 0 ? null : (String) selection[0].getData();
	}

	private void updateStyleControls() {
		String key = getKey();
		fColorSelector.setEnabled(key != null);
		fBold.setEnabled(key != null);
		fItalic.setEnabled(key != null);
		// For a category the controls are only disabled, so they keep showing the previous item's
		// values.
		if (key != null) {
			OverlayPreferenceStore store = getOverlayPreferenceStore();
			fColorSelector.setColorValue(PreferenceConverter.getColor(store, key));
			fBold.setSelection(store.getBoolean(key + "_bold")); //$NON-NLS-1$
			fItalic.setSelection(store.getBoolean(key + "_italic")); //$NON-NLS-1$
		}
	}

	protected IColorManager getColorManager() {
		// Created lazily, so dispose releases it only when it was requested.
		if (fColorManager == null)
			fColorManager = new ColorManager();
		return fColorManager;
	}

	/** The text of a file at the root of the subclass's plug-in, or "" when it is missing. */
	protected String loadPreviewContentFromFile(String name) {
		// A missing file and a read failure both give ""; only the read failure is logged. The
		// bytes are decoded as UTF-8.
		URL url = FileLocator.find(getPlugin().getBundle(), new Path(name), null);
		if (url != null) {
			try (InputStream in = url.openStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				UIPlugin.log(e);
			}
		}
		return ""; //$NON-NLS-1$
	}

	public void dispose() {
		if (fColorManager != null)
			fColorManager.dispose();
		super.dispose();
	}
}

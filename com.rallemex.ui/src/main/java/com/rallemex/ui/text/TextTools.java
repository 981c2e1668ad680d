package com.rallemex.ui.text;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * Per-language text tools: the shared colour manager and the set-up of document partitioners.
 */
public abstract class TextTools {
	private final IColorManager fColorManager = new ColorManager();

	/** The store is the language plug-in's own; the base needs nothing from it. */
	public TextTools(IPreferenceStore store) {
	}

	public IColorManager getColorManager() {
		return fColorManager;
	}

	/** Installs a new partitioner under the default partitioning. */
	public void setupDocumentPartitioner(IDocument document) {
		setupDocumentPartitioner(document, IDocumentExtension3.DEFAULT_PARTITIONING);
	}

	/** Installs and connects a new partitioner under the given partitioning. */
	public void setupDocumentPartitioner(IDocument document, String partitioning) {
		IDocumentPartitioner partitioner = new FastPartitioner(createPartitionScanner(partitioning),
				getLegalContentTypes());
		if (document instanceof IDocumentExtension3)
			((IDocumentExtension3) document).setDocumentPartitioner(partitioning, partitioner);
		else
			document.setDocumentPartitioner(partitioner);
		partitioner.connect(document);
	}

	public void dispose() {
		fColorManager.dispose();
	}

	/** A new scanner for a partitioner installed under the given partitioning. */
	protected abstract IPartitionTokenScanner createPartitionScanner(String partitioning);

	/** The content types of the partitions, without the default one. */
	protected abstract String[] getLegalContentTypes();

	protected abstract SourceViewerConfiguration createHoverSourceViewerConfiguration();
}

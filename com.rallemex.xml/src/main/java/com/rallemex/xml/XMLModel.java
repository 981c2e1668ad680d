package com.rallemex.xml;

import com.rallemex.buffer.CharBuffer;
import com.rallemex.buffer.IBuffer;
import com.rallemex.ui.text.IProblem;
import com.rallemex.ui.text.IProblemRequestor;
import com.rallemex.xml.grammars.GrammarManager;
import com.rallemex.xml.internal.XMLPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.xerces.util.SymbolTable;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;

/**
 * The XML editor's model. Each reconcile parses the current text of the file at its path (the
 * connected file buffer, else the file), reports the parser's problems, publishes the new document
 * and notifies the listeners with an event whose source is the model.
 */
public class XMLModel implements IDOMModel {

	/** Registry id of the template context types, and preference key of the template store. */
	public static final String TEMPLATES = "com.rallemex.xml.templates"; //$NON-NLS-1$
	public static final String CONTEXT_TYPE = "com.rallemex.xml.templates.xml"; //$NON-NLS-1$

	private static ContextTypeRegistry gContextTypes;
	private static TemplateStore gTemplates;

	private final GrammarManager fGrammar = new GrammarManager(this);
	private final ListenerList fListeners = new ListenerList();
	private IPath fPath;
	private IProject fProject;
	private volatile XMLDocument fDocument;
	private volatile long fStamp;

	public GrammarManager getGrammar() {
		return fGrammar;
	}

	public SymbolTable getSymbolTable() {
		return GrammarManager.getSymbolTable();
	}

	public IPath getPath() {
		return fPath;
	}

	public void setPath(IPath path) {
		fPath = path;
	}

	public IProject getProject() {
		return fProject;
	}

	public void setProject(IProject project) {
		fProject = project;
	}

	/**
	 * Returns the document of the current text: parses again when the open buffer changed since the
	 * last parse, so that content assist sees what was just typed.
	 */
	public XMLDocument getXMLDocument() {
		if (fDocument == null || fStamp != getStamp()) {
			parse();
		}
		return fDocument;
	}

	private long getStamp() {
		return getStamp(getFileBuffer());
	}

	private long getStamp(ITextFileBuffer buffer) {
		return buffer == null ? fStamp : ((IDocumentExtension4) buffer.getDocument()).getModificationStamp();
	}

	public IBuffer getBuffer() {
		XMLDocument document = fDocument;
		return document == null ? null : document.getBuffer();
	}

	public void reconcile(IProblemRequestor requestor) {
		XMLDocument oldDocument = fDocument;
		List problems = parse();
		if (problems == null) {
			return;
		}
		requestor.beginReporting();
		for (int i = 0; i < problems.size(); i++) {
			requestor.acceptProblem((IProblem) problems.get(i));
		}
		requestor.endReporting();
		ModelChangedEvent event = new ModelChangedEvent(this, ModelChangedEvent.CHANGE, oldDocument, fDocument);
		Object[] listeners = fListeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			((IModelChangedListener) listeners[i]).modelChanged(event);
		}
	}

	/**
	 * Parses the current text and publishes the document. Returns the problems, or null when there
	 * is no text.
	 */
	private synchronized List parse() {
		ITextFileBuffer buffer = getFileBuffer();
		long stamp = getStamp(buffer);
		char[] chars = getContents(buffer);
		if (chars == null) {
			return null;
		}
		XMLModelParser parser = new XMLModelParser(getSymbolTable());
		parser.parse(new CharBuffer(fPath, chars));
		fDocument = parser.getDocument();
		fStamp = stamp;
		return parser.getProblems();
	}

	private char[] getContents(ITextFileBuffer buffer) {
		IPath path = fPath;
		if (path == null) {
			return null;
		}
		if (buffer != null) {
			return buffer.getDocument().get().toCharArray();
		}
		try {
			if (fProject != null) {
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
				try (InputStream in = file.getContents()) {
					return new String(in.readAllBytes(), file.getCharset()).toCharArray();
				}
			}
			return new String(Files.readAllBytes(path.toFile().toPath()), StandardCharsets.UTF_8).toCharArray();
		} catch (Exception e) {
			return null;
		}
	}

	private ITextFileBuffer getFileBuffer() {
		IPath path = fPath;
		if (path == null) {
			return null;
		}
		ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
		ITextFileBuffer buffer = manager.getTextFileBuffer(path, fProject != null ? LocationKind.IFILE : LocationKind.NORMALIZE);
		if (buffer == null && fProject == null) {
			// a local file opened outside the workspace is connected as a file store
			IFileBuffer[] buffers = manager.getFileStoreFileBuffers();
			for (int i = 0; i < buffers.length; i++) {
				if (path.equals(buffers[i].getLocation()) && buffers[i] instanceof ITextFileBuffer) {
					buffer = (ITextFileBuffer) buffers[i];
				}
			}
		}
		return buffer;
	}

	public void addModelChangedListener(IModelChangedListener listener) {
		fListeners.add(listener);
	}

	public void removeModelChangedListener(IModelChangedListener listener) {
		fListeners.remove(listener);
	}

	public void dispose() {
		fListeners.clear();
		fGrammar.reset();
		fDocument = null;
		fPath = null;
	}

	/**
	 * The registry of the template context types contributed to org.eclipse.ui.editors.templates
	 * under the XML plug-in's registry id.
	 */
	public static synchronized ContextTypeRegistry getContextTypeRegistry() {
		if (gContextTypes == null) {
			gContextTypes = new ContributionContextTypeRegistry(TEMPLATES);
		}
		return gContextTypes;
	}

	/**
	 * The XML templates, kept in the XML plug-in's preference store; the templates preference
	 * page edits the same store.
	 */
	public static synchronized TemplateStore getTemplateStore() {
		if (gTemplates == null) {
			gTemplates = new ContributionTemplateStore(getContextTypeRegistry(), XMLPlugin.getDefault().getPreferenceStore(), TEMPLATES);
			try {
				gTemplates.load();
			} catch (IOException e) {
				XMLPlugin.log(e);
			}
		}
		return gTemplates;
	}

	public Template[] getTemplates(String contextTypeId) {
		return getTemplateStore().getTemplates(contextTypeId);
	}

	/**
	 * One context type for every position; the processor offers no templates in tags or values.
	 */
	public TemplateContextType getContextType(PositionInfo info) {
		return getContextTypeRegistry().getContextType(CONTEXT_TYPE);
	}

	/**
	 * No image of its own for any node; the label provider picks one by node type.
	 */
	public Image getImage(Object node) {
		return null;
	}
}

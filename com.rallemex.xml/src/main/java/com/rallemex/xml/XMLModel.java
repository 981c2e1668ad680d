package com.rallemex.xml;

import com.rallemex.buffer.CharBuffer;
import com.rallemex.buffer.IBuffer;
import com.rallemex.ui.text.IProblem;
import com.rallemex.ui.text.IProblemRequestor;
import com.rallemex.xml.grammars.GrammarManager;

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
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.swt.graphics.Image;

/**
 * The XML editor's model. Each reconcile parses the current text of the file at its path (the
 * connected file buffer, else the file), reports the parser's problems, publishes the new document
 * and notifies the listeners with an event whose source is the model.
 */
public class XMLModel implements IDOMModel {

	private final GrammarManager fGrammar = new GrammarManager(this);
	private final ListenerList fListeners = new ListenerList();
	private IPath fPath;
	private IProject fProject;
	private volatile XMLDocument fDocument;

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
	 * Returns the last parsed document; parses the text once if nothing was parsed yet.
	 */
	public XMLDocument getXMLDocument() {
		if (fDocument == null) {
			parse();
		}
		return fDocument;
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
		char[] chars = getContents();
		if (chars == null) {
			return null;
		}
		XMLModelParser parser = new XMLModelParser(getSymbolTable());
		parser.parse(new CharBuffer(fPath, chars));
		fDocument = parser.getDocument();
		return parser.getProblems();
	}

	private char[] getContents() {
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
	 * No templates yet.
	 */
	public Template[] getTemplates(String contextTypeId) {
		return null;
	}

	/**
	 * No template context types yet, so no template proposals.
	 */
	public TemplateContextType getContextType(PositionInfo info) {
		return null;
	}

	/**
	 * No image of its own for any node; the label provider picks one by node type.
	 */
	public Image getImage(Object node) {
		return null;
	}
}

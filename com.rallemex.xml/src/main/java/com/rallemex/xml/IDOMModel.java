/*
 * Exposes a model's path, text buffer and parsed XML document.
 */
package com.rallemex.xml;

import com.rallemex.buffer.IBuffer;

import org.eclipse.core.runtime.IPath;

public interface IDOMModel
{
	public abstract IPath getPath();
	public abstract IBuffer getBuffer();
	public abstract XMLDocument getXMLDocument();
}

package com.rallemex.xml.internal;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.SimpleTemplateVariableResolver;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * The XML template context type, with JFace's global template variables and the project that
 * content assist sets on the context. They are added here, not by resolver elements in plugin.xml:
 * the contribution registry takes only resolvers that have no type of their own.
 */
public class XMLContextType extends TemplateContextType {

	public XMLContextType() {
		addResolver(new GlobalTemplateVariables.Cursor());
		addResolver(new GlobalTemplateVariables.Dollar());
		addResolver(new GlobalTemplateVariables.Selection(GlobalTemplateVariables.SELECTION, "Selected text")); //$NON-NLS-1$
		addResolver(new GlobalTemplateVariables.LineSelection());
		addResolver(new GlobalTemplateVariables.WordSelection());
		addResolver(new GlobalTemplateVariables.Date());
		addResolver(new GlobalTemplateVariables.Year());
		addResolver(new GlobalTemplateVariables.Time());
		addResolver(new GlobalTemplateVariables.User());
		// A fixed value, not a placeholder to edit: otherwise the caret starts on it, not at ${cursor}.
		addResolver(new SimpleTemplateVariableResolver("project", "Name of the file's project") { //$NON-NLS-1$ //$NON-NLS-2$
			protected String resolve(TemplateContext context) {
				String project = context.getVariable(getType());
				return project == null ? "" : project; //$NON-NLS-1$
			}
		});
	}
}

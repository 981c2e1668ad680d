/*
 * Wraps one XML Schema element declaration as a CMElement whose attribute and child maps are built
 * on first request and then kept. Attributes come from the attribute uses of a complex type.
 * Children come from a depth-first walk of the complex type's particle tree, which descends into
 * model groups and adds element particles. An abstract element particle is replaced by the
 * non-abstract global elements that name it as their substitution group head, and its name is
 * recorded for the SUBSTITUTIONS property. Simple or missing types give empty maps.
 */
package com.rallemex.xml.grammars.xsd;

import com.rallemex.xml.grammars.CMContent;
import com.rallemex.xml.grammars.CMDocument;
import com.rallemex.xml.grammars.CMElement;
import com.rallemex.xml.grammars.CMNamedNodeMap;
import com.rallemex.xml.grammars.CMNode;
import com.rallemex.xml.grammars.NSNodeMap;

import java.util.HashSet;
import java.util.Set;

import org.apache.xerces.impl.xs.XSParticleDecl;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSTypeDefinition;

public class XSDElement implements CMElement
{
	private XSDDocument				document;
	private XSElementDeclaration	elemDecl;
	private CMNamedNodeMap			attrs;
	private CMNamedNodeMap			children;
	/**
	 * Holds the names of abstract heads met while building children, and stays null until
	 * getElements has run and found one, so getProperty returns null before that.
	 */
	private Set						substitutions;

	public XSDElement(XSDDocument document, XSElementDeclaration elemDecl)
	{
		this.document = document;
		this.elemDecl = elemDecl;
	}

	@Override
	public CMDocument getDocument()
	{
		return document;
	}

	@Override
	public String getNodeName()
	{
		return elemDecl.getName();
	}

	@Override
	public int getNodeType()
	{
		return ELEMENT_DECLARATION;
	}

	@Override
	public String getNamespace()
	{
		return elemDecl.getNamespace();
	}

	@Override
	public Object getProperty(Object key)
	{
		if (CMNode.SUBSTITUTIONS.equals(key))
			return substitutions;
		return null;
	}

	@Override
	public CMNamedNodeMap getAttributes()
	{
		if (attrs == null)
			prepareAttributes();
		return attrs;
	}

	@Override
	public int getMinOccur()
	{
		return 0;
	}

	@Override
	public int getMaxOccur()
	{
		return 0;
	}

	@Override
	public CMContent getContent()
	{
		return null;
	}

	@Override
	public int getContentType()
	{
		XSTypeDefinition type = elemDecl.getTypeDefinition();
		// A missing or simple type gives EMPTY. Complex types with empty content also fall through
		// to EMPTY.
		if (type != null && type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)
		{
			switch (((XSComplexTypeDefinition)type).getContentType())
			{
				case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
					return CDATA;
				case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
					return ELEMENT;
				case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
					return MIXED;
			}
		}
		return EMPTY;
	}

	@Override
	public CMNamedNodeMap getElements()
	{
		if (children == null)
			prepareChildren();
		return children;
	}

	protected void prepareAttributes()
	{
		// Attribute keys use no namespace, unlike the child map, which uses this element's
		// namespace.
		attrs = new NSNodeMap(null);
		XSTypeDefinition type = elemDecl.getTypeDefinition();
		if (type != null && type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)
		{
			XSObjectList list = ((XSComplexTypeDefinition)type).getAttributeUses();
			for (int i = 0; i < list.getLength(); i++)
			{
				XSAttributeUse decl = (XSAttributeUse)list.item(i);
				// Uses without a declaration are skipped, since XSDAttribute reads its name from
				// the declaration.
				if (decl.getAttrDeclaration() != null)
					attrs.put(new XSDAttribute(document, decl));
			}
		}
	}

	protected void prepareChildren()
	{
		children = new NSNodeMap(getNamespace());
		XSTypeDefinition type = elemDecl.getTypeDefinition();
		if (type != null && type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)
		{
			// The cast to the Xerces implementation class is needed so addParticle can read its
			// fType field.
			XSParticleDecl particle = (XSParticleDecl)((XSComplexTypeDefinition)type).getParticle();
			if (particle != null)
				addParticle(particle, children);
		}
	}

	protected void processGroup(XSModelGroup group, CMNamedNodeMap map)
	{
		XSObjectList list = group.getParticles();
		for (int i=0; i<list.getLength(); i++)
			addParticle((XSParticleDecl)list.item(i), map);
	}

	protected void addParticle(XSParticleDecl particle, CMNamedNodeMap map)
	{
		// Particles of other kinds, such as wildcards, fall through both branches and add nothing.
		if (particle.fType == XSParticleDecl.PARTICLE_ELEMENT)
		{
			XSElementDeclaration decl = (XSElementDeclaration)particle.getTerm();
			if (decl.getAbstract())
			{
				// an abstract head is replaced by the members of its substitution group
				if (substitutions == null)
					substitutions = new HashSet(4);
				substitutions.add(decl.getName());
				XSNamedMap globals = document.grammar.getComponents(XSConstants.ELEMENT_DECLARATION);
				for (int i = 0; i < globals.getLength(); i++)
				{
					XSElementDeclaration member = (XSElementDeclaration)globals.item(i);
					if (!member.getAbstract())
					{
						// Only direct members count, because the test compares the head by
						// identity, so an element whose head is itself a member of decl's group is
						// not added.
						if (member.getSubstitutionGroupAffiliation() == decl)
							children.put(new XSDElement(document, member));
					}
				}
			}
			else
				children.put(new XSDElement(document, decl));
		}
		else
		if (particle.fType == XSParticleDecl.PARTICLE_MODELGROUP)
		{
			XSModelGroup group = (XSModelGroup)particle.getTerm();
			// Nested groups, such as a choice inside a sequence, flatten into the one child map.
			processGroup(group, children);
		}
	}
}

/*
 * Finds and caches content-model documents (CMDocument) for XML models, choosing a DTD or XML
 * Schema by namespace, schema location, doctype identifiers or file extension. A static
 * initializer reads the catalog extension point once and fills shared tables: extension mappings,
 * default namespaces, an interned symbol table and a catalog resolver. Each instance serves one
 * XMLModel: a lookup turns an identifier into a URL through the catalog, the workspace or the file
 * system, preparses the grammar with Xerces and wraps it as a DTDDocument or XSDDocument. Parsed
 * grammars from catalog-style locations are shared by all instances, while wrapped documents are
 * cached per instance until reset.
 */
package com.rallemex.xml.grammars;

import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;
import com.rallemex.xml.IDOMModel;
import com.rallemex.xml.XMLDocType;
import com.rallemex.xml.XMLDocument;
import com.rallemex.xml.XMLElement;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.XMLUtils;
import com.rallemex.xml.grammars.dtd.DTDDocument;
import com.rallemex.xml.grammars.xsd.XSDDocument;
import com.rallemex.xml.internal.XMLPlugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.SchemaSymbols;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.ShadowedSymbolTable;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xerces.util.XMLSymbols;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class GrammarManager {

  private static final String DTD = "dtd"; //$NON-NLS-1$
  private static final String XSD = "xsd"; //$NON-NLS-1$

  private static final String T_SYMBOL = "symbol"; //$NON-NLS-1$
  private static final String T_CATALOG = "catalog"; //$NON-NLS-1$
  private static final String T_MAPPER = "mapper"; //$NON-NLS-1$
  private static final String T_NAMESPACE = "namespace"; //$NON-NLS-1$
  private static final String A_FILE = "file"; //$NON-NLS-1$
  private static final String A_CLASS = "class"; //$NON-NLS-1$
  private static final String A_PREFIX = "prefix"; //$NON-NLS-1$
  private static final String A_EXTENSIONS = "extensions"; //$NON-NLS-1$
  private static final String A_URI = "uri"; //$NON-NLS-1$
  private static final String A_PUBLIC_ID = "publicId"; //$NON-NLS-1$
  private static final String A_SYSTEM_ID = "systemId"; //$NON-NLS-1$

  private static final String CATALOG_EXTENSION_POINT = "com.rallemex.xml.catalog"; //$NON-NLS-1$
  
  /**
   * Maps an interned file extension to either an interned namespace String or a two-element
   * {publicId, systemId} array; getCMDocument() tells the two apart by their type.
   */
  private static Map gMapper;
  /**
   * Preparsed Xerces grammars keyed by URL external form and shared by every instance; only
   * grammars loaded with isPath false are stored here.
   */
  private static Map gGrammars;
  /**
   * Maps an interned prefix, or a file extension from a mapper entry, to its default namespace
   * URI.
   */
  private static Map gNamespaces;
  private static SymbolTable gSymbolTable;
  private static XMLCatalogResolver gCatalogResolver;

  private XMLModel fModel;
  /**
   * When true, getCMDocument(XMLNode) falls back to the document's doctype identifiers if the
   * namespace lookup finds nothing.
   */
  private boolean fSearchDocType = true;
  /**
   * Created on the first grammar this instance must parse, then reused for later parses.
   */
  private XMLGrammarPreparser fPreparser;
  /**
   * Wrapped documents keyed like gGrammars, private to this instance and emptied by reset().
   */
  private Map fGrammars = new HashMap(4);
  
  static {
    // Runs once at class load, so the extension registry is read a single time for all instances.
    initialize();
  }
  
  private static void initialize() {
    List catalogUrls = new ArrayList();
    gMapper = new HashMap();
    gGrammars = new HashMap();
    gNamespaces = new HashMap();
    // Seeded with the well-known XML and schema names before any symbol provider adds its own.
    gSymbolTable = new SymbolTable(709);
    initialize(gSymbolTable);
    
    // Each contributed element is handled by its name (catalog, symbol, mapper or namespace);
    // other names are ignored.
    IConfigurationElement[] elements = Platform.getExtensionRegistry()
        .getConfigurationElementsFor(CATALOG_EXTENSION_POINT);
    for (int i = 0; i < elements.length; i++) {
      IConfigurationElement element = elements[i];
      String name = element.getName();
      if (T_CATALOG.equals(name)) {
        String file = element.getAttribute(A_FILE);
        if (file != null) {
          // The catalog path is looked up inside the contributing bundle; a path that is not found
          // is skipped without a log entry.
          URL catalogURL = FileLocator.find(Platform.getBundle(element.getContributor().getName()),
              Path.fromPortableString(file), null);
          if (catalogURL != null) {
            catalogUrls.add(catalogURL.toExternalForm());
          }
        }
      }
      else if (T_SYMBOL.equals(name)) {
        String sClass = element.getAttribute(A_CLASS);
        if (sClass == null) {
          XMLPlugin.logErrorMessage("class is required for symbol.");
        }
        else {
          try {
            // A failing provider is logged and the loop goes on, so one bad contribution does not
            // stop the others.
            ISymbolProvider provider = (ISymbolProvider)element.createExecutableExtension(A_CLASS);
            provider.initialize(gSymbolTable);
          }
          catch (CoreException e) {
            XMLPlugin.log(e.getStatus());
          } catch (RuntimeException e) {
            XMLPlugin.log(e);
          }
        }
      }
      else if (T_MAPPER.equals(name)) {
        String[] exts = StringUtils.split(element.getAttribute(A_EXTENSIONS), ',');
        // The grammar is taken from uri first, else publicId with an optional systemId, else
        // systemId alone; with none of them the mapper is ignored.
        if (exts.length > 0) {
          String defaultNS = null;
          Object val = null;
          String uri = element.getAttribute(A_URI); 
          if (uri == null) {
            String publicId = element.getAttribute(A_PUBLIC_ID); 
            if (publicId == null) {
              String systemId = element.getAttribute(A_SYSTEM_ID); 
              if (systemId != null) {
                val = new String[] {null, systemId};
              }
            }
            else {
              val = new String[] {publicId, element.getAttribute(A_SYSTEM_ID)};
            }
          }
          else {
            // A uri is both the mapped value and the default namespace for every listed extension.
            val = defaultNS = gSymbolTable.addSymbol(uri);
          }
          if (val != null) {
            String ext = null;
            for (int j = 0; j < exts.length; j++) {
              ext = gSymbolTable.addSymbol(exts[j]);
              gMapper.put(ext, val);
              // For the same extension a later mapper replaces the gMapper entry, but the first
              // uri keeps the default namespace.
              if (defaultNS != null && !gNamespaces.containsKey(ext)) {
                gNamespaces.put(ext, defaultNS);
              }
            }
          }
        }
      }
      else if (T_NAMESPACE.equals(name)) {
        // Unlike mappers, namespace entries overwrite an existing key, so a prefix entry read
        // after a mapper for the same string wins.
        String prefix = element.getAttribute(A_PREFIX);
        if (prefix != null && prefix.length() > 0) {
          String uri = element.getAttribute(A_URI);
          prefix = gSymbolTable.addSymbol(prefix);
          if (uri != null) {
            gNamespaces.put(prefix, gSymbolTable.addSymbol(uri));
          }
        }
      }
    }
    // A resolver is always created, so later lookups call it without null checks.
    if (catalogUrls.size() > 0) {
      String[] urls = new String[catalogUrls.size()]; 
      catalogUrls.toArray(urls);
      gCatalogResolver = new XMLCatalogResolver(urls);
    }
    else {
      gCatalogResolver = new XMLCatalogResolver();
    }
  }
  
  /**
   * addSymbol returns the existing string for a name already present, so repeating a name does no
   * harm.
   */
  private static void initialize(SymbolTable symbolTable) {

    // add known symbols
    symbolTable.addSymbol(SchemaSymbols.XSI_SCHEMALOCATION);
    symbolTable.addSymbol(SchemaSymbols.XSI_NONAMESPACESCHEMALOCATION);
    symbolTable.addSymbol(NamespaceContext.XML_URI);
    symbolTable.addSymbol(NamespaceContext.XMLNS_URI);
    symbolTable.addSymbol(SchemaSymbols.URI_SCHEMAFORSCHEMA);
    symbolTable.addSymbol(SchemaSymbols.URI_XSI);
    symbolTable.addSymbol(XMLSymbols.EMPTY_STRING);
    symbolTable.addSymbol(XMLSymbols.PREFIX_XML);
    symbolTable.addSymbol(XMLSymbols.PREFIX_XMLNS);
  }
  
  /**
   * The single table shared by all instances; each preparser works on a shadow of it.
   */
  public static SymbolTable getSymbolTable() {
    return gSymbolTable;
  }

  public GrammarManager(XMLModel model) {
    fModel = model;
  }
  
  protected IDOMModel getModel() {
    return fModel;
  }

  /**
   * Only this instance's wrapped documents are dropped; grammars kept in gGrammars are rewrapped
   * later without parsing again.
   */
  public void reset() {

    if (fGrammars != null && fGrammars.size() > 0) {
      fGrammars.clear();
    }

  }
  
  public String getDefaultNamespace(String prefix) {
    if (prefix == null) {
      return null;
    }
    return (String)gNamespaces.get(prefix);
  }
  
  public Collection getPrefixes() {
    // Returns a live view of the shared map, so it changes with it and is seen by every instance.
    return gNamespaces.keySet();
  }
  
  public Collection getNamespaces() {
    return gNamespaces.values();
  }
  
  /**
   * Last fallback by model file extension: for a path "x/a.foo" and a mapper of "foo" to a uri,
   * the document comes from getCMDocument(uri); an array value goes through the publicId/systemId
   * route.
   */
  protected CMDocument getCMDocument() {
    CMDocument document = null;
    if (fModel != null) {
      IPath path = fModel.getPath();
      if (path != null) {
        String ext = path.getFileExtension();
        if (ext != null) {
          Object val = gMapper.get(ext);
          if (val != null) {
            if (val instanceof String) {
              document = getCMDocument((String)val);
            }
            else if (val instanceof String[]) {
              String[] pair = (String[])val;
              if (pair.length == 2) {
                document = getCMDocument(pair[0], pair[1]);
              }
            }
          }
        }
      }
    }
    return document;
  }
  
  /**
   * Tries the element's namespace or schema location first, then the doctype identifiers, then the
   * file-extension mapping; for example a text node is replaced by its parent element.
   */
  public CMDocument getCMDocument(XMLNode node) {
    
    CMDocument doc = null;
    if (node != null) {
      // Documents, elements and doctypes are used as given; any other node is replaced by its
      // parent.
      switch (node.getNodeType()) {
        case XMLNode.DOCUMENT_NODE:
        case XMLNode.ELEMENT_NODE:
        case XMLNode.DOCUMENT_TYPE_NODE: {
          // do nothing
        } break;
        default: {
          node = node.getParent();
        }
      }
      if (node != null) {
        if (node.getNodeType() == XMLNode.ELEMENT_NODE) {
          doc = getCMDocument(node.getNamespace(), node);
        }
        if (doc == null && fSearchDocType) {
          XMLDocType docType = null;
          if (node.getNodeType() == XMLNode.DOCUMENT_TYPE_NODE) {
            docType = (XMLDocType)node;
          }
          else {
            XMLDocument xmlDoc = node.getDocument();
            if (xmlDoc != null) {
              docType = xmlDoc.getDoctype();
            }
          }
          // A doctype that has neither a public nor a system id gives no lookup.
          if (docType != null && 
              (docType.getPublicId() != null || docType.getSystemId() != null)) {
            doc = getCMDocument(docType.getPublicId(), docType.getSystemId());
          }
        }
      }
    }
    // Also reached for a null node, so the extension mapping still applies.
    if (doc == null) {
      doc = getCMDocument();
    }
    return doc;
  }
  
  /**
   * Returns the container that declares the node, or the document itself when the node is null,
   * not an element, or has no declaration found.
   */
  public CMContainer getNodeDeclaration(String namespace, XMLNode node) {
    CMDocument doc = getCMDocument(namespace, node);
    if (doc == null) {
      // A failed namespace lookup falls back to the full node-based search only for a null
      // namespace; otherwise only the extension mapping is tried.
      doc = namespace == null ? getCMDocument(node) : getCMDocument();
    }
    if (node == null || XMLNode.ELEMENT_NODE != node.getNodeType() || doc == null) {
      return doc;
    }

    // In flat mode all elements sit at the document's top level, so the local name is looked up
    // directly, and only when the node is in the requested namespace.
    boolean flat = Boolean.TRUE.equals(doc.getProperty(CMNode.FLAT_MODE));
    if (flat) {
      CMContainer cmNode = doc;
      if (StringUtils.equals(namespace, node.getNamespace())) {
        cmNode = (CMContainer)doc.getElements().getNamedItem(node.getLocalName());
      }
      return cmNode == null ? doc : cmNode;
    }

    // Local names of the node and its element ancestors in the requested namespace are collected
    // innermost first, then walked from the outermost down; for a:root > b:x > a:child with
    // namespace a, names are [child, root] and the lookup is root, then child inside root.
    List names = new ArrayList();
    while (node != null && node.getNodeType() == XMLNode.ELEMENT_NODE) {
      if (StringUtils.equals(namespace, node.getNamespace())) {
        names.add(node.getLocalName());
      }
      node = node.getParent();
    }
    CMContainer cmNode = null;
    for (int i = names.size() - 1; i >= 0; i--) {
      String name = (String)names.get(i);
      // When a step finds nothing, cmNode is null again and the next name is looked up at the
      // document's top level.
      if (cmNode == null) {
        cmNode = (CMContainer)doc.getElements().getNamedItem(name);
      }
      else {
        cmNode = (CMContainer)cmNode.getElements().getNamedItem(name);
      }
    }
    return cmNode == null ? doc : cmNode;
  }
  
  /**
   * Returns null when no document is found; the element's own name is always used, while ancestors
   * count only if they share its namespace.
   */
  public CMElement getElementDeclaration(XMLElement element) {

    CMDocument doc = getCMDocument(element);
    if (doc != null) {
      boolean flat = Boolean.TRUE.equals(doc.getProperty(CMNode.FLAT_MODE));
      if (flat) {
        return (CMElement)doc.getElements().getNamedItem(element.getLocalName());
      }
      List names = new ArrayList();
      String namespace = element.getNamespace();
      XMLNode parentNode = element.getParent();
      names.add(element.getLocalName());
      while (parentNode != null && parentNode.getNodeType() == XMLNode.ELEMENT_NODE) {
        if (StringUtils.equals(namespace, parentNode.getNamespace())) {
          names.add(parentNode.getLocalName());
        }
        parentNode = parentNode.getParent();
      }
  
      // The walk goes from the outermost name down; after a missed step the next name is looked up
      // at the document's top level, so the result may be null.
      CMElement cmElement = null;
      for (int i = names.size() - 1; i >= 0; i--) {
        String name = (String)names.get(i);
        if (cmElement == null) {
          cmElement = (CMElement)doc.getElements().getNamedItem(name);
        }
        else {
          cmElement = (CMElement)cmElement.getElements().getNamedItem(name);
        }
      }
      return cmElement;
    }
    return null;
  }
  
  /**
   * The namespace is resolved only through the catalog's URI mappings; a failed resolution or an
   * IOException gives null, and a resolved URL is loaded with isPath false so its grammar is
   * shared.
   */
  public CMDocument getCMDocument(String namespace) {
    CMDocument doc = null;
    if (namespace != null) {
      String url = null;
      try {
        url = gCatalogResolver.resolveURI(namespace);
      }
      catch (IOException e) {
        Debug.debug(e);
      }
      if (url != null) {
        doc = getCMDocument(url, false);
      }
    }
    return doc;
  }
      
  protected CMDocument getCMDocument(String namespace, XMLNode node) {
    CMDocument doc = null;
    if (namespace != null) {
      doc = getCMDocument(namespace);
    }
    if (doc == null && node != null) {
      // A schema location from the node is loaded as a path, so its parsed grammar is not added to
      // the shared cache.
      String location = XMLUtils.getSchemaLocation(node, namespace);
      if (location != null) {
        return getCMDocument(location, true);
      }
    }
    return doc;
  }

  /**
   * A public id is resolved with its system id; a system id alone is resolved through the catalog
   * and, when unresolved, used as a path; an unresolved public id gives null without trying the
   * system id as a path.
   */
  protected CMDocument getCMDocument(String publicId, String systemId) {
    CMDocument doc = null;
    String location = null;
    boolean isPath = false;
    try {
      if (publicId != null) {
        location = gCatalogResolver.resolvePublic(publicId, systemId);
      }
      else if (systemId != null) {
        location = gCatalogResolver.resolveSystem(systemId);
        if (location == null) {
          isPath = true;
          location = systemId;
        }
      }
    }
    catch (IOException e) {
      Debug.debug(e);
    }
    if (location != null) {
      doc = getCMDocument(location, isPath);
    }
    return doc;
  }
  
  protected CMDocument getCMDocument(String location, boolean isPath) {
    
    boolean cache = !isPath;
    
    if (isPath) {
      // A location without a colon is a path; a relative one is resolved against the model path,
      // e.g. model "/p/dir/a.xml" and location "s.xsd" give "/p/dir/s.xsd".
      if (location.indexOf(':') == -1) {
        if (location.charAt(0) != '/') {
          IPath modelPath = fModel.getPath();
          if (modelPath != null) {
            try {
              location = new URI(null, null, modelPath.toPortableString(), null)
                  .resolve(new URI(null, null, location, null)).getPath();
            }
            catch (URISyntaxException e) {
              Debug.debug(e);
              return null;
            }
          }
        }
      }
      else {
        isPath = false;
      }
    }
    URL url = null;
    try {
      if (isPath) {
        // Without a project the path is taken from the file system; otherwise it is tried as a
        // workspace path, then as a file-system location inside the workspace.
        if (fModel.getProject() == null) {
          File file = new File(location);
          if (file.exists() && file.isFile()) {
            url = file.toURL();
          }
        }
        else {
          Path path = new Path(location);
          IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
          IFile file = root.getFile(path);
          if (file == null || !file.exists() || file.getType() != IResource.FILE) {
            file = root.getFileForLocation(path);
          }
          if (file != null && file.exists() && IResource.FILE == file.getType()) {
            url = file.getLocationURI().toURL();
          }
        }
      }
      else {
        url = new URL(location);
      }
    }
    catch (MalformedURLException e) {
      Debug.debug(e);
    }
    CMDocument doc = null;
    if (url != null) {
      // The URL's external form is the key for both caches, so the same file reached by different
      // routes shares one entry.
      String key = url.toExternalForm();
      doc = (CMDocument)fGrammars.get(key);
      if (doc == null) {
        Grammar grammar = (Grammar)gGrammars.get(key);
        if (grammar == null) {
          if (fPreparser == null) {
            Resolver resolver = new Resolver();
            // Symbols added while parsing go to the shadow table, leaving the shared table as
            // initialized.
            fPreparser = new XMLGrammarPreparser(new ShadowedSymbolTable(gSymbolTable));
            fPreparser.setEntityResolver(resolver);
            fPreparser.registerPreparser(XMLGrammarDescription.XML_DTD, null);
            fPreparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
            // The same Resolver is also set through the entity-resolver property, so entity
            // lookups of the preparser's parts reach it too.
            fPreparser.setProperty("http://apache.org/xml/properties/internal/entity-resolver", resolver);
          }
          String grammarType = null;
          // The grammar type comes only from the key's ending, e.g. ".../a.dtd" or ".../a.xsd";
          // keys with other endings are not parsed and give no document.
          if (key.endsWith(DTD)) {
            grammarType = XMLGrammarDescription.XML_DTD;
          }
          else if (key.endsWith(XSD)) {
            grammarType = XMLGrammarDescription.XML_SCHEMA;
          }
          if (grammarType != null) {
            try {
              XMLInputSource is = new XMLInputSource(null, key, null);
              grammar = fPreparser.preparseGrammar(grammarType, is);
            } catch (XNIException e) {
              Debug.debug(e);
            } catch (IOException e) {
              Debug.debug(e);
            }
          }
          // Parse errors are only logged; a null grammar is not cached, so the next lookup parses
          // again.
          if (cache && grammar != null) {
            gGrammars.put(key, grammar);
          }
        }
        if (grammar != null) {
          // Only the DTD and schema preparsers are registered, so a grammar that is not a
          // DTDGrammar is handled as a SchemaGrammar.
          if (grammar instanceof DTDGrammar) {
            doc = new DTDDocument((DTDGrammar)grammar);
          }
          else {
            doc = new XSDDocument((SchemaGrammar)grammar);
          }
          fGrammars.put(key, doc);
        }
      }
    }
    return doc;
  }
  
  /**
   * Resolves entities met while preparsing: a literal system id without a colon keeps the parser's
   * expanded form, e.g. an included "types.xsd" relative to the including schema; any other goes
   * through the catalog resolver.
   */
  private static class Resolver implements XMLEntityResolver {

    public XMLInputSource resolveEntity(XMLResourceIdentifier id)
        throws XNIException, IOException {

      String literal = id.getLiteralSystemId();
      if (literal != null && literal.indexOf(':') == -1) {
        return new XMLInputSource(id.getPublicId(), id.getExpandedSystemId(), id.getBaseSystemId());
      }
      return gCatalogResolver.resolveEntity(id);
    }

  }
}

/*
 * Configures an XML source viewer for one editor, covering colouring, content assist, formatting,
 * reconciling, hovers and auto-indent. The constructor builds one configurable scanner per content
 * type, and getPresentationReconciler later pairs each scanner with the content type at the same
 * index, so both orders must stay in step. getContentAssistant builds the assistant and its two
 * completion processors and keeps them in fields, which changeConfiguration updates when
 * content-assist preferences change. Content assist, formatting and reconciling return null when
 * there is no editor, and auto-edit then falls back to the superclass.
 */
package com.rallemex.xml.text;

import com.rallemex.ui.text.CompletionListener;
import com.rallemex.ui.text.ConfigurableScanner;
import com.rallemex.ui.text.HTMLAnnotationHover;
import com.rallemex.ui.text.IColorManager;
import com.rallemex.ui.text.IConfigurable;
import com.rallemex.ui.text.ReconcilingStrategy;
import com.rallemex.ui.text.SingleTokenScanner;
import com.rallemex.ui.text.contentassist.ContentAssistant;
import com.rallemex.ui.text.html.HTMLTextPresenter;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.editors.XMLEditor;
import com.rallemex.xml.internal.XMLPlugin;
import com.rallemex.xml.internal.text.XMLAutoIndentStrategy;
import com.rallemex.xml.internal.text.XMLCommentScanner;
import com.rallemex.xml.internal.text.XMLCompletionProcessor;
import com.rallemex.xml.internal.text.XMLFormattingStrategy;
import com.rallemex.xml.internal.text.XMLTextHover;
import com.rallemex.xml.preferences.XMLPreferenceNames;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class XMLSourceViewerConfiguration extends TextSourceViewerConfiguration implements IConfigurable {

    /**
     * May be null, which turns off content assist, formatting and reconciling and makes auto-edit
     * fall back to the superclass.
     */
    private XMLEditor fEditor;
    private IColorManager fColorManager;
    /**
     * Null means the partitioning comes from the superclass default.
     */
    private String fDocumentPartitioning;
    /**
     * Slots are indexed by the XMLPartitions S_* constants and may be null, so every loop over
     * this array skips null entries.
     */
    protected ConfigurableScanner[] fScanners;
    /**
     * Null until getContentAssistant runs with an editor, and replaced on each such call, so
     * preference updates reach only the most recently built assistant.
     */
    protected ContentAssistant fContentAssistant;
    protected CompletionListener fCompletionListener;

    public XMLSourceViewerConfiguration(
        XMLEditor editor,
        IColorManager colorManager,
        IPreferenceStore store,
        String documentPartitioning
    ) {
        super(store);
        fEditor = editor;
        fColorManager = colorManager;
        fDocumentPartitioning = documentPartitioning;
        // Runs inside the constructor, so an overriding initializeScanners executes before
        // subclass field initializers and must fill fScanners, whose length the other methods read
        // without a null check.
        initializeScanners();
    }

    /* (non-Javadoc)
     * Method declared on SourceViewerConfiguration
     */
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
        return XMLTextTools.CONTENT_TYPES;
    }

    /* (non-Javadoc)
     * Method declared on SourceViewerConfiguration
     */
    public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
        if (fDocumentPartitioning != null) {
            return fDocumentPartitioning;
        }
        return super.getConfiguredDocumentPartitioning(sourceViewer);
    }

    /**
     * @see com.rallemex.ui.text.IConfigurable#affectsTextPresentation(PropertyChangeEvent)
     */
    public boolean affectsTextPresentation(PropertyChangeEvent event) {
        // Returns true as soon as any one scanner reports that the changed preference alters its
        // text presentation.
        for (int i = 0; i < fScanners.length; i++) {
            if (fScanners[i] != null && fScanners[i].affectsTextPresentation(event))
                return true;
        }
        return false;
    }

    /**
     * @see com.rallemex.ui.text.IConfigurable#changeConfiguration(PropertyChangeEvent)
     */
    public void changeConfiguration(PropertyChangeEvent event) {
        // While an assistant exists, the four content-assist properties are handled here and
        // return early, so the scanners never see them; without an assistant, every event goes to
        // the scanners.
        if (fContentAssistant != null) {
            String property = event.getProperty();
            if (XMLPreferenceNames.XML_AUTO_PROPOSE.equals(property)) {
                fContentAssistant.enableAutoActivation(fPreferenceStore.getBoolean(property));
                return;
            }
            else if (XMLPreferenceNames.XML_AUTO_DELAY.equals(property)) {
                fContentAssistant.setAutoActivationDelay(fPreferenceStore.getInt(property));
                return;
            }
            else if (XMLPreferenceNames.XML_PROPOSE_CHAR.equals(property)) {
                // The content processor is registered for both the default and the attribute-value
                // partition, so updating it through the default type covers both.
                changedActivationCharacters(property, IDocument.DEFAULT_CONTENT_TYPE);
                return;
            }
            else if (XMLPreferenceNames.TAG_PROPOSE_CHAR.equals(property)) {
                changedActivationCharacters(property, XMLPartitions.XML_TAG);
                return;
            }
        }

        for (int i = 0; i < fScanners.length; i++) {
            if (fScanners[i] != null)
                fScanners[i].changeConfiguration(event);
        }
    }

    /*
     * @see SourceViewerConfiguration#getAutoEditStrategies(ISourceViewer, String)
     */
    public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
        // One indent strategy serves every content type, so contentType only matters for the
        // superclass fallback.
        if (fEditor != null) {
            return new IAutoEditStrategy[] { new XMLAutoIndentStrategy(fEditor, getConfiguredDocumentPartitioning(sourceViewer)) };
        }

        return super.getAutoEditStrategies(sourceViewer, contentType);
    }

    protected IDialogSettings getDialogSettings() {
        return XMLPlugin.getDefault().getDialogSettings();
    }

    /**
     * Returns the named section of the plugin dialog settings, creating it on first use so the
     * assistant can store and restore its proposal popup size.
     */
    private IDialogSettings getSettings(String sectionName) {
        IDialogSettings settings = getDialogSettings().getSection(sectionName);

        if (settings == null) {
            settings = getDialogSettings().addNewSection(sectionName);
        }

        return settings;
    }

    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
        XMLEditor editor = getEditor();
        if (editor != null) {
            // A new assistant and listener are built on each call and stored in the fields, so
            // changeConfiguration acts on the assistant most recently handed to a viewer.
            ContentAssistant assistant = fContentAssistant = new XMLContentAssistant();
            assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
            assistant.setRestoreCompletionProposalSize(getSettings("completion_proposal_size")); //$NON-NLS-1$
            fCompletionListener = new CompletionListener();
            assistant.addCompletionListener(fCompletionListener);

            XMLModel model = editor.getModel();

            // Content
            XMLCompletionProcessor processor = createCompletionProcessor(model, true);
            fCompletionListener.addProcessor(processor);
            String setting = fPreferenceStore.getString(XMLPreferenceNames.XML_PROPOSE_CHAR);
            if (setting != null && setting.length() > 0) {
                processor.setActivationCharacters(setting.toCharArray());
            }
            assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
            assistant.setContentAssistProcessor(processor, XMLPartitions.XML_ATTR_VALUE);

            // Tags
            processor = createCompletionProcessor(model, false);
            fCompletionListener.addProcessor(processor);
            setting = fPreferenceStore.getString(XMLPreferenceNames.TAG_PROPOSE_CHAR);
            if (setting != null && setting.length() > 0) {
                processor.setActivationCharacters(setting.toCharArray());
            }
            assistant.setContentAssistProcessor(processor, XMLPartitions.XML_TAG);
            
            
            
            assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
            // Proposal details are shown through the HTML-presenting control built by
            // getInformationControlCreator.
            assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
            // Delay and auto-activation are read once here, and later changes arrive through
            // changeConfiguration.
            assistant.setAutoActivationDelay(fPreferenceStore.getInt(XMLPreferenceNames.XML_AUTO_DELAY));
            assistant.enableAutoActivation(fPreferenceStore.getBoolean(XMLPreferenceNames.XML_AUTO_PROPOSE));

            return assistant;
        }
        return null;
    }

    /**
     * A hook for subclasses: the flag is true for the content processor and false for the tag
     * processor, but this version ignores it and builds the same kind of processor for both.
     */
    protected XMLCompletionProcessor createCompletionProcessor(XMLModel model, boolean addTemplates) {
        return new XMLCompletionProcessor(model);
    }

    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getContentFormatter(org.eclipse.jface.text.source.ISourceViewer)
     */
    public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
        XMLEditor editor = getEditor();
        if (editor != null) {
            // Uses a single master strategy keyed on the default content type over the configured
            // partitioning; no slave strategies are registered, so other partitions get no
            // separate pass.
            MultiPassContentFormatter formatter = new MultiPassContentFormatter(getConfiguredDocumentPartitioning(sourceViewer), IDocument.DEFAULT_CONTENT_TYPE);
            formatter.setMasterStrategy(new XMLFormattingStrategy(editor));
            return formatter;
        }
        return null;
    }

    /**
     * @see SourceViewerConfiguration#getHyperlinkDetectors(ISourceViewer)
     */
    public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
        return null;
    }

    /**
     * @see SourceViewerConfiguration#getInformationControlCreator(ISourceViewer)
     */
    public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
        return new IInformationControlCreator() {

            public IInformationControl createInformationControl(Shell parent) {
                // Each control renders its text through an HTMLTextPresenter inside a standard
                // information control.
                return new DefaultInformationControl(parent, SWT.NONE, new HTMLTextPresenter(true));
            }
        };
    }

    /**
     * @see SourceViewerConfiguration#getReconciler(ISourceViewer)
     */
    public IReconciler getReconciler(ISourceViewer sourceViewer) {
        if (fEditor != null) {
            // The editor is the only participant, so it alone is told when the document has been
            // reconciled.
            ReconcilingStrategy strategy = new ReconcilingStrategy();
            strategy.addParticipant(fEditor);
            // Passing false selects non-incremental reconciling, so the whole document is
            // reconciled once edits pause for 500 ms.
            MonoReconciler reconciler = new MonoReconciler(strategy, false);
            reconciler.setDelay(500);
            return reconciler;
        }
        return null;
    }

    /**
     * @see SourceViewerConfiguration#getPresentationReconciler(ISourceViewer)
     */
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        PresentationReconciler reconciler = new PresentationReconciler();
        reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
        // Relies on types[i] naming the partition that fScanners[i] colours, which holds only
        // while the S_* indexes follow the order of CONTENT_TYPES.
        String[] types = getConfiguredContentTypes(sourceViewer);
        for (int i = 0; i < fScanners.length; i++) {
            if (fScanners[i] != null) {
                // The same damager-repairer object acts as both damager and repairer for its
                // partition type.
                DefaultDamagerRepairer dr = new DefaultDamagerRepairer(fScanners[i]);
                reconciler.setDamager(dr, types[i]);
                reconciler.setRepairer(dr, types[i]);
            }
        }
        return reconciler;
    }

    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getAnnotationHover(org.eclipse.jface.text.source.ISourceViewer)
     */
    public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
        return new HTMLAnnotationHover() {

            // Lists only annotations shown in the vertical ruler, while the overview-ruler hover
            // below filters by overview visibility instead.
            protected boolean isIncluded(Annotation annotation) {
                return isShowInVerticalRuler(annotation);
            }
        };
    }

    /* (non-Javadoc)
     * Method declared on SourceViewerConfiguration
     */
    public IAnnotationHover getOverviewRulerAnnotationHover(ISourceViewer sourceViewer) {
        return new HTMLAnnotationHover() {

            protected boolean isIncluded(Annotation annotation) {
                return isShowInOverviewRuler(annotation);
            }
        };
    }

    /*
     * @see SourceViewerConfiguration#getTextHover(ISourceViewer, String)
     */
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
        // Delegates with the default state mask, so both overloads yield the same kind of hover.
        return getTextHover(sourceViewer, contentType, ITextViewerExtension2.DEFAULT_HOVER_STATE_MASK);
    }

    /*
     * @see SourceViewerConfiguration#getTextHover(ISourceViewer, String, int)
     */
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType, int stateMask) {
        // Returns a new XMLTextHover whatever the content type or modifier state.
        return new XMLTextHover();
    }

    /**
     * Handles a property change event describing a change in XML behavior.
     *
     * @param propertyKey the key of the XML preference that changed
     * @param contentType the partitioning type that is affected by the preference
     */
    protected void changedActivationCharacters(String propertyKey, String contentType) {
        // Reads the new preference value and applies it to the processor registered for
        // contentType; an empty value clears the activation characters by passing null.
        // changeConfiguration calls it only once fContentAssistant is set.
        String activationCharacters = fPreferenceStore.getString(propertyKey);
        IContentAssistProcessor processor = fContentAssistant.getContentAssistProcessor(contentType);

        if (processor instanceof XMLCompletionProcessor) {
            if (activationCharacters != null && activationCharacters.length() > 0)
                ((XMLCompletionProcessor) processor).setActivationCharacters(activationCharacters.toCharArray());
            else
                ((XMLCompletionProcessor) processor).setActivationCharacters(null);
        }
    }

    /**
     * Returns the XML editor this configuration is designed for.
     *
     * @return the XML editor this configuration is designed for
     */
    protected XMLEditor getEditor() {
        return fEditor;
    }

    protected IColorManager getColorManager() {
        return fColorManager;
    }

    protected void initializeScanners() {

        IColorManager colorManager = getColorManager();

        // Sized from CONTENT_TYPES. The S_* indexes must follow that array's order, so a new
        // content type needs a scanner at the same index.
        fScanners = new ConfigurableScanner[XMLTextTools.CONTENT_TYPES.length];
        // Every partition except comments gets a SingleTokenScanner keyed by its own preference
        // name, while comments get an XMLCommentScanner.
        fScanners[XMLPartitions.S_XML] = new SingleTokenScanner(colorManager, fPreferenceStore, XMLPreferenceNames.XML_DEFAULT);
        fScanners[XMLPartitions.S_PI] = new SingleTokenScanner(colorManager, fPreferenceStore, XMLPreferenceNames.XML_PROC_INSTR);
        fScanners[XMLPartitions.S_DOCTYPE] = new SingleTokenScanner(colorManager, fPreferenceStore, XMLPreferenceNames.XML_DOCTYPE);
        fScanners[XMLPartitions.S_COMMENT] = new XMLCommentScanner(colorManager, fPreferenceStore, XMLPreferenceNames.XML_COMMENT);
        fScanners[XMLPartitions.S_CDATA] = new SingleTokenScanner(colorManager, fPreferenceStore, XMLPreferenceNames.XML_CDATA);
        fScanners[XMLPartitions.S_TAG] = new SingleTokenScanner(colorManager, fPreferenceStore, XMLPreferenceNames.XML_TAG);
        fScanners[XMLPartitions.S_ATTR_VALUE] = new SingleTokenScanner(colorManager, fPreferenceStore, XMLPreferenceNames.XML_ATTR_VALUE);
    }

}

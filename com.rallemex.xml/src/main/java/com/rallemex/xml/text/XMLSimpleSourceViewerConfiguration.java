/*
 * Provides an XML text viewer's setup: the list of partition types, and one color scanner per
 * type, built once in the constructor from the preference store and color manager. The
 * presentation reconciler damages and repairs each partition type with its scanner. Preference
 * change events are passed on to the scanners so colors follow the settings. Text hovers are
 * switched off.
 */
package com.rallemex.xml.text;

import com.rallemex.ui.text.ConfigurableScanner;
import com.rallemex.ui.text.IColorManager;
import com.rallemex.ui.text.IConfigurable;
import com.rallemex.ui.text.SingleTokenScanner;
import com.rallemex.xml.internal.text.XMLCommentScanner;
import com.rallemex.xml.preferences.XMLPreferenceNames;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class XMLSimpleSourceViewerConfiguration extends TextSourceViewerConfiguration implements IConfigurable {
    
	/**
	 * Partition types in S_* order; a scanner's array index selects its type.
	 */
	private final static String[] TYPES= XMLTextTools.CONTENT_TYPES;
    
    private IColorManager fColorManager;
    private ConfigurableScanner[] fScanners;
    
	public XMLSimpleSourceViewerConfiguration(IPreferenceStore preferenceStore, IColorManager manager) {
		super(preferenceStore);
		// The color manager must be stored before initializeScanners reads it.
		fColorManager = manager;
		initializeScanners();
	}
	
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return TYPES;
	}
			
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		
		PresentationReconciler reconciler= new PresentationReconciler();
		// Damage and repair follow the partitioning this configuration reports for the viewer.
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		
		for(int i = 0; i < fScanners.length; i ++ ) {
		    // Types without a scanner get neither a damager nor a repairer.
		    if(fScanners[i]== null) continue;
			// One damager-repairer instance serves both roles for its type.
			DefaultDamagerRepairer ddr= new DefaultDamagerRepairer(fScanners[i]);
			reconciler.setDamager(ddr, TYPES[i]);
			reconciler.setRepairer(ddr, TYPES[i]);
		}
		return reconciler;
	}
	
	/**
	 * Both hover variants return null, so no text hover is shown for any type.
	 */
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		return null;
	}

	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType, int stateMask) {
	    return null;
	}

    /**
     * True as soon as any scanner reports that the changed preference affects its presentation.
     */
    public boolean affectsTextPresentation(PropertyChangeEvent event) {
        for(int i = 0; i < fScanners.length; i ++)
            if(fScanners[i] != null && fScanners[i].affectsTextPresentation(event))
                return true;
        return false;
    }

    /**
     * Passes each event to every existing scanner.
     */
    public void changeConfiguration(PropertyChangeEvent event) {
        for(int i = 0; i < fScanners.length; i ++)
            if(fScanners[i] != null) 
                fScanners[i].changeConfiguration(event);
    }
    
    /**
     * Runs from the constructor after the color manager is stored. The S_* indices assume TYPES
     * has an entry for each of them, in S_* order.
     */
    private void initializeScanners() {
        IColorManager manager= fColorManager;
	    // Any TYPES entries beyond S_ATTR_VALUE keep a null scanner, which the loops skip.
	    fScanners= new ConfigurableScanner[TYPES.length];
	    fScanners[XMLPartitions.S_XML]= new SingleTokenScanner(manager,
	            fPreferenceStore, XMLPreferenceNames.XML_DEFAULT);
	    fScanners[XMLPartitions.S_PI]= new SingleTokenScanner(manager,
	            fPreferenceStore, XMLPreferenceNames.XML_PROC_INSTR);
        fScanners[XMLPartitions.S_DOCTYPE]= new SingleTokenScanner(manager,
                fPreferenceStore, XMLPreferenceNames.XML_DOCTYPE);
        fScanners[XMLPartitions.S_COMMENT]= new XMLCommentScanner(manager,
                fPreferenceStore, XMLPreferenceNames.XML_COMMENT);
        fScanners[XMLPartitions.S_CDATA]= new SingleTokenScanner(manager,
                fPreferenceStore, XMLPreferenceNames.XML_CDATA);
        fScanners[XMLPartitions.S_TAG]= new SingleTokenScanner(manager,
                fPreferenceStore, XMLPreferenceNames.XML_TAG);
        fScanners[XMLPartitions.S_ATTR_VALUE]= new SingleTokenScanner(manager,
                fPreferenceStore, XMLPreferenceNames.XML_ATTR_VALUE);
	}
}

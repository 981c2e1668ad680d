/*
 * Renames an XML element's tag in place. Applied at an offset inside a start or end tag, it puts
 * the element's name in both tags into one linked group, so typing in either tag edits both. apply
 * finds the element through the XML model, works out where each tag's name begins, and enters
 * linked mode in the viewer. The nested exit policy stops Backspace and Delete from reaching past
 * the edges of a linked name. The other proposal methods return nothing, because all the work
 * happens in the viewer-based apply.
 */
package com.rallemex.xml.internal.text.correction;

import com.rallemex.xml.INodeRegion;
import com.rallemex.xml.PositionInfo;
import com.rallemex.xml.XMLDocument;
import com.rallemex.xml.XMLElement;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.XMLUtils;
import com.rallemex.xml.internal.XMLPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.texteditor.link.EditorLinkedModeUI;

public class TagNameAssistProposal implements ICompletionProposal,
		ICompletionProposalExtension2 {

	/**
	 * Model whose document is searched for the element under the caret; when it is null, apply
	 * does nothing.
	 */
	private XMLModel fModel;

	public final static String ASSIST_ID = "com.rallemex.ui.correction.renameInFile.assist";

	public TagNameAssistProposal(XMLModel model) {
		this.fModel = model;
	}

	/*
	 * 
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2#apply(org
	 * .eclipse.jface.text.ITextViewer, char, int, int)
	 */
	public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
		if (fModel == null)
			return;

		XMLDocument document = fModel.getXMLDocument();
		if (document == null)
			return;

		// One length, the element name's length, is shared by both linked positions.
		int length = 0;
		int[] offsets = null;
		PositionInfo info = new PositionInfo();
		// findNode fills info, and info.nodeType picks the branch below; any other node type
		// leaves offsets null, so apply returns without entering linked mode.
		XMLNode node = XMLUtils.findNode(document, offset, info);
		if (info.nodeType == XMLNode.IN_START_TAG){
			offsets = new int[2];
			XMLElement ele = (XMLElement) node;
			INodeRegion region = ele.getStartTagRegion();
			length = ele.getName().length();
			// The name starts just after '<', so a start tag at offset 10 has its name at 11.
			offsets[0] = region.getStart() + 1;
			region = ele.getEndTagRegion();
			// An end tag's name follows '</', so an end tag at 20 gives 22; an element with no end
			// tag region gets -1.
			offsets[1] = region == null ? -1 : region.getStart() + 2;
		} else if (info.nodeType == XMLNode.IN_END_TAG){
			offsets = new int[2];
			XMLElement ele = (XMLElement) node;
			INodeRegion region = ele.getEndTagRegion();
			length = ele.getName().length();
			// Same as the start-tag case with the roles swapped, so offsets[0] is always the tag
			// the caret is in.
			offsets[0] = region.getStart() + 2;
			region = ele.getStartTagRegion();
			offsets[1] = region == null ? -1 : region.getStart() + 1;
		} 
		if (offsets == null) return;

		try {
			Point point = viewer.getSelectedRange();
			IDocument doc = viewer.getDocument();
			LinkedPositionGroup group = new LinkedPositionGroup();
			for (int index = 0; index < offsets.length; index++) {
				// A -1 entry is skipped, leaving a group of one position in which the name can
				// still be edited.
				if (offsets[index] == -1) continue;
				// The array index becomes the position's sequence number, so the tag under the
				// caret comes first when tabbing.
				group.addPosition(new LinkedPosition(doc, offsets[index], length, index));
			}

			LinkedModeModel model = new LinkedModeModel();
			model.addGroup(group);
			// forceInstall installs the model instead of failing when another linked mode
			// conflicts with it.
			model.forceInstall();
			LinkedModeUI ui = new EditorLinkedModeUI(model, viewer);
			ui.setExitPolicy(new DeleteBlockingExitPolicy(doc));
			// Leaving linked mode puts the caret back at the offset where the assist was invoked.
			ui.setExitPosition(viewer, offset, 0, -1);
			ui.enter();
			// Entering linked mode changes the selection; restoring the range saved earlier leaves
			// the caret where the user had it.
			viewer.setSelectedRange(point.x, point.y);
		} catch (BadLocationException e) {
			// A bad offset is logged, and no linked mode is entered.
			XMLPlugin.log(e);
		}
	}

	/*
	 * 
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#apply(org
	 * .eclipse.jface.text.IDocument)
	 */
	public void apply(IDocument document) {
	}

	/*
	 * 
	 * @see
	 * org.eclipse.jface.text.contentassist.ICompletionProposal#getContextInformation
	 * ()
	 */
	public IContextInformation getContextInformation() {
		return null;
	}

	/*
	 * 
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getImage()
	 */
	public Image getImage() {
		return null;
	}

	/*
	 * 
	 * @see
	 * org.eclipse.jface.text.contentassist.ICompletionProposal#getDisplayString
	 * ()
	 */
	public String getDisplayString() {
		return null;
	}

	/*
	 * 
	 * @see
	 * org.eclipse.jface.text.contentassist.ICompletionProposal#getSelection(
	 * org.eclipse.jface.text.IDocument)
	 */
	public Point getSelection(IDocument document) {
		return null;
	}

	/*
	 * 
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getAdditionalProposalInfo()
	 */
	public String getAdditionalProposalInfo() {
		return null;
	}

	/*
	 * 
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2
	 * #selected
	 * (org.eclipse.jface.text.ITextViewer, boolean)
	 */
	public void selected(ITextViewer viewer, boolean smartToggle) {
	}

	/*
	 * 
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2
	 * #unselected
	 * (org.eclipse.jface.text.ITextViewer)
	 */
	public void unselected(ITextViewer viewer) {
	}

	/*
	 * 
	 * @see org.eclipse.jface.text.contentassist.ICompletionProposalExtension2
	 * #validate
	 * (org.eclipse.jface.text.IDocument, int,
	 * org.eclipse.jface.text.DocumentEvent)
	 */
	public boolean validate(IDocument document, int offset, DocumentEvent event) {
		// Returning false drops the proposal as soon as the document changes while the proposal
		// list is open.
		return false;
	}

	/**
	 * Exit policy that only cancels key events and never ends linked mode by itself.
	 */
	public static class DeleteBlockingExitPolicy implements LinkedModeUI.IExitPolicy {

		private IDocument fDocument;

		public DeleteBlockingExitPolicy(IDocument document) {
			fDocument = document;
		}

		/*
		 * 
		 * @see
		 * org.eclipse.jface.text.link.LinkedModeUI.IExitPolicy#doExit(org.eclipse
		 * .jface.text.link.LinkedModeModel, org.eclipse.swt.events.VerifyEvent,
		 * int, int)
		 */
		public LinkedModeUI.ExitFlags doExit(LinkedModeModel model, VerifyEvent event, int offset, int length) {
			// Acts only on Backspace or Delete with an empty selection; other keys, and deletion
			// of a selected range, pass through.
			if (length == 0 && (event.character == SWT.BS || event.character == SWT.DEL)) {

				// A zero-length probe at the caret finds the linked position that contains it;
				// outside every position nothing is blocked.
				LinkedPosition position = model.findPosition(new LinkedPosition(fDocument, offset, 0,
						LinkedPositionGroup.NO_STOP));
				if (position != null) {
					if (event.character == SWT.BS) {
						// For a name at offset 11 with length 4, Backspace at caret 11 would
						// delete offset 10, before the name, so it is cancelled.
						if (offset - 1 < position.getOffset()) event.doit = false;
					} else { // event.character == SWT.DEL
						// Delete at caret 15 (11 + 4) would remove the character after the name,
						// so it is cancelled.
						if (offset + 1 > position.getOffset() + position.getLength()) event.doit = false;
					}
				}
			}
			// Returning null requests no exit, so linked mode stays active.
			return null;
		}
	}
}

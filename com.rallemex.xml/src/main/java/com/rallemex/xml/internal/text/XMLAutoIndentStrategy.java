/*
 * Adjusts text typed into the XML editor when it is in smart insert mode. A typed newline is
 * re-indented according to the element at the caret. Typing '/' can re-indent a closing-tag line,
 * and typing '>' can append the matching end tag. customizeDocumentCommand chooses the case, and
 * each helper asks the editor's XMLModel through XMLUtils.findNode, which fills the shared
 * fPosition; that object is reset before every lookup. Attribute regions are offsets relative to
 * the start of their start tag, so the code adds the tag start to them. In every case left
 * unhandled, the newline path falls back to the superclass.
 */
package com.rallemex.xml.internal.text;

import com.rallemex.ui.text.AutoEditStrategy;
import com.rallemex.util.Debug;
import com.rallemex.util.StringUtils;
import com.rallemex.xml.INodeRegion;
import com.rallemex.xml.PositionInfo;
import com.rallemex.xml.XMLAttr;
import com.rallemex.xml.XMLElement;
import com.rallemex.xml.XMLModel;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.XMLUtils;
import com.rallemex.xml.editors.XMLEditor;
import com.rallemex.xml.internal.XMLPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;
import org.eclipse.ui.texteditor.ITextEditorExtension3;

public class XMLAutoIndentStrategy extends AutoEditStrategy {
	private XMLEditor fEditor;
	private PositionInfo fPosition = new PositionInfo();
	protected static IPreferenceStore getPreferenceStore() {
		return XMLPlugin.getDefault().getCombinedPreferenceStore();
	}
	public XMLAutoIndentStrategy(XMLEditor editor, String partitioning)
	{
		super(partitioning);
		fEditor = editor;
	}
	
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		
		// Commands that are already cancelled, or that carry no text, are left unchanged.
		if( command.doit == false || command.text == null)
			return; 
		
		if( !isSmartMode())
			super.customizeDocumentCommand(document, command);
		else if( command.length == 0 && isLineDelimiter(document, command.text)) 
			smartIndentAfterNewLine( document, command);
		else {
			String text = command.text;
			// In smart mode, multi-character insertions such as pastes are passed through
			// unchanged, without even the superclass behaviour.
			if( text.length() == 1)
				smartIndentOnKeypress(document, command);
		}
	}
	
	
	protected boolean isSmartMode() {
		if( fEditor == null )
			return false;
		
		return fEditor.getInsertMode() == ITextEditorExtension3.SMART_INSERT;
	}
	private void smartIndentAfterNewLine( IDocument document, DocumentCommand command) 
	{
		if( command.offset < 1 )
			return;

		// Examines the character just before the caret.
		int offset = command.offset -1; 
		XMLModel model = fEditor.getModel();
		if( model != null)
		{
			fPosition.reset();
			XMLUtils.findNode( model, offset, fPosition);
			try 
			{
				// the offset lies inside a start tag
				if( XMLNode.IN_START_TAG == fPosition.nodeType ) 
				{
					XMLElement ele = (XMLElement) fPosition.node;
					INodeRegion region = ele.getStartTagRegion();
					// True when the caret sits right after the '>' that closes the start tag.
					if( offset == region.getEnd()-1 ) 
					{
						if( !ele.isEmptyTag() )
						{
							String indent = getLineIndentation( document, region.getStart());
							StringBuffer buf = new StringBuffer();
							buf.append( command.text);
							buf.append( indent);
							buf.append('\t');
							
							region = ele.getEndTagRegion();
							// For "<a>|</a>" with no line indentation, the text becomes "\n\t\n"
							// and the caret lands after the tab, so the end tag moves to its own
							// line below.
							if( region != null && offset == region.getStart() - 1) 
							{
								command.shiftsCaret = false;
								command.caretOffset = command.offset + buf.length();
								buf.append( command.text);
								buf.append( indent);
							}
							
							command.text = buf.toString();
							return;
						}
					}
					else
					{
						int tagStart = region.getStart();		//-> <
						// The caret is still inside the element name, so no branch applies and the
						// superclass handles the newline.
						if( offset < tagStart + ele.getName().length()) 	//check for <%%|%%>
							;
						else
						{
							int index = 0;
							int attrCount = ele.getAttrCount();
							XMLAttr[] attrs = ele.getAttrs();
							// The caret position is made relative to the tag start so that it
							// compares directly with the attribute regions.
							int pos = offset - tagStart;
							boolean needIndent = true;
							if( attrCount > 0)
							{
								// Finds the first attribute whose name starts after the caret. A
								// caret inside a name, or before the last character of a value, or
								// after an attribute that has no value, cancels the indent. When
								// the loop runs to its end, index equals attrCount.
								for( index = 0; index < attrCount; index++)
								{
									XMLAttr attr = attrs[ index ];
									INodeRegion attrRegion = attr.getNameRegion();
									
									if(pos < attrRegion.getStart())
									{
										break;
									}
									else if( pos < attrRegion.getEnd()) {
										needIndent = false;
										break;
									}
									
									attrRegion = attr.getValueRegion();
									if( attrRegion == null || pos < attrRegion.getEnd()-1)
									{
										needIndent = false;
										break;
									}
								}
							}
											
							if ( needIndent) 
							{
								StringBuffer buf = new StringBuffer();
								buf.append( command.text);
								// The caret is before the first attribute, so the new line is one
								// tab deeper than the tag's line.
								if(index == 0) {
									String indent = getLineIndentation( document, region.getStart());
									buf.append(indent);
									buf.append('\t');
								}
								else {
									XMLAttr prevAttr = attrs[index-1];
									
									int lineOffset = prevAttr.getNameRegion().getStart() + region.getStart();
									IRegion line = document.getLineInformationOfOffset(lineOffset);
									
									//new line
									if( line.getOffset() > region.getStart())
									{
										String indent = getLineIndentation( document, lineOffset);
										buf.append( indent);
									}
									else
									{
										// The previous attribute is on the tag's line. The new
										// line aligns with the first attribute, which sits columns
										// characters after '<'. With columns 5 and tab size 4, that
										// gives one tab and one space.
										String indent = getLineIndentation( document, region.getStart());
										buf.append(indent);
										//add tab
										int columns = attrs[0].getNameRegion().getStart();
										
										int tabsize = getTabSize();
										// A tab size of zero or less falls back to spaces only.
										if( tabsize > 0) {
											int tabs = columns / tabsize; //get tab
											int i = 0;
											for( ; i < tabs; i++)
												buf.append('\t');
											
											int remaining = columns % tabsize;
											for( i = 0; i < remaining; i++)
												buf.append(' ');
										}else
										for( int i = 0; i < columns; i++)
											buf.append(' ');
									}
								}
								
								// The text between the caret and the next attribute, or the
								// closing '>' or "/>", is replaced so that it starts the new line.
								if( index < attrCount ) 
								{
									int start = attrs[ index ].getNameRegion().getStart() + region.getStart() ;
									// The replacement also covers the whitespace between the caret
									// and the next attribute, so that attribute starts the new
									// line with no stray spaces before it.
									command.length = start - command.offset;
								}
								else {
									//check char of offset.
									int start = ele.getStartTagRegion().getEnd()-1;
									if( ele.isEmptyTag() && start > command.offset)
										start--;
									// Otherwise the range is extended only when that character
									// really is '>'.
									if( document.getChar(start)=='>' || ele.isEmptyTag())
										command.length = start - command.offset;
								}		
								
								command.text = buf.toString();
								return;
							}
						}
					}
				}
			
			}catch( BadLocationException e)
			{
				// Errors are only logged to debug, and control falls through to the superclass.
				Debug.debug(e);
			}
		}
		super.customizeDocumentCommand(document, command);
	}
	private void smartIndentOnKeypress(IDocument document, DocumentCommand command) 
	{
		if( command.offset <= 1 )
			return;

		char c = command.text.charAt(0);
		
		// Handles "</" typed on a line that holds only whitespace before the '<'. The line is
		// re-indented to match the start tag of the enclosing element.
		if( c == '/' ) //close tag
		{
			int offset = command.offset - 1;
			try {
				char lastChar = document.getChar(offset);
				if( lastChar == '<' ) 
				{
					int lineStart = document.getLineOffset(document.getLineOfOffset(offset));
					
					int end = findEndOfWhiteSpace(document, lineStart, offset);
					if( end == offset)
					{
						XMLModel model = fEditor.getModel();
						if( model != null)
						{
							fPosition.reset();
							// The lookup is made at the start of the line. A text position whose
							// node is an element means that the line lies inside that element's
							// content.
							XMLUtils.findNode( model, lineStart, fPosition);
							
							if( XMLNode.TEXT_NODE == fPosition.nodeType)
							{
								XMLNode node = fPosition.node;
								if( node != null && node.getNodeType() == XMLNode.ELEMENT_NODE)
								{
									XMLElement ele = (XMLElement) fPosition.node;
									INodeRegion tagRegion = ele.getStartTagRegion();
									
									if( tagRegion != null) 
									{
										String indent = getLineIndentation( document, tagRegion.getStart());
										
										String curIndent = document.get( lineStart, command.offset - 1 - lineStart);
										if( !indent.equals( curIndent)) {
											StringBuffer buf = new StringBuffer(indent);
											
											buf.append(document.get(end, command.offset-end));
											buf.append(command.text);
											
											// The command now replaces everything from the line
											// start through the original range. Example: on "
											// <" inside an element indented two spaces, typing '/'
											// produces "  </".
											command.length = command.offset + command.length - lineStart;
											command.offset = lineStart;
												
											command.text = buf.toString(); 
										}
									}
								}
							}
						}
					}
				}
			}catch (BadLocationException e) {
				Debug.debug(e );
			}
			
		} else if (c == '>') {
			int offset = command.offset -1;
			//place cursor after char(>)
			try 
			{
				//find last character
				while( offset > 0 ) {
					char last = document.getChar(offset);
					if( last == '"' || last == '\'') //attr value
						break;
					else if (XMLUtils.isValidNameChar(last))
						break;
					//if not space -> return.
					if( XMLUtils.isSpace(last))
						offset--;
					else
						return;
				}
				
				XMLModel model = fEditor.getModel();
				if( model != null)
				{
					fPosition.reset();
					XMLUtils.findNode( model, offset, fPosition);
					
					if( XMLNode.IN_START_TAG == fPosition.nodeType)
					{
						XMLElement ele = (XMLElement) fPosition.node;
						// An end tag is added only for a non-empty element that has no end tag
						// yet.
						if(  !ele.isEmptyTag() && ele.getEndTagRegion() == null	) 
						{
	
							if( valid (ele, offset) ) 
							{
								//insert end tag
								StringBuffer buf = new StringBuffer();
								buf.append( command.text);
								buf.append("</"); //$NON-NLS-1$
								buf.append( ele.getName());
								buf.append('>' );
								command.shiftsCaret = false;
								// Example: typing '>' after "<item" gives "<item></item>", with
								// the caret between "<item>" and "</item>".
								command.caretOffset = command.offset + 1; 
								command.text = buf.toString();
							}
						}
					}
				}
			}catch( BadLocationException e) {
				Debug.debug(e);
			}
		}
	}
	
	/**
	 * Accepts the offset only if it lies past the element name and, when there are attributes,
	 * past the last attribute's value. A last attribute without a value is rejected.
	 */
	protected boolean valid( XMLElement ele, int offset)
	{
		int start = ele.getStartTagRegion().getStart();
		if( offset < start + ele.getName().length()) 	//check for <%%|%%>
			return false;
		
		int attrCount = ele.getAttrCount();
		if( attrCount > 0)
		{
			XMLAttr[] attrs = ele.getAttrs();
			XMLAttr attr = attrs[ attrCount - 1];
			
			INodeRegion region = attr.getValueRegion();
			if( region == null )
				return false; 
			
			// The value region is relative to the tag, so start is added. The offset must not lie
			// before the value's last character.
			if ( offset < region.getEnd()+ start - 1 ) 
				return false;
		}
		
		return true;
	}
	
	/**
	 * The plugin's own "tab.size" setting is used only when "tab.default" is false. A missing or
	 * negative value, read as -1, falls back to the editor's tab width.
	 */
	protected int getTabSize() 
	{
		int tabsize = -1;
		IPreferenceStore pref = getPreferenceStore();
		if( !pref.getBoolean("tab.default"))
		{
			String s = pref.getString("tab.size");
			tabsize = StringUtils.toInt( s, -1);
		}
		
		if( tabsize < 0)
			tabsize = pref.getInt(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_TAB_WIDTH);
		
		return tabsize;
	}
}

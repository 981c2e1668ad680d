/*
 * Splits XML text into partitions (tags, attribute values, comments, CDATA sections, processing
 * instructions and doctype declarations) for a partitioner that calls setRange or setPartialRange
 * and then nextToken repeatedly. nextToken0 is a character-driven state machine. fState records
 * which construct is open, and fLast holds the previous character for multi-character terminators.
 * preFix returns the finished token and primes the state, previous character and prefix length for
 * the next one. Doctype declarations are consumed whole in one step by the scan* helpers, which
 * read through the shared buffered scanner.
 */
package com.rallemex.xml.text;

import com.rallemex.ui.text.BufferedDocumentScanner;
import com.rallemex.xml.XMLUtils;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class XMLPartitionScanner implements IPartitionTokenScanner, XMLPartitions {
    	
    /**
     * The token table takes entries 1 to 6 from this array, so TYPES[i] must be the type for state
     * i.
     */
    private final static String[] TYPES= XMLTextTools.CONTENT_TYPES;

    /** Value returned by the scanner at the end of the range. */
    private final static int EOF= -1;

    /** Preset partition tokens. */
    protected final static IToken[] tokens= {
	    new Token(null), new Token(TYPES[1]), new Token(TYPES[2]), 
	    new Token(TYPES[3]), new Token(TYPES[4]), new Token(TYPES[5]),
	    new Token(TYPES[6])
	   };
    /**
     * Maps a partition type back to the state that scanning resumes in; null, the default type and
     * any unknown type all give S_XML.
     */
    public static int getState(String contentType) {
        if (contentType == null)
            return S_XML;
        if (XML_TAG.equals(contentType)) 
            return S_TAG;
        if (XML_ATTR_VALUE.equals(contentType)) 
            return S_ATTR_VALUE;
        if (XML_CDATA.equals(contentType))
            return S_CDATA;
        if (XML_COMMENT.equals(contentType))
            return S_COMMENT;
        if (XML_PI.equals(contentType))
            return S_PI;
        if (XML_DOCTYPE.equals(contentType))
            return S_DOCTYPE;
        return S_XML;
    }
    
    /**
     * Gives the state a construct returns to once it closes: an attribute value returns to its
     * tag, every other construct to plain XML text.
     */
    public static int getParentState(int state) {
        switch(state) {
        case S_PI:
        case S_DOCTYPE:
        case S_COMMENT:
        case S_CDATA:
        case S_TAG:
            return S_XML;
        case S_ATTR_VALUE:
            return S_TAG;
        }
        return S_XML;
    }

    /**
     * Creates a new instance of a partition scanner to partition a document according 
     * to this configuration.
     */
    public XMLPartitionScanner(String partitioning) {
    	if (partitioning == null)
    		this.fPartitioning = IDocumentExtension3.DEFAULT_PARTITIONING;
    	else 
    		this.fPartitioning = partitioning;
    }
    
    /**
     * The cached token offset.
     */
    private int fTokenOffset;
    /**
     * The cached token length.
     */
    private int fTokenLength;
    /**
     * The XML partition state.
     * @see #S_XML
     * @see #S_CDATA
     * @see #S_COMMENT
     * @see #S_PI
     * @see #S_DOCTYPE
     * @see #S_TAG
     * @see #S_ATTR_VALUE
     */
    private int fState;
    /**
     * Previous character handled by nextToken0, or -1 after a reset; it lets a one-character
     * lookback recognize "?>", "]]>", "-->" and "</".
     */
    private int fLast;

    /**
     * Characters already read that belong to the start of the next token: the opening quote of an
     * attribute value, or, when resuming, the text between the partition start and the scan start.
     */
    private int fPrefixLength;

	/**
	 * The preset list of tokens being returned.
	 */
	final protected static IToken getToken(int i) {
		// Token indices are S_* state values, because nextToken0 hands its state to preFix; index
		// 0 is the null-data token for plain text.
		return tokens[i & 0xffff];
	}
    
	/**
	 * The scanner working on the document.
	 */
	final protected BufferedDocumentScanner fScanner= new BufferedDocumentScanner(2048);
	protected char[] fNameBuffer= new char[256];
	
    private String fPartitioning;
    
	/*
	 * @see ITokenScanner#getTokenLength()
	 */
	public int getTokenLength() {
		return fTokenLength;
	}

	/*
	 * @see ITokenScanner#getTokenOffset()
	 */
	public int getTokenOffset() {
		return fTokenOffset;
	}

	/*
	 * @see ITokenScanner#nextToken()
	 */
	public IToken nextToken() {
	    // A zero-length token arises when, for example, the tag state meets '<' as its first
	    // character. Such tokens are skipped, so only EOF can come back empty.
	    IToken tok= nextToken0();
	    while(fTokenLength == 0 && tok != Token.EOF) {
	        tok= nextToken0();
	    }
	    return tok;
	}
	
	/*
	 * @see ITokenScanner#setRange(IDocument, int, int)
	 */
	public void setRange(IDocument document, int offset, int length) {
	    setPartialRange(document, offset, length, null, -1);
	}

	/*
	 * @see IPartitionTokenScanner#setPartialRange(IDocument, int, int, String, int)
	 */
	public void setPartialRange(IDocument document, int offset, int length, String contentType, int partitionOffset) {
		fLast= -1;
	    fTokenLength= 0;
	    // The first token is reported from the partition start, so the already scanned characters
	    // between it and offset count toward its length.
	    fTokenOffset= partitionOffset;
	    fPrefixLength= offset - partitionOffset;
	    fAttrQuote= 0;
	    
	    fScanner.setRange(document, offset, length);
	    // Only when restarting exactly at the start of a default region past the document start is
	    // the document asked for the partition at offset, whose reported type then sets the state;
	    // otherwise the passed type does.
	    if(offset <= 0 || offset != partitionOffset 
	            || contentType != IDocument.DEFAULT_CONTENT_TYPE) {
	        fState= getState(contentType);
	    } else {
            ITypedRegion region= null; 
	        try {
                region = getPartition(document, offset);
            } catch (BadLocationException e) {
            }
            if(region == null)
                fState= getState(contentType);
            else
                fState= getState(region.getType());
	    }
	    // An attribute value resumed after its opening quote takes the quote kind from there; one
	    // resumed on the quote reads it again in its tag.
	    if(S_ATTR_VALUE == fState) {
	        if(fPrefixLength > 0)
	            fAttrQuote= fScanner.getChar(partitionOffset);
	        else
	            fState= S_TAG;
	    }
	    // A doctype cannot be resumed in the middle. Rescanning starts at the partition start, in
	    // the parent state, so "<!DOCTYPE" is read again, up to the same end.
	    if(S_DOCTYPE == fState) {
	        // cannot support document fragment parsing, restart at the partition offset.
	        fPrefixLength= 0;
	        if(partitionOffset < 0) partitionOffset= 0;
	        fScanner.setRange(document, partitionOffset, length + offset - partitionOffset);
	        fState= getParentState();
	    }
	}

    /**
     * Returns the partition recorded at offset under this scanner's partitioning, or null when the
     * document lacks that partitioning. Documents without partitioning extensions use their single
     * partitioning.
     */
    protected ITypedRegion getPartition(IDocument document, int offset) throws BadLocationException {
        if(document instanceof IDocumentExtension3) {
            try {
                return ((IDocumentExtension3)document).getPartition(fPartitioning, offset, false);
            } catch (BadPartitioningException e) {
                return null;
            }
        }
        return document.getPartition(offset);
    }
    
	final protected int getParentState() {
	    return getParentState(fState);
	}
    
	/**
	 * @param tokenIndex (with prefix)
	 * @param state
	 * @param last
	 * @param prefixLength 
	 * @return token
	 */
	final protected IToken preFix(int tokenIndex, int state, int last, int prefixLength) {
        // The finished token keeps its length in fTokenLength. The next nextToken0 call starts
        // right after it, in the given state, with prefixLength characters already counted and
        // last as the previous character.
        fPrefixLength= prefixLength;
	    fLast= last;
	    fState= state;
	    return getToken(tokenIndex);
	}
    
	/*
	 * @see ITokenScanner#nextToken()
	 */
	protected IToken nextToken0() {
	    fTokenOffset= fTokenOffset + fTokenLength;
	    // Starting at the prefix counts a carried-over opening quote or resumed text as part of
	    // this token.
	    fTokenLength=fPrefixLength;
	    
	    final BufferedDocumentScanner scanner = this.fScanner;
	    for (int c = scanner.read(); true; c = scanner.read()) {
			if (c != EOF)
			    fTokenLength ++;
			
			switch (c) {
		    case '<':
		        switch (fState) {
		        case S_XML:
		            // Plain text before the '<' is left out of any token: the offset jumps to the
		            // '<' and the length restarts at 1, so for "ab<c" the offset moves from 0 to
		            // 2.
		            fTokenOffset += fTokenLength - 1;
		            fTokenLength = 1;
		            if(scanner.skipChar('!')) {
		                fTokenLength++;
		                if(scanner.skipChar('-')) {
		                    fTokenLength ++;
		                    if(scanner.skipChar('-')) {
		                        fTokenLength ++;
			                    fState = S_COMMENT;
		                    }
		                } else if(scanner.skipString("[CDATA[")) {
		                    fState= S_CDATA;
		                    fTokenLength = 9;
		                } else if(scanner.skipString("DOCTYPE")) {
			                // Nine characters for "<!DOCTYPE". scanDoctypeDecl adds everything up
			                // to the closing '>', and the whole declaration returns as one token,
			                // with plain text next.
			                fTokenLength = 9;
		                    scanDoctypeDecl();
		                    return preFix(S_DOCTYPE, S_XML, c, 0);
		                }
		            } else if(scanner.skipChar('?')) {
		                fTokenLength = 2;
		                fState = S_PI;
		            } else if(XMLUtils.isValidNameStartChar(scanner.peekChar())) {
                        // A '<' before a name start opens a tag that includes the '<'; '<'
                        // followed by anything else, such as a space or a lone "<!-", stays plain
                        // text.
                        fState = S_TAG;
		            }
		            break;
		        case S_PI:
		        case S_CDATA:
		        case S_COMMENT:
		            // '<' is part of the content
		            break;
		        default:
		            if(getParentState() == S_CDATA)
		                break;
                    // unread '<'
		            fTokenLength --;
                    scanner.unread();
		            return preFix(fState, S_XML, fLast, 0);
		        }
		        break;
		    case EOF:
		    	// Pending characters come back as a final token; the following call then finds
		    	// nothing, clears the prefix and reports EOF.
		    	if (fTokenLength > 0)
					return preFix(fState, getParentState(), c, 0);
		    	fPrefixLength= 0;
		    	return Token.EOF;
		    case '/':
		        switch(fState) {
		        case S_XML:
		            // The '<' alone left the state in S_XML, so an end tag is recognized here and
		            // the token is moved back to start at the '<': for "ab</x>" the offset moves
		            // to the '<' and the length becomes 2.
		            if(fLast == '<' && XMLUtils.isValidNameStartChar(scanner.peekChar())) {
		                fTokenOffset += fTokenLength - 2;
		                fTokenLength = 2;
		                fState = S_TAG;
		            }
		            break;
		        }
		        break;
		    case '>':
		        switch (fState) {
		        case S_PI:
		        	if (fLast == '?')
		        		return preFix(fState, getParentState(), c, 0);
		        	break;
		        case S_TAG:
                    return preFix(fState, S_XML, c, 0);
		        case S_CDATA: {
		                // begin is the offset of the character before '>'. fLast must be ']' and
		                // the character one before it ']' too, matching "]]>".
		                int begin = fTokenOffset + fTokenLength - 2;
		                if(fLast == ']' && scanner.getChar(begin - 1) == ']')
		                    return preFix(fState, getParentState(), c, 0);
		            }
		            break;
		        case S_COMMENT:{
		                int begin = fTokenOffset + fTokenLength - 2;
		                // This is the same test for "-->". Characters read by skipChar don't
		                // update fLast, so "<!-->" does not close the comment, while "<!--->"
		                // does.
		                if(fLast == '-' && scanner.getChar(begin - 1) == '-')
		                    return preFix(fState, getParentState(), c, 0);
		            }
		            break;
		        default:
		        }
		        break;
		    case '"':
		    case '\'':
		        switch(fState) {
		        case S_TAG:
		            // The tag token stops before the quote, which becomes the attribute value's
		            // first character through the prefix of 1: for <a b="c">, the tag token is "<a
		            // b=" with length 5.
		            fAttrQuote= c;
		            fTokenLength--;
		            return preFix(fState, S_ATTR_VALUE, c, 1);
		        case S_ATTR_VALUE:
		            // Only the quote that opened the value closes it, so "it's" stays one value;
		            // the closing quote belongs to the value token.
		            if(c == fAttrQuote) {
		                return preFix(fState, S_TAG, c, 0);
		            }
		        default:
		        }
		        break;
		    default:
		    }
		    
			fLast = c;
		}
	}
    
    /**
     * Consumes a whitespace run and reports whether there was any; the first non-space character
     * is pushed back, EOF is not.
     */
    protected boolean skipSpaces() {
        int ch= fScanner.read();
        if(XMLUtils.isSpace(ch)) {
            ch= fScanner.read();
            while(ch != EOF && XMLUtils.isSpace(ch))
                ch = fScanner.read();
            if(ch != EOF)
                fScanner.unread();
            return true;
        } else if(ch != EOF) {
            fScanner.unread();
            return false;
        }
        return false;
    }

    /**
     * Reads an XML name, or returns null without consuming anything when the next character cannot
     * start one. A 257th character doubles the buffer from 256 to 512.
     */
    protected String scanName() {
        int count= 0;
        int chr= fScanner.peekChar();
        if(XMLUtils.isValidNameStartChar(chr)) {
            fScanner.scanChar();
            fNameBuffer[count++]= (char)chr;
            chr= fScanner.peekChar();
            while(XMLUtils.isValidNameChar(chr)) {
                fScanner.scanChar();
                if(count == fNameBuffer.length) {
                    char[] buffer= new char[count << 1];
                    System.arraycopy(fNameBuffer, 0, buffer, 0, count);
                    fNameBuffer= buffer;
                }
                fNameBuffer[count++]= (char)chr;
                chr= fScanner.peekChar();
            }
        }
        if(count > 0) {
            return new String(fNameBuffer, 0, count);
        }
        return null;
    }

    /**
     * Skips to a '>' outside quotes, consuming it. quoted holds the opening quote, so the other
     * quote kind is plain content. A '<' is pushed back and ends the scan: always outside an
     * internal subset, and only when unquoted inside one.
     */
    protected void scanDecl(boolean internal) {
        //
        // rec. 2.8        
        //
        // AttlistDecl 2.10, 3.3
        // EntityDecl 4.2, 4.3
        // NotationDecl 4.7
        // DTDEndTag 2.8
        //
        // skip until > ' "
        //
        
        int quoted= -1;
        while(true) {
            int ch = fScanner.read();
            switch(ch) {
            case '"':
            case '\'':
                if(quoted == ch) {
                    quoted= -1;
                } else if(quoted == -1) {
                    quoted= ch;
                }
                break;
            case '<':
                if(internal) {
                    if(quoted == -1) {
                        fScanner.unread();
                        return;
                    }
                    break;
                }
                fScanner.unread();
                return;
            case '>':
                if(quoted != -1)
                    break;
                return;
            case EOF:
                return;
            default:
            }
        }
    }
    
    /**
     * Consumes up to and including "-->", with c0 and c1 holding the last two characters, or up to
     * EOF.
     */
    protected void scanComment() {
        // [their errata]:The grammar rule 15 [Comment ::= '<!--' ((Char - '-') | ('-' (Char - '-')))* '-->'] does not prevent sequences of three or more dashes; strictly speaking, "<!--- -->" is not allowed. However, given the preceding definition of a Char, "-- -->" is allowed.
        int c0= -1;
        int c1= -1;
        while(true) {
            int ch= fScanner.read();
            if(ch == '>' && c0 == '-' && c1 == '-' )
                return;
            c1= c0;
            c0= ch;
            if(ch != EOF)
                continue;
            return;
        }
    }
    
    protected void scanPI() {
        int c0= -1;
        while(true) {
            int ch= fScanner.read();
            if(ch == '>' && c0 == '?' )
                return;
            c0= ch;
            if(ch != EOF)
                continue;
            return;
        }
    }
    
    /**
     * Consumes a quoted literal with both quotes and returns its content, or null when no quote
     * starts it or it is empty. An unterminated literal stops at '<', which is pushed back so
     * later markup is still scanned.
     */
    protected String scanLiteral() {
        // scan a literal
        // [11]	SystemLiteral	   ::=   	('"' [^"]* '"') | ("'" [^']* "'")
        // [12]	PubidLiteral	   ::=   	'"' PubidChar* '"' | "'" (PubidChar - "'")* "'"
        int chr= fScanner.peekChar();
        if(chr == '\'' || chr == '"') {
            fScanner.scanChar();
        } else {
            return null;
        }
        StringBuffer str= new StringBuffer();
        int ch;
        while((ch= fScanner.scanChar()) != chr) {
            if(ch == '<') {
                fScanner.unread();
                break;
            }
            if(ch == EOF)
                break;
            str.append((char)ch);
        }
        if(str.length() > 0)
            return str.toString();
        return null;
    }
    

    /**
     * decl is the doctype name, so a declaration whose keyword was already read as its name still
     * has its literals consumed; their values are not used.
     */
    protected void scanExternalID(String decl) {
        // [75]    ExternalID     ::=     'SYSTEM'  S  SystemLiteral | 'PUBLIC'  S  PubidLiteral  S  SystemLiteral
        if("PUBLIC".equals(decl) || fScanner.skipString("PUBLIC")) {
            skipSpaces(); // space is required.
            scanLiteral();
            skipSpaces();
            scanLiteral();
        } else if("SYSTEM".equals(decl) || fScanner.skipString("SYSTEM")) {
            skipSpaces();
            scanLiteral();
        }
    }
    
    /**
     * Comments, declarations and processing instructions nested in the subset are skipped through
     * their helpers, so their '>' or ']' cannot end it. A ']' ends the subset at the next '>',
     * which is consumed, or before a '<', which is pushed back.
     */
    protected void scanDTDInternalSubset() {
        // scan for internal DTD subset.
        while(true) {
            int ch= fScanner.read();
            switch(ch) {
            case EOF:
                return;
            case '<':
                if(fScanner.skipChar('!')) {
                    if(fScanner.skipString("--"))
                        scanComment();
                    else // [28a] DeclSep ::= <PEReference> | <S>
                        scanDecl(true);
                } else if(fScanner.skipChar('?')) {
                    scanPI();
                }
                break;
            case ']':
                while(true) {
                    ch= fScanner.read();
                    if(ch == EOF)
                        break;
                    else if(ch == '>')
                        return;
                    else if(ch == '<') {
                        fScanner.unread();
                        return;
                    }
                }
            default:
            }
        }
    }
    
    protected boolean isScriptTag(int tagStart) {
        return false;
    }
        
    protected void scanDoctypeDecl() {
        int len= fTokenLength;
        int off = fScanner.getOffset();
        // [28] doctypedecl ::= '<!DOCTYPE' S Name (S ExternalID)? S? ('[' (markupdecl | PEReference | S)* ']' S?)? '>' 
        skipSpaces(); // space is required.
        String name= scanName();

        if(skipSpaces()) {
            scanExternalID(name);
            skipSpaces();
        }

        if(fScanner.skipChar('[')) {
            scanDTDInternalSubset();
        } else {
            scanDecl(false);
        }
        // Everything consumed after "<!DOCTYPE" is added via the scanner offset: for "<!DOCTYPE
        // html>" six characters follow, giving length 15.
        fTokenLength= len + (fScanner.getOffset() - off);
    }

	/**
	 * Quote character that opened the current attribute value, 0 when none.
	 */
	private int fAttrQuote;
}

/*
 * Reads a word into a reused buffer and lets the first matcher with a defined token decide.
 * CharacterBuffer's value equality and content hash let a matcher's map, keyed by buffers built
 * from strings, find the buffer without a String being built. When no matcher answers and the
 * default token is undefined, every char read is unread.
 */
package com.rallemex.ui.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Reads a whole word and asks its word matchers, in order, for a token. An unmatched word gets the
 * default token (consumed), or is unread when the default token is undefined.
 */
public class CombinedWordRule implements IRule {

	/** Maps words to tokens, case-sensitively. */
	public static class WordMatcher {
		private final Map<CharacterBuffer, IToken> fWords = new HashMap<CharacterBuffer, IToken>();

		public void addWord(String word, IToken token) {
			fWords.put(new CharacterBuffer(word), token);
		}

		public void clearWords() {
			fWords.clear();
		}

		/** The token of the word, or Token.UNDEFINED. */
		public IToken evaluate(ICharacterScanner scanner, CharacterBuffer word) {
			IToken token = fWords.get(word);
			return token == null ? Token.UNDEFINED : token;
		}
	}

	/** A growable char sequence that equals any other with the same content. */
	public static final class CharacterBuffer {
		private char[] fContent;
		private int fLength;

		public CharacterBuffer(int capacity) {
			fContent = new char[capacity];
		}

		public CharacterBuffer(String s) {
			fContent = s.toCharArray();
			fLength = fContent.length;
		}

		public void append(char c) {
			if (fLength == fContent.length) {
				// The capacity grows to twice plus one so that an empty buffer can still grow: 0
				// becomes 1, then 3, then 7.
				char[] content = new char[fLength * 2 + 1];
				System.arraycopy(fContent, 0, content, 0, fLength);
				fContent = content;
			}
			fContent[fLength++] = c;
		}

		public int length() {
			return fLength;
		}

		public char charAt(int i) {
			return fContent[i];
		}

		public void clear() {
			fLength = 0;
		}

		public boolean equals(Object o) {
			if (!(o instanceof CharacterBuffer))
				return false;
			CharacterBuffer b = (CharacterBuffer) o;
			if (b.fLength != fLength)
				return false;
			for (int i = 0; i < fLength; i++) {
				if (b.fContent[i] != fContent[i])
					return false;
			}
			return true;
		}

		/**
		 * Only the first fLength chars are hashed, the same way String hashes its chars, so equal
		 * content gives equal hashes whatever the capacity.
		 */
		public int hashCode() {
			int hash = 0;
			for (int i = 0; i < fLength; i++)
				hash = 31 * hash + fContent[i];
			return hash;
		}
	}

	private final IWordDetector fDetector;
	private final IToken fDefaultToken;
	private final List<WordMatcher> fMatchers = new ArrayList<WordMatcher>();
	/**
	 * The buffer is reused by every evaluate call, so a matcher that keeps a reference sees its
	 * content change on the next call.
	 */
	private final CharacterBuffer fBuffer = new CharacterBuffer(16);

	public CombinedWordRule(IWordDetector detector, IToken defaultToken) {
		fDetector = detector;
		fDefaultToken = defaultToken;
	}

	public void addWordMatcher(WordMatcher matcher) {
		fMatchers.add(matcher);
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int c = scanner.read();
		// On EOF or a char that cannot start a word, the single char read is unread, so the
		// scanner is left where it started.
		if (c == ICharacterScanner.EOF || !fDetector.isWordStart((char) c)) {
			scanner.unread();
			return Token.UNDEFINED;
		}
		fBuffer.clear();
		do {
			fBuffer.append((char) c);
			c = scanner.read();
		} while (c != ICharacterScanner.EOF && fDetector.isWordPart((char) c));
		// The loop always reads one char past the word, either a non-part char or EOF, so that
		// char is unread and the buffer holds exactly the word.
		scanner.unread();
		for (WordMatcher matcher : fMatchers) {
			IToken token = matcher.evaluate(scanner, fBuffer);
			if (!token.isUndefined())
				return token;
		}
		if (!fDefaultToken.isUndefined())
			return fDefaultToken;
		// An undefined result must leave the scanner unchanged, so there is one unread for each
		// buffered char.
		for (int i = fBuffer.length(); i > 0; i--)
			scanner.unread();
		return Token.UNDEFINED;
	}
}

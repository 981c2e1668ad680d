/*
 * Tests CombinedWordRule, which gives a task token only to whole words. Also tests
 * BufferedDocumentScanner, which reads a document range through a fixed-size window. The scanner
 * gives -1 at the range end without moving, skips all or nothing even when a match crosses a
 * window refill, and reads characters outside the window from the document.
 */
package com.rallemex.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rallemex.ui.text.BufferedDocumentScanner;
import com.rallemex.ui.text.CombinedWordRule;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.junit.Test;

/**
 * Whole-word task-tag matching and the partition scanner's document reader at the end of its
 * range and across window refills.
 */
public class ScannerRulesTest {

	@Test
	public void wordRuleMatchesWholeWordsOnly() {
		IToken comment = new Token("comment"); //$NON-NLS-1$
		IToken task = new Token("task"); //$NON-NLS-1$
		CombinedWordRule rule = new CombinedWordRule(new IWordDetector() {
			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}

			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			}
		}, comment);
		CombinedWordRule.WordMatcher matcher = new CombinedWordRule.WordMatcher();
		matcher.addWord("TODO", task); //$NON-NLS-1$
		rule.addWordMatcher(matcher);
		RuleBasedScanner scanner = new RuleBasedScanner();
		scanner.setRules(rule);
		// Characters no rule matches, such as the space, come back as comment.
		scanner.setDefaultReturnToken(comment);
		scanner.setRange(new Document("XTODO TODO"), 0, 10); //$NON-NLS-1$

		assertSame(comment, scanner.nextToken());
		assertEquals(5, scanner.getTokenLength());
		scanner.nextToken(); // the space
		assertSame(task, scanner.nextToken());
		assertEquals(6, scanner.getTokenOffset());
		assertEquals(4, scanner.getTokenLength());
	}

	@Test
	public void documentScannerStopsAtItsRangeEnd() {
		BufferedDocumentScanner scanner = new BufferedDocumentScanner(2048);
		// Range offset 1, length 3 covers "a>x". After three reads the offset is 4, the range end,
		// and it stays there.
		scanner.setRange(new Document("<a>xyz"), 1, 3); //$NON-NLS-1$
		assertEquals('a', scanner.read());
		assertEquals('>', scanner.read());
		assertEquals('x', scanner.read());
		assertEquals(-1, scanner.read());
		assertEquals(-1, scanner.read());
		assertEquals(-1, scanner.peekChar());
		// Fails even though 'y' follows at offset 4 in the document, because that lies past the
		// range.
		assertFalse(scanner.skipChar('y'));
		assertEquals(4, scanner.getOffset());
	}

	@Test
	public void documentScannerSkipsAllOrNothingAcrossRefills() {
		IDocument document = new Document("<!DOCTYPE x>"); //$NON-NLS-1$
		// A two-character window, so "DOCTYPE" spans several refills.
		BufferedDocumentScanner scanner = new BufferedDocumentScanner(2);
		scanner.setRange(document, 0, document.getLength());
		assertTrue(scanner.skipChar('<'));
		assertTrue(scanner.skipChar('!'));
		// The mismatch comes only at the last character, after "DOCTYP" matched across refills.
		// The offset still returns to 2.
		assertFalse(scanner.skipString("DOCTYPX")); //$NON-NLS-1$
		assertEquals(2, scanner.getOffset());
		assertTrue(scanner.skipString("DOCTYPE")); //$NON-NLS-1$
		// 2 + 7 characters = 9.
		assertEquals(9, scanner.getOffset());
		assertEquals(' ', scanner.read());
		// outside the window the char comes from the document
		assertEquals('<', scanner.getChar(0));
		// 100 is past the document length, so -1.
		assertEquals(-1, scanner.getChar(100));
	}
}

/*
 * Colours the text of XML comments. Task tags taken from the comma-separated "rallemex.taskTags"
 * preference get the xml_task_tag token, and all other text gets the default token. createRules
 * builds a CombinedWordRule around a single TaskTagMatcher and keeps a reference to that matcher.
 * changeConfiguration later updates the same matcher in place when the tag list or the
 * case-sensitivity preference changes. affectsTextPresentation reports both keys, so the
 * presentation is refreshed after such a change.
 */
package com.rallemex.xml.internal.text;

import com.rallemex.ui.text.CombinedWordRule;
import com.rallemex.ui.text.ConfigurableScanner;
import com.rallemex.ui.text.IColorManager;
import com.rallemex.util.Assert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.util.PropertyChangeEvent;

public class XMLCommentScanner extends ConfigurableScanner {
	private static final String ENABLED = "enabled";
	private static final String TASK_TAG = "xml_task_tag";
	private static final String COMPILER_TASK_TAGS="rallemex.taskTags";
	private static final String COMPILER_TASK_CASE_SENSITIVE = "rallemex.taskCaseSensitive";
	private String[] fTokenProperties;
	private String fDefaultTokenProperty;
	private TaskTagMatcher fTaskTagMatcher;
	public XMLCommentScanner(IColorManager colorManager, IPreferenceStore store, String defaultTokenProperty)
	{
		super(colorManager, store);
		fDefaultTokenProperty = defaultTokenProperty;
		// Index 0 holds the default property and index 1 the task-tag property.
		fTokenProperties = new String[] {fDefaultTokenProperty, TASK_TAG};
		initialize();
	}	
	
	public boolean affectsTextPresentation(PropertyChangeEvent event) {
		return event.getProperty().equals(COMPILER_TASK_TAGS) || event.getProperty().equals(COMPILER_TASK_CASE_SENSITIVE) || super.affectsTextPresentation(event);
	}
	
	public void changeConfiguration(PropertyChangeEvent event) {
		
		String property= event.getProperty();
		if (COMPILER_TASK_TAGS.equals(property)) {
			// Update of the task tag matcher
			if (fTaskTagMatcher != null) {
				Object value= event.getNewValue();
				if (value instanceof String) {
					// Set new
					synchronized (fTaskTagMatcher) {
						fTaskTagMatcher.clearWords();
						fTaskTagMatcher.addTaskTags((String)value);
					}
				}
			}
		}
		else if (COMPILER_TASK_CASE_SENSITIVE.equals(property)) {
			// Update of the case sensitivity of task tags
			if (fTaskTagMatcher != null) {
				Object value= event.getNewValue();
				if (value instanceof String) {
					// Only the value "enabled" makes matching case-sensitive; any other string
					// makes it case-insensitive.
					fTaskTagMatcher.setCaseSensitive(ENABLED.equals(value));
				}
			}
		}
		else
			super.changeConfiguration(event);
	}		
	
	protected List createRules() {
		List rules = new ArrayList();
		// Add rule for task tags
		IToken token = getToken( fDefaultTokenProperty );
		List matchers = createMatchers();
		// With no matchers no rule is added, and all comment text gets the default token.
		if (matchers.size() > 0) {
			CombinedWordRule taskTagRule = new CombinedWordRule(new AtJavaIdentifierDetector(), token);
			int count= matchers.size();
			for (int i= 0; i < count; i++)
				taskTagRule.addWordMatcher((CombinedWordRule.WordMatcher)matchers.get(i));
			rules.add(taskTagRule);
		}
		// Text that no rule matches is returned with the default comment token.
		setDefaultReturnToken(token);
		return rules;
	}
	
	protected String[] getTokenProperties() {
		return fTokenProperties;
	}
	
	protected List createMatchers() {
		List matchers = new ArrayList();
		// Add word matcher for task tags
		String taskTags=getPreferenceStore().getString(COMPILER_TASK_TAGS);
		boolean caseSensitive= ENABLED.equals(getPreferenceStore().getString(COMPILER_TASK_CASE_SENSITIVE));
		if (taskTags != null) {
			fTaskTagMatcher= new TaskTagMatcher(getToken(TASK_TAG));
			fTaskTagMatcher.addTaskTags(taskTags);
			fTaskTagMatcher.setCaseSensitive(caseSensitive);
			matchers.add(fTaskTagMatcher);
		}
		return matchers;
	}
	
	private static class TaskTagMatcher extends CombinedWordRule.WordMatcher {
		private IToken fToken;
		/**
		 * Maps each upper-cased tag to its token and is consulted only when matching is
		 * case-insensitive.
		 */
		private Map fUppercaseWords;
		private boolean fCaseSensitive;
		private CombinedWordRule.CharacterBuffer fBuffer;
		
		/**
		 * Creates a new instance.
		 *
		 * @param token the token to be returned when a word in this matcher has been detected.
		 */
		public TaskTagMatcher(IToken token) {
			super();
			fUppercaseWords= new HashMap();
			fCaseSensitive= true;
			fBuffer= new CombinedWordRule.CharacterBuffer(16);
			fToken= token;
		}
		
		/*
		 * @see WordMatcher#clearWords()
		 */
		public synchronized void clearWords() {
			super.clearWords();
			fUppercaseWords.clear();
		}
		
		public synchronized void addTaskTags(String tags) {
			String[] taskTagWords= split(tags, ",");
			for (int i= 0; i < taskTagWords.length; i++) {
				if (taskTagWords[i].length() > 0) {
					addWord(taskTagWords[i],fToken);
				}
			}
		}
		
		/**
		 * Splits the given string in substrings using the given delimiter.
		 * 
		 * @return the array of strings computed by splitting the given
		 *   string accordingly
		 */
		private String[] split(String string, String delimiter) {
			StringTokenizer tokenizer= new StringTokenizer(string , delimiter);
			// The tokens are counted first, so the result array has exactly one slot per token.
			int count= tokenizer.countTokens();
			String[] result= new String[count];
			int i= 0;
			while (i < count)
				result[i++]= tokenizer.nextToken();	
			return result;
		}
		
		/*
		 * @see WordMatcher#addWord(String, IToken)
		 */
		public synchronized void addWord(String word, IToken token) {
			Assert.isNotNull(word);
			Assert.isNotNull(token);
			super.addWord(word, token);
			// Each word is stored both as given and upper-cased, which is why clearWords empties
			// both maps.
			fUppercaseWords.put(new CombinedWordRule.CharacterBuffer(word.toUpperCase()), token);
		}
		
		/*
		 * @see WordRule#evaluate(ICharacterScanner)
		 */
		public synchronized IToken evaluate(ICharacterScanner scanner, CombinedWordRule.CharacterBuffer word) {
			
			if (fCaseSensitive)
				return super.evaluate(scanner, word);
			
			fBuffer.clear();
			for (int i= 0, n= word.length(); i < n; i++)
				fBuffer.append(Character.toUpperCase(word.charAt(i)));
			IToken token= (IToken) fUppercaseWords.get(fBuffer);
			// Token.UNDEFINED tells the rule that this word is not a task tag.
			return token == null ? Token.UNDEFINED : token;
		}
		
		/*
		 * @see WordMatcher#isCaseSensitive()
		 */
		public boolean isCaseSensitive() {
			return fCaseSensitive;
		}
		
		/*
		 * @see WordMatcher#setCaseSensitive(boolean)
		 */
		public void setCaseSensitive(boolean caseSensitive) {
			fCaseSensitive= caseSensitive;
		}
	}
	
	private static class AtJavaIdentifierDetector implements IWordDetector {
		/*
		 * @see IWordDetector#isWordStart
		 */
		public boolean isWordStart(char c) {
			// '@' is accepted only as the first character of a word, because isWordPart does not
			// allow it.
			return (c == '@' || Character.isJavaIdentifierStart(c));
		}
		
		/*
		 * @see IWordDetector#isWordPart
		 */
		public boolean isWordPart(char c) {
			return Character.isJavaIdentifierPart(c);
		}
	}

}

/*
 * Finds the task tags listed in Options inside the comments of an XML file and turns them into
 * Task objects. scan(IFile, Options) parses the file into a node tree and walks it with visit,
 * which descends into elements and hands each comment to scan(XMLComment, ...). That method
 * appends tasks to a shared list. Afterwards, tasks still reporting line -1 get a line number from
 * a line-end table that getLineEnds builds once per file.
 */
package com.rallemex.xml.text;

import com.rallemex.buffer.CharBuffer;
import com.rallemex.ui.tasks.AbstractTaskScanner;
import com.rallemex.ui.tasks.Options;
import com.rallemex.ui.tasks.Task;
import com.rallemex.util.StringUtils;
import com.rallemex.xml.INodeRegion;
import com.rallemex.xml.XMLComment;
import com.rallemex.xml.XMLDocument;
import com.rallemex.xml.XMLElement;
import com.rallemex.xml.XMLModelParser;
import com.rallemex.xml.XMLNode;
import com.rallemex.xml.grammars.GrammarManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class XMLTaskScanner extends AbstractTaskScanner {

    /**
     * Lower bound on the line-end table's capacity and on each growth step.
     */
    private static final int MIN = 16;
    /**
     * Assumed average line length, used to size the line-end table from the character count.
     */
    private static final int COLUMNS = 60;
    private static final int[] NO_LINES = new int[0];

    public Task[] scan(IFile file, Options options) throws CoreException {

        char[] chars = getResourceContentsAsCharArray(file);
        // Empty or unreadable files give null rather than an empty array, and so do files without
        // tasks.
        if (chars == null || chars.length == 0)
            return null;

        CharBuffer buffer = new CharBuffer(file.getLocation(), chars);
        XMLModelParser parser = new XMLModelParser(GrammarManager.getSymbolTable());
        parser.parse(buffer);
        XMLDocument document = parser.getDocument();

        if (document == null)
            return null;

        List list = new ArrayList();
        visit(document, list, chars, options);

        if (list.size() > 0) {
            int[] lines = null;
            Task[] tasks = new Task[list.size()];
            list.toArray(tasks);
            // check lines
            for (int i = 0; i < tasks.length; i++) {
                Task task = tasks[i];
                // The line table is computed lazily, at most once, and only if some task still
                // reports line -1.
                if (task.getSourceLineNumber() == -1) {
                    if (lines == null)
                        lines = getLineEnds(chars);
                    task.setLineNumber(getLineNumber(task.getSourceStart(), lines, 0, lines.length - 1));
                }
            }
            return tasks;
        }

        return null;
    }

    protected void visit(XMLNode parent, List list, char[] chars, Options options) {
        int count = parent.getChildrenCount();
        if (count > 0) {
            XMLNode[] children = parent.getChildren();
            for (int i = 0; i < count; i++) {
                XMLNode node = children[i];
                // Elements are walked only when visit(XMLElement, ...) agrees, comments are
                // scanned, and all other node types are ignored.
                switch (node.getNodeType()) {
                    case XMLNode.ELEMENT_NODE:
                        if (visit((XMLElement) node, list, chars, options))
                            visit(node, list, chars, options);
                        break;
                    case XMLNode.COMMENT_NODE:
                        scan((XMLComment) node, list, chars, options);
                        break;
                }
            }
        }
    }

    protected void scan(XMLComment comment, List list, char[] chars, Options options) {
        INodeRegion region = comment.getRegion();
        if (region == null)
            return;
        int start = region.getStart() + 4;
        int end = region.getEnd();
        if (end > chars.length)
            end = chars.length;
        if (chars[end - 1] == '>')
            --end;
        if (chars[end - 1] == '-')
            --end;
        if (chars[end - 1] == '-')
            --end;
        // Comments with no content produce no tasks.
        if (start >= end)
            return;
        int count = 0;
        char[][] tags = null;
        char[][] descr = null;
        char[][] types = null;
        int[][] pos = null;
        char[][] keys = options.taskTags;
        char[][] prio = options.taskPriorities;
        boolean caseSensitive = options.isTaskCaseSensitive;
        {
            // last holds the character before position i, starting with the final character of the
            // opening marker, and feeds the word-boundary checks.
            char last = chars[start - 1];
            int taskStart, j, taskEnd, keyLength;
            check: for (int i = start; i < end; last = chars[i++]) {
                taskStart = -1;
                taskEnd = -1;
                // A keyword directly after '@' is never taken as a task tag.
                if (last == '@')
                    continue check;
                // Keys are tried in the order given in Options and the first match wins, with
                // empty keys skipped.
                search: for (j = 0; j < keys.length; j++) {
                    char[] key = keys[j];
                    keyLength = key.length;
                    if (keyLength == 0)
                        continue search;
                    // A key beginning with an identifier character must start at a word boundary.
                    if (Character.isJavaIdentifierStart(key[0]) && Character.isJavaIdentifierPart(last))
                        continue search;
                    for (int j2 = 0; j2 < keyLength; j2++) {
                        if ((i + j2) >= end) {
                            continue search;
                        }
                        char lcase = chars[i + j2];
                        // Characters must match exactly, or ignoring case unless the options
                        // request case-sensitive matching.
                        if (lcase != key[j2] && (caseSensitive || Character.toLowerCase(lcase) != Character.toLowerCase(key[j2]))) {
                            continue search;
                        }
                    }
                    if (i + keyLength < end && Character.isJavaIdentifierPart(chars[i + keyLength - 1]) && Character.isJavaIdentifierPart(chars[i + keyLength]))
                        continue search;
                    // taskStart stores the matched key's index, which also selects its priority,
                    // and taskEnd stores the key length.
                    taskStart = j;
                    taskEnd = keyLength;
                    break search;
                }
                if (taskStart != -1) {
                    // The parallel arrays for tag, description, priority type and source range
                    // start at five entries and double whenever they are full.
                    if (tags == null) {
                        tags = new char[5][];
                        descr = new char[5][];
                        types = new char[5][];
                        pos = new int[5][];
                    } else if (count == tags.length) {
                        System.arraycopy(tags, 0, (tags = new char[count * 2][]), 0, count);
                        System.arraycopy(descr, 0, (descr = new char[count * 2][]), 0, count);
                        System.arraycopy(types, 0, (types = new char[count * 2][]), 0, count);
                        System.arraycopy(pos, 0, (pos = new int[count * 2][]), 0, count);
                    }
                    // Priority is null when no priority is configured at that key index.
                    char[] prioType = prio != null && taskStart < prio.length ? prio[taskStart] : null;
                    tags[count] = keys[taskStart];
                    types[count] = prioType;
                    pos[count] = new int[] { i, i + taskEnd - 1 };
                    descr[count] = StringUtils.EMPTY_CHARS;
                    ++count;
                    // Resumes scanning after the keyword, so matches never overlap.
                    i += taskEnd - 1;
                }
            }
            int len2 = 0;
            for (int i = 0; i < count; i++) {
                // Each description runs from just after its tag to the character before the next
                // tag, or to the end of the comment.
                int descStart = pos[i][0] + tags[i].length;
                int descStop = i + 1 < count ? pos[i + 1][0] - 1 : end - 1;
                if (descStop < descStart)
                    descStop = descStart;
                int descEnd = -1;
                for (j = descStart; j < descStop; j++) {
                    char lastCh;
                    if ((lastCh = chars[j]) == '\n' || lastCh == '\r') {
                        descEnd = j - 1;
                        break;
                    }
                }
                // With no line break found, the description is cut before the last '*' in its
                // span, or else runs to the stop position.
                if (descEnd == -1) {
                    for (j = descStop; j > descStart; j--) {
                        char lastCh;
                        if ((lastCh = chars[j]) == '*') {
                            descEnd = j - 1;
                            break;
                        }
                    }
                    if (descEnd == -1)
                        descEnd = descStop;
                }
                // A tag directly followed by the next tag has no description; it stays empty and
                // is flagged for the borrowing pass below.
                if (descStart == descEnd) {
                    len2 = 1;
                    continue;
                }
                while (Character.isWhitespace(chars[descEnd]) && descStart <= descEnd)
                    --descEnd;
                while (Character.isWhitespace(chars[descStart]) && descStart <= descEnd)
                    ++descStart;
                pos[i][1] = (descEnd);
                char[] ds = new char[descEnd - descStart + 1];
                System.arraycopy(chars, descStart, ds, 0, ds.length);
                descr[i] = ds;
            }
            if (len2 != 0) {
                int len = count;
                for (int i = 0; i < len; i++) {
                    if (descr[i].length == 0) {
                        next: for (int j2 = i + 1; j2 < len; j2++) {
                            if (descr[j2].length != 0) {
                                descr[i] = descr[j2];
                                pos[i][1] = (pos[j2][1]);
                                break next;
                            }
                        }
                    }
                }
            }
        }
        // The message is either the tag alone or the tag, a space and the description. Tasks are
        // created with -1, and scan(IFile, Options) fills in line numbers for tasks reporting -1.
        for (int i = 0; i < count; i++) {
            StringBuffer buf = new StringBuffer();
            buf.append(tags[i]);
            char[] ds = descr[i];
            if (ds != null && ds.length > 0) {
                buf.append(' ');
                buf.append(ds);
            }
            int sourceStart = pos[i][0];
            list.add(new Task(0, buf.toString(), getPriority(types[i]), -1, sourceStart, pos[i][1]));
        }
    }

    /**
     * Decides whether an element's children are walked, which here happens whenever it has any.
     */
    protected boolean visit(XMLElement element, List list, char[] chars, Options options) {
        return element.getChildrenCount() > 0;
    }

    /**
     * Records the offset of the last character of each line terminator, counting \r\n as one
     * terminator, so for a\r\nb\n the result is {2, 4}.
     */
    protected int[] getLineEnds(char[] chars) {
        int length = chars.length;
        // Starts with room for about one line per COLUMNS characters and at least MIN slots, so a
        // 1200-character file starts with 20.
        int[] positions = new int[Math.max(length / COLUMNS, MIN)];
        int count = 0;
        int i = 0;
        while (i < length) {
            switch (chars[i++]) {
                case '\r':
                    if (i < length && chars[i] == '\n') {
                        i++;
                    }
                    // fall through
                case '\n':
                    if (count == positions.length) {
                        // When full, the table grows by the remaining characters divided by
                        // COLUMNS, but by at least MIN.
                        int capacity = (chars.length - i) / COLUMNS;
                        System.arraycopy(positions, 0, positions = new int[count + (capacity < MIN ? MIN : capacity)], 0, count);
                    }
                    positions[count++] = (i - 1);
            }
        }
        // Text with no terminators gets the shared empty array; otherwise the table is trimmed to
        // its exact length.
        if (count == 0) {
            return NO_LINES;
        } else if (count < positions.length) {
            System.arraycopy(positions, 0, (positions = new int[count]), 0, count);
        }
        return positions;
    }
}

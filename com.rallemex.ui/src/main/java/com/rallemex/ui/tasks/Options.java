package com.rallemex.ui.tasks;

import com.rallemex.util.StringUtils;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The task-tag settings a scanner uses, read from the UI plug-in's keys rallemex.taskTags,
 * rallemex.taskPriorities (comma lists) and rallemex.taskCaseSensitive ("enabled").
 */
public class Options {
	/** Never null. */
	public char[][] taskTags;
	/** Index-aligned with taskTags. */
	public char[][] taskPriorities;
	public boolean isTaskCaseSensitive;

	public Options(IPreferenceStore store) {
		taskTags = split(store.getString("rallemex.taskTags")); //$NON-NLS-1$
		taskPriorities = split(store.getString("rallemex.taskPriorities")); //$NON-NLS-1$
		isTaskCaseSensitive = "enabled".equals(store.getString("rallemex.taskCaseSensitive")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static char[][] split(String list) {
		String[] items = StringUtils.split(list, ',');
		char[][] chars = new char[items.length][];
		for (int i = 0; i < items.length; i++)
			chars[i] = items[i].toCharArray();
		return chars;
	}
}

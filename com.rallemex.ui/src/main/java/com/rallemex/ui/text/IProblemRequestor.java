package com.rallemex.ui.text;

/**
 * Takes the problems of one reconcile: beginReporting, acceptProblem for each problem, then
 * endReporting, which replaces the problems of the previous reconcile.
 */
public interface IProblemRequestor {
	void beginReporting();

	void acceptProblem(IProblem problem);

	void endReporting();
}

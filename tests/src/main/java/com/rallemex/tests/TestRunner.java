package com.rallemex.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Runs every *Test class of this bundle on the UI thread once the workbench is up, when Eclipse is
 * started with -Drallemex.tests=true (eclipse.sh test). Prints "N passed, N failed" and ends
 * Eclipse with status 1 when a test failed.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		if (!Boolean.getBoolean("rallemex.tests")) //$NON-NLS-1$
			return;
		Display.getDefault().asyncExec(this::run);
	}

	private void run() {
		int failed = 1;
		try {
			Bundle bundle = Platform.getBundle("com.rallemex.tests"); //$NON-NLS-1$
			List<Class<?>> classes = new ArrayList<>();
			Enumeration<URL> entries = bundle.findEntries("/com/rallemex/tests", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
			for (URL url : entries == null ? Collections.<URL>emptyList() : Collections.list(entries)) {
				String name = url.getPath().substring(1).replace(".class", "").replace('/', '.'); //$NON-NLS-1$ //$NON-NLS-2$
				classes.add(bundle.loadClass(name));
			}
			classes.sort((a, b) -> a.getName().compareTo(b.getName()));
			Result result = new JUnitCore().run(classes.toArray(new Class<?>[0]));
			for (Failure f : result.getFailures())
				System.out.println("FAILED " + f.getTestHeader() + ": " + f.getTrace()); //$NON-NLS-1$ //$NON-NLS-2$
			failed = result.getFailureCount();
			System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable e) {
			e.printStackTrace(System.out);
		} finally {
			System.out.flush();
			Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
		}
	}
}

package com.parse;

/** Robolectric makes a new Application per test: forget Parse's set-up so the next one can initialize. */
public class ParseTestReset {

	public static void reset() {
		try {
			Parse.destroy();
		} catch (NullPointerException e) {
			// If destroy() throws NullPointerException, clear the plugin singletons directly.
			ParseCorePlugins.getInstance().reset();
			ParsePlugins.reset();
		}
	}
}

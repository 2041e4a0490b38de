/*
 * Builds Core instances: a plain native core, or that core wrapped with history loading. An
 * unknown type falls back to the plain core.
 */
package org.bralelix.rtu.im.core;

public class CoreFactory {

	private static final int CORE_DEFAULT = 0;
	private static final int CORE_WITH_HISTORY_LOADER = 2;
	
	public static Core createCore() {
		return createCore(CORE_DEFAULT);
	}
	
	public static Core createCoreWithHistoryLoader() {
		return createCore(CORE_WITH_HISTORY_LOADER);
	}
	
	private static Core createCore(int type) {
		
		switch (type) {
		case CORE_DEFAULT:
			return new CoreImpl();
		case CORE_WITH_HISTORY_LOADER:
			// The wrapper delegates to a fresh default core of its own.
			return new CoreWithHistoryLoader(createCore());
		}

		return new CoreImpl();
	}
}

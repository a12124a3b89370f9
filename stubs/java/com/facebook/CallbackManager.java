/* Stand-in for the Facebook Android SDK's CallbackManager: keeps, per request code, the handler
 * that LoginManager or ShareDialog registered, and hands onActivityResult to it (not the real
 * library). */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManager {

	/** What LoginManager and ShareDialog register for their request code. */
	public interface ResultHandler {
		boolean onActivityResult(int resultCode, Intent data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

	private CallbackManager() {
	}

	/** A later registration for the same request code replaces the earlier one. */
	public synchronized void registerCallback(int requestCode, ResultHandler handler) {
		mHandlers.put(requestCode, handler);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultHandler handler;
		synchronized (this) {
			handler = mHandlers.get(requestCode);
		}
		return handler != null && handler.onActivityResult(resultCode, data);
	}
}

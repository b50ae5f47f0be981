// Stand-in for the game client's API, written for this project's build, tests and example; the client
// brings the real one.
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Module;

/**
 * The client's Plugin also holds its injector in a field.
 */
public abstract class Plugin implements Module {
	@Override
	public void configure(Binder binder) {
	}

	protected void startUp() throws Exception {
	}

	protected void shutDown() throws Exception {
	}
}

// Stand-in for the game client's API, written for this project's build, tests and example; the client
// brings the real one.
package net.runelite.client.plugins;

import com.google.inject.Injector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PluginManager {
	private final Injector injector;
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

	@Inject
	PluginManager(Injector injector) {
		this.injector = injector;
	}

	/**
	 * Each plugin is its own module in a child of the client's injector, so its bindings and
	 * provider methods reach its own members only.
	 */
	public List<Plugin> loadPlugins(List<Class<?>> classes, BiConsumer<Integer, Integer> onPluginLoaded)
		throws Exception {
		List<Plugin> loaded = new ArrayList<>();
		for (Class<?> type : classes) {
			Plugin plugin = (Plugin) type.getDeclaredConstructor().newInstance();
			injector.createChildInjector(plugin).injectMembers(plugin);
			loaded.add(plugin);
			plugins.add(plugin);
			if (onPluginLoaded != null) {
				onPluginLoaded.accept(loaded.size(), classes.size());
			}
		}
		return loaded;
	}

	public void startPlugin(Plugin plugin) throws Exception {
		// Only calls startUp, unlike the client, which also registers the started plugin on its
		// event bus.
		plugin.startUp();
	}

	public Collection<Plugin> getPlugins() {
		return Collections.unmodifiableList(plugins);
	}
}

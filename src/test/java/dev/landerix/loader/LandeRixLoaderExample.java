/*
 * Plays the client's part outside the game, taking everything from one Guice injector. The
 * ConfigManager that receives the key is therefore the one the loader's config later reads from.
 * Starting the loader then loads and starts every fetched plugin in the same PluginManager.
 */
package dev.landerix.loader;

import com.google.inject.Guice;
import com.google.inject.Injector;
import java.util.List;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

/**
 * Does the client's part: stores the API key it is given, then loads and starts the loader through
 * the client's plugin manager, and prints the plugins that the manager then holds. Public, so that
 * exec:java can start it.
 */
public final class LandeRixLoaderExample {
	public static void main(String[] args) {
		try {
			start(args.length > 0 ? args[0] : "").getPlugins()
				.forEach(plugin -> System.out.println("Plugin: " + plugin.getClass().getName()));
		} catch (Exception e) {
			// Any failure, such as a refused key, is printed rather than rethrown.
			System.out.println("Start failed: " + e);
		}
	}

	static PluginManager start(String apiKey) throws Exception {
		Injector injector = Guice.createInjector();
		// Stored before the loader is loaded, because the loader reads the key in startUp; the
		// group and key names must match the ones LandeRixLoaderConfig uses.
		injector.getInstance(ConfigManager.class).setConfiguration("landerix-loader", "apiKey", apiKey);
		PluginManager pluginManager = injector.getInstance(PluginManager.class);
		for (Plugin plugin : pluginManager.loadPlugins(List.of(LandeRixLoaderPlugin.class), null)) {
			pluginManager.startPlugin(plugin);
		}
		return pluginManager;
	}
}

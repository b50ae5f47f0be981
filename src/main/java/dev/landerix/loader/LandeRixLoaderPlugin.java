/*
 * Runs as a client plugin that, when started, fetches the plugin artifacts the configured API key
 * allows and gives each its own class loader. It then hands all their entrypoint classes to the
 * client's plugin manager, which creates and starts them. The metadata list feeds the dependency
 * resolver. The artifacts map, keyed by plugin id, supplies each loader's bytes. The loaders map
 * is filled in resolved order and supplies each plugin's dependency loaders.
 */
package dev.landerix.loader;

import com.google.inject.Provides;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.inject.Inject;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginManager;

/**
 * The class the client loads. Public, because the client's plugin manager creates it from another
 * package.
 */
@PluginDescriptor(name = "LandeRix Loader")
public final class LandeRixLoaderPlugin extends Plugin {
	@Inject
	private LandeRixLoaderConfig config;

	@Inject
	private PluginManager pluginManager;

	@Provides
	LandeRixLoaderConfig provideConfig(ConfigManager configManager) {
		return configManager.getConfig(LandeRixLoaderConfig.class);
	}

	/**
	 * Nothing is handed to the client until every artifact is fetched, verified and ordered, so a
	 * failure leaves no plugin half loaded.
	 */
	@Override
	protected void startUp() throws Exception {
		List<PluginMetadata> plugins = new ArrayList<>();
		Map<String, PluginArtifact> artifacts = new HashMap<>();
		for (PluginArtifact artifact : new RemotePluginSource(config.apiKey()).fetch()) {
			plugins.add(artifact.metadata);
			// A repeated id overwrites the earlier artifact here, but the resolver still gets both
			// metadata entries; the rules test expects it to reject duplicate ids.
			artifacts.put(artifact.metadata.id, artifact);
		}
		Map<String, PluginClassLoader> loaders = new HashMap<>();
		List<Class<?>> entrypoints = new ArrayList<>();
		// Resolved order puts each dependency's loader in place before its dependents need it.
		for (PluginMetadata plugin : PluginDependencyResolver.resolve(plugins)) {
			List<PluginClassLoader> dependencies = new ArrayList<>();
			// Map.get gives null for an id that has no loader yet. The resolved order is what
			// ensures every dependency's loader was created in an earlier pass.
			plugin.dependencies.forEach(id -> dependencies.add(loaders.get(id)));
			PluginClassLoader loader = new PluginClassLoader(artifacts.get(plugin.id), dependencies,
				getClass().getClassLoader());
			loaders.put(plugin.id, loader);
			entrypoints.add(loader.loadClass(plugin.entrypoint));
		}
		for (Plugin plugin : pluginManager.loadPlugins(entrypoints, null)) {
			pluginManager.startPlugin(plugin);
		}
	}
}

/*
 * Orders plugins so that each one comes after every plugin it depends on, using a topological sort
 * that counts incoming edges. It first rejects duplicate ids, duplicate entrypoints, repeated
 * dependencies and unknown dependencies. It then counts each plugin's unmet dependencies and
 * repeatedly releases plugins whose count reaches zero. TreeSets make the result deterministic,
 * because the alphabetically smallest ready id always goes next. Any plugin left unordered is
 * reported as part of a cycle.
 */
package dev.landerix.loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class PluginDependencyResolver {
	static List<PluginMetadata> resolve(Collection<PluginMetadata> plugins) throws IOException {
		Map<String, PluginMetadata> byId = new HashMap<>();
		Map<String, String> idByEntrypoint = new HashMap<>();
		for (PluginMetadata plugin : plugins) {
			if (byId.put(plugin.id, plugin) != null) {
				throw new IOException("Duplicate plugin id: " + plugin.id);
			}
			String priorId = idByEntrypoint.put(plugin.entrypoint, plugin.id);
			if (priorId != null) {
				throw new IOException("Duplicate plugin entrypoint " + plugin.entrypoint +
					" in " + priorId + " and " + plugin.id);
			}
		}
		Map<String, Integer> incoming = new HashMap<>();
		Map<String, Set<String>> dependents = new HashMap<>();
		for (PluginMetadata plugin : byId.values()) {
			Set<String> uniqueDependencies = new HashSet<>();
			for (String dependency : plugin.dependencies) {
				if (!uniqueDependencies.add(dependency)) {
					throw new IOException("Duplicate dependency " + dependency + " in " + plugin.id);
				}
				if (!byId.containsKey(dependency)) {
					throw new IOException("Plugin " + plugin.id + " requires missing plugin " + dependency);
				}
				// Reverse edges map a dependency id to the ids that need it, so that placing one
				// plugin can decrement its dependents.
				dependents.computeIfAbsent(dependency, ignored -> new TreeSet<>()).add(plugin.id);
			}
			incoming.put(plugin.id, uniqueDependencies.size());
		}

		Set<String> ready = new TreeSet<>();
		incoming.forEach((pluginId, count) -> {
			if (count == 0) {
				ready.add(pluginId);
			}
		});
		List<PluginMetadata> ordered = new ArrayList<>();
		while (!ready.isEmpty()) {
			// For example, if a has no dependencies and both c and b depend on a, the order is a,
			// b, c.
			String id = ready.iterator().next();
			ready.remove(id);
			ordered.add(byId.get(id));
			for (String dependent : dependents.getOrDefault(id, Collections.emptySet())) {
				int remaining = incoming.compute(dependent, (ignored, count) -> count - 1);
				if (remaining == 0) {
					ready.add(dependent);
				}
			}
		}
		if (ordered.size() != byId.size()) {
			// Leftover ids include plugins that are only blocked behind a cycle, not just the
			// plugins forming it.
			Set<String> cycle = new TreeSet<>(byId.keySet());
			ordered.forEach(plugin -> cycle.remove(plugin.id));
			throw new IOException("Plugin dependency cycle includes: " + String.join(", ", cycle));
		}
		return ordered;
	}

	private PluginDependencyResolver() {
	}
}

/*
 * Gives each fetched plugin its own class loader, named by its plugin id, whose classes come from
 * the artifact's bytes held in memory. The main plugin builds one loader per plugin in dependency
 * order and passes in the loaders already built for that plugin's dependencies.
 */
package dev.landerix.loader;

import java.util.List;

/**
 * Defines a plugin's classes from its artifact's in-memory entries. After the parent and the
 * plugin's own entries, it asks the loaders of the plugins it depends on, so a plugin sees their
 * classes and no others.
 */
final class PluginClassLoader extends ClassLoader {
	private final PluginArtifact artifact;
	private final List<PluginClassLoader> dependencies;

	PluginClassLoader(PluginArtifact artifact, List<PluginClassLoader> dependencies, ClassLoader parent) {
		super(artifact.metadata.id, parent);
		this.artifact = artifact;
		this.dependencies = dependencies;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// "a.b.C" is stored as "a/b/C.class".
		byte[] bytes = artifact.entries.get(name.replace('.', '/') + ".class");
		if (bytes != null) {
			// Each name reaches defineClass at most once per loader, because ClassLoader.loadClass
			// first returns any class this loader has already defined.
			return defineClass(name, bytes, 0, bytes.length);
		}
		for (PluginClassLoader dependency : dependencies) {
			try {
				// The dependency's loadClass runs its own full search: its parent, then its
				// entries, then its own dependencies. So classes of a transitive dependency are
				// found too.
				return dependency.loadClass(name);
			} catch (ClassNotFoundException ignored) {
				// Not in this dependency: try the next one.
			}
		}
		throw new ClassNotFoundException(name);
	}
}

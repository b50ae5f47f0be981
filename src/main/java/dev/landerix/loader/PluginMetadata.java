/*
 * Holds a plugin's identity parsed from its properties resource: id, version, entrypoint class,
 * dependency ids and the absolute jar path. One read overload opens a jar on disk and loads the
 * resource. The other validates an already loaded Properties object, and PluginArtifact also uses
 * it for in-memory jars.
 */
package dev.landerix.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

final class PluginMetadata {
	static final String RESOURCE = "META-INF/landerix-plugin.properties";

	final String id;
	final String version;
	final String entrypoint;
	final List<String> dependencies;
	final Path jar;

	PluginMetadata(String id, String version, String entrypoint, List<String> dependencies, Path jar) {
		this.id = id;
		this.version = version;
		this.entrypoint = entrypoint;
		this.dependencies = dependencies;
		this.jar = jar;
	}

	static PluginMetadata read(Path jar) throws IOException {
		Properties properties = new Properties();
		try (JarFile file = new JarFile(jar.toFile())) {
			if (file.getJarEntry(RESOURCE) == null) {
				throw new IOException("Missing " + RESOURCE);
			}
			try (InputStream input = file.getInputStream(file.getJarEntry(RESOURCE))) {
				properties.load(input);
			}
		}
		return read(properties, jar);
	}

	static PluginMetadata read(Properties properties, Path jar) throws IOException {
		String id = required(properties, "id");
		String version = required(properties, "version");
		String entrypoint = required(properties, "entrypoint");
		// An id is lowercase letters, digits and hyphens that does not start with a hyphen. The
		// entrypoint must be a dotted Java identifier such as com.foo.Main. version is only
		// required to be non-blank.
		if (!id.matches("[a-z0-9][a-z0-9-]*") ||
			!entrypoint.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*")) {
			throw new IOException("Invalid plugin id or entrypoint in " + jar);
		}
		// The value is comma-separated, with items trimmed and blank items dropped, so "a, ,b"
		// yields [a, b]. Duplicates are kept here and later rejected by the resolver.
		String dependencyValue = properties.getProperty("dependencies", "").trim();
		List<String> dependencies = dependencyValue.isEmpty() ? Collections.emptyList() :
			Arrays.stream(dependencyValue.split(",")).map(String::trim).filter(value -> !value.isEmpty())
				.collect(Collectors.toList());
		return new PluginMetadata(id, version, entrypoint, dependencies, jar.toAbsolutePath());
	}

	private static String required(Properties properties, String key) throws IOException {
		String value = properties.getProperty(key);
		// A value made only of whitespace counts as missing, and the value returned is trimmed.
		if (value == null || value.trim().isEmpty()) {
			throw new IOException("Missing required plugin metadata: " + key);
		}
		return value.trim();
	}
}

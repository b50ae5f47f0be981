/*
 * Unpacks an in-memory JAR into a read-only map from entry name to bytes, with caps on entry count
 * and on total expanded size. It then loads the embedded plugin properties through PluginMetadata
 * and checks that the named entrypoint class is present. read is the only way to build an
 * instance. Any failed step throws IOException and returns no artifact.
 */
package dev.landerix.loader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class PluginArtifact {
	/**
	 * The byte cap is summed across all entries rather than applied to each one, so many medium
	 * entries can still exceed it.
	 */
	private static final int MAX_ENTRIES = 10_000;
	private static final long MAX_EXPANDED_BYTES = 64L * 1024L * 1024L;

	final PluginMetadata metadata;
	final Map<String, byte[]> entries;

	private PluginArtifact(PluginMetadata metadata, Map<String, byte[]> entries) {
		this.metadata = metadata;
		this.entries = Collections.unmodifiableMap(entries);
	}

	static PluginArtifact read(byte[] bytes, String source) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		long expanded = 0;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				String name = entry.getName();
				// Names are checked before the directory skip, so a rejected path fails even on a
				// directory entry.
				if (name.startsWith("/") || name.contains("../") || name.contains("\\")) {
					throw new IOException("Unsafe JAR entry: " + name);
				}
				if (entry.isDirectory()) {
					continue;
				}
				if (entries.size() >= MAX_ENTRIES) {
					throw new IOException("JAR has too many entries");
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = zip.read(buffer)) != -1) {
					expanded += count;
					if (expanded > MAX_EXPANDED_BYTES) {
						throw new IOException("JAR exceeds expanded size limit");
					}
					output.write(buffer, 0, count);
				}
				// Without this check, a second entry with the same name would silently replace the
				// first.
				if (entries.put(name, output.toByteArray()) != null) {
					throw new IOException("Duplicate JAR entry: " + name);
				}
			}
		}
		byte[] rawMetadata = entries.get(PluginMetadata.RESOURCE);
		if (rawMetadata == null) {
			throw new IOException("Missing " + PluginMetadata.RESOURCE);
		}
		Properties properties = new Properties();
		try (InputStream input = new ByteArrayInputStream(rawMetadata)) {
			properties.load(input);
		}
		// source is only used to label errors and to fill the metadata's jar path; no file is read
		// from it.
		PluginMetadata metadata = PluginMetadata.read(properties, Path.of(source));
		// For example, entrypoint com.foo.Main must exist as the entry com/foo/Main.class.
		String entrypoint = metadata.entrypoint.replace('.', '/') + ".class";
		if (!entries.containsKey(entrypoint)) {
			throw new IOException("Missing entrypoint class " + metadata.entrypoint);
		}
		return new PluginArtifact(metadata, entries);
	}
}

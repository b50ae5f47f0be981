/*
 * Tests the loader's rules apart from the network. They cover how JAR bytes become an artifact,
 * how metadata properties are checked and split, and how the resolver orders plugins and refuses
 * bad sets. jar builds JARs in memory, both here and for the end-to-end test, which also reuses
 * METADATA.
 */
package dev.landerix.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginRulesTest {
	/**
	 * Taken from PluginMetadata so that these tests follow the entry's path; LandeRixServer spells
	 * the same path out by hand.
	 */
	static final String METADATA = PluginMetadata.RESOURCE;

	/** Builds a JAR from name, content pairs; ISO-8859-1 keeps each char a byte, so class files fit too. */
	static byte[] jar(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the zip stream writes the central directory, which is why the bytes are taken
		// only after the try block.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				// ISO-8859-1 maps chars 0 to 255 to single bytes, so a class file read in as
				// ISO-8859-1 comes out unchanged; any higher char would be written as ?.
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return bytes.toByteArray();
	}

	private static void assertFails(String message, byte[] jar) {
		assertEquals(message, assertThrows(IOException.class, () -> PluginArtifact.read(jar, "p.jar")).getMessage());
	}

	@Test
	void artifactKeepsEveryEntryOfAGoodJar() throws IOException {
		// The directory entry a/ is not kept, so of three entries only two remain: the metadata
		// and the class.
		PluginArtifact artifact = PluginArtifact.read(jar("a/", "", METADATA, "id=a\nversion=1\nentrypoint=a.Main",
			"a/Main.class", "class"), "a.jar");
		assertEquals("a", artifact.metadata.id);
		assertEquals("class", new String(artifact.entries.get("a/Main.class"), StandardCharsets.UTF_8));
		assertEquals(2, artifact.entries.size());
	}

	@Test
	void artifactRejectsUnsafeDuplicateAndMissingEntries() throws IOException {
		String properties = "id=a\nversion=1\nentrypoint=a.Main";
		// Parent steps, absolute paths and backslashes are each refused, and the message names the
		// entry.
		assertFails("Unsafe JAR entry: ../a", jar("../a", ""));
		assertFails("Unsafe JAR entry: /a", jar("/a", ""));
		assertFails("Unsafe JAR entry: a\\b", jar("a\\b", ""));
		// ZipOutputStream refuses a repeated name, so the second name is rewritten in the bytes.
		byte[] duplicate = new String(jar("x1", "", "x2", ""), StandardCharsets.ISO_8859_1).replace("x2", "x1")
			.getBytes(StandardCharsets.ISO_8859_1);
		assertFails("Duplicate JAR entry: x1", duplicate);
		assertFails("Missing " + METADATA, jar("a/Main.class", ""));
		// The entrypoint a.Main must be present as a/Main.class; a different class does not count.
		assertFails("Missing entrypoint class a.Main", jar(METADATA, properties, "a/Other.class", ""));
	}

	private static PluginMetadata metadata(String text) throws IOException {
		Properties properties = new Properties();
		properties.load(new java.io.StringReader(text));
		return PluginMetadata.read(properties, Path.of("p.jar"));
	}

	@Test
	void metadataChecksNamesAndRequiredValuesAndSplitsDependencies() throws IOException {
		// Splitting on commas, trimming and dropping empty items turns "a, b,,c" into a, b, c.
		assertEquals(List.of("a", "b", "c"), metadata("id=p\nversion=1\nentrypoint=p.Main\ndependencies=a, b,,c")
			.dependencies);
		assertThrows(IOException.class, () -> metadata("id=-p\nversion=1\nentrypoint=p.Main"));
		// A name segment that starts with a digit is not a valid Java identifier, so p.1Main is
		// refused.
		assertThrows(IOException.class, () -> metadata("id=p\nversion=1\nentrypoint=p.1Main"));
		// A value of only a space counts as missing, and the message names the key.
		assertEquals("Missing required plugin metadata: version", assertThrows(IOException.class,
			() -> metadata("id=p\nversion= \nentrypoint=p.Main")).getMessage());
	}

	@Test
	void metadataReadsAJarFileOnDisk(@TempDir Path directory) throws IOException {
		Path good = Files.write(directory.resolve("good.jar"), jar(METADATA, "id=p\nversion=2\nentrypoint=p.Main"));
		PluginMetadata metadata = PluginMetadata.read(good);
		assertEquals("2", metadata.version);
		// The path is kept in absolute form, even though it was written through the temporary
		// directory's path.
		assertEquals(good.toAbsolutePath(), metadata.jar);
		Path bare = Files.write(directory.resolve("bare.jar"), jar("p/Main.class", ""));
		// Read from disk, a JAR without metadata fails with the same message as when read from
		// memory.
		assertEquals("Missing " + METADATA, assertThrows(IOException.class, () -> PluginMetadata.read(bare))
			.getMessage());
	}

	private static PluginMetadata plugin(String id, String... dependencies) {
		// The entrypoint is always id.Main, so two test plugins share an entrypoint only when one
		// is built by hand.
		return new PluginMetadata(id, "1", id + ".Main", List.of(dependencies), Path.of(id + ".jar"));
	}

	private static String order(List<PluginMetadata> plugins) throws IOException {
		return PluginDependencyResolver.resolve(plugins).stream().map(plugin -> plugin.id)
			.collect(Collectors.joining(" "));
	}

	@Test
	void resolverPutsDependenciesFirstAndTiesToTheSmallestId() throws IOException {
		PluginMetadata a = plugin("a"), b = plugin("b", "c"), c = plugin("c"), d = plugin("d", "a");
		// The expected order matches always taking the smallest id whose dependencies are already
		// placed. At first a and c are ready and a is taken. Then c and d are ready and c is
		// taken, which makes b ready; b comes before d. The reversed input gives the same order.
		assertEquals("a c b d", order(List.of(a, b, c, d)));
		assertEquals("a c b d", order(List.of(d, c, b, a)));
	}

	@Test
	void resolverRejectsDuplicatesMissingDependenciesAndCycles() {
		// The id differs from plugin("a"), but the entrypoint is the same.
		PluginMetadata sameEntrypoint = new PluginMetadata("b", "1", "a.Main", List.of(), Path.of("b.jar"));
		assertEquals("Duplicate plugin id: a", assertThrows(IOException.class,
			() -> order(List.of(plugin("a"), plugin("a")))).getMessage());
		assertEquals("Duplicate plugin entrypoint a.Main in a and b", assertThrows(IOException.class,
			() -> order(List.of(plugin("a"), sameEntrypoint))).getMessage());
		assertEquals("Plugin a requires missing plugin z", assertThrows(IOException.class,
			() -> order(List.of(plugin("a", "z")))).getMessage());
		assertEquals("Duplicate dependency b in a", assertThrows(IOException.class,
			() -> order(List.of(plugin("a", "b", "b"), plugin("b")))).getMessage());
		// c is outside the a and b cycle but depends on it, and it is still named; d has no
		// dependencies and is not.
		assertEquals("Plugin dependency cycle includes: a, b, c", assertThrows(IOException.class,
			() -> order(List.of(plugin("a", "b"), plugin("b", "a"), plugin("c", "a"), plugin("d")))).getMessage());
	}
}

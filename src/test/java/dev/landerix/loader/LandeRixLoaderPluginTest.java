/*
 * Runs the whole path end to end. Two plugin classes are compiled from source into a temporary
 * folder and packed into JARs whose metadata makes b depend on a. LandeRixServer serves them in
 * this JVM on a free loopback port, and its URL reaches the loader through a system property. One
 * test starts the loader through the example and checks both the start order and the plugins the
 * manager ends up holding. The other test changes one setting at a time and checks the message
 * startup fails with.
 */
package dev.landerix.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import dev.landerix.server.LandeRixServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;
import net.runelite.client.plugins.PluginManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's part as the example does it, against the server stand-in in this JVM, with
 * two plugins compiled here and not on the test class path: B depends on A and calls a class of A.
 */
class LandeRixLoaderPluginTest {
	private static HttpServer server;

	@BeforeAll
	static void startServer(@TempDir Path directory) throws Exception {
		// mark appends to a system property, so the property's final value records the order in
		// which the plugins' startUp methods ran.
		Files.writeString(directory.resolve("APlugin.java"), "package a; public class APlugin extends " +
			"net.runelite.client.plugins.Plugin { public static void mark(String name) { System.setProperty(" +
			"\"landerix.test.started\", System.getProperty(\"landerix.test.started\", \"\") + name); } " +
			"protected void startUp() { mark(\"A\"); } }");
		Files.writeString(directory.resolve("BPlugin.java"), "package b; public class BPlugin extends " +
			"net.runelite.client.plugins.Plugin { protected void startUp() { a.APlugin.mark(\"B\"); } }");
		// The test class path lets the sources extend the client's Plugin; a result of 0 is the
		// compiler's success code.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", directory.toString(),
			"-cp", System.getProperty("java.class.path"), directory.resolve("APlugin.java").toString(),
			directory.resolve("BPlugin.java").toString()));
		// Class files pass through classFile as ISO-8859-1 strings, so that jar writes them back
		// byte for byte.
		Path a = Files.write(directory.resolve("a.jar"), PluginRulesTest.jar(PluginRulesTest.METADATA,
			"id=a\nversion=1\nentrypoint=a.APlugin", "a/APlugin.class", classFile(directory, "a/APlugin")));
		Path b = Files.write(directory.resolve("b.jar"), PluginRulesTest.jar(PluginRulesTest.METADATA,
			"id=b\nversion=1\nentrypoint=b.BPlugin\ndependencies=a", "b/BPlugin.class",
			classFile(directory, "b/BPlugin")));
		// With port 0 the server takes a free port, and the download URLs in its grants name the
		// same host and port the request used.
		server = LandeRixServer.start(0, "test-key", List.of(a, b));
		// Set once for the whole class and cleared in stopServer; assertStartFails puts it back
		// after a case overrides it.
		System.setProperty("landerix.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
		System.clearProperty("landerix.server.url");
	}

	private static String classFile(Path directory, String name) throws Exception {
		return new String(Files.readAllBytes(directory.resolve(name + ".class")), StandardCharsets.ISO_8859_1);
	}

	@Test
	void startsTheLoaderThenBothPluginsDependencyFirst() throws Exception {
		System.clearProperty("landerix.test.started");
		PluginManager pluginManager = LandeRixLoaderExample.start("test-key");
		// "AB" shows that A started before B, as a precedes b in the resolved order. B's call to
		// a.APlugin.mark also proves that B's loader reached A's class.
		assertEquals("AB", System.getProperty("landerix.test.started"));
		// The loader plugin comes first because the example loads it before the others. Its
		// startUp adds a and b to the same manager.
		assertEquals(List.of("dev.landerix.loader.LandeRixLoaderPlugin", "a.APlugin", "b.BPlugin"),
			pluginManager.getPlugins().stream().map(plugin -> plugin.getClass().getName()).collect(Collectors.toList()));
	}

	private static void assertStartFails(String message, String property, String value) {
		// A null property marks a key case: value becomes the API key and no system property is
		// touched.
		String apiKey = property == null ? value : "test-key";
		// System.setProperty returns the earlier value so it can be restored. Null means there was
		// none, and the property is then cleared instead.
		String prior = property == null ? null : System.setProperty(property, value);
		try {
			assertEquals(message, assertThrows(Exception.class, () -> LandeRixLoaderExample.start(apiKey)).getMessage());
		} finally {
			if (prior != null) {
				System.setProperty(property, prior);
			} else if (property != null) {
				System.clearProperty(property);
			}
		}
	}

	@Test
	void startFailsOnTheSettingsThatTheServerOrTheKeyRefuse() throws Exception {
		assertStartFails("LandeRix server returned HTTP 401", null, "wrong-key");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
		// A key generated here cannot match the one LandeRixServer signs with, so the manifests
		// fail to verify.
		assertStartFails("Invalid manifest signature", "landerix.manifest.publicKey",
			Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
		// LandeRixServer always signs with the key id primary.
		assertStartFails("Unsupported manifest signature", "landerix.manifest.keyId", "secondary");
		assertStartFails("LandeRix server must use HTTPS", "landerix.server.url", "http://repo.example");
	}
}

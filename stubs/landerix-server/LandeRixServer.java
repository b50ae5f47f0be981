/*
 * Stand-in for the LandeRix repository server, for the README's example and the tests: the real one
 * can't be had here. On the JDK alone, it serves the signed catalog, the artifact grants and the
 * downloads for the plugin JARs it is given, signing with the stand-in's own key beside this file.
 *
 * java stubs/landerix-server/LandeRixServer.java PORT API_KEY PLUGIN.jar...   (from the project's root)
 */
package dev.landerix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class LandeRixServer {
	private static final Path PRIVATE_KEY = Path.of("stubs/landerix-server/landerix-manifest-private.pem");
	private static final String HEADER = "{\"alg\":\"EdDSA\",\"typ\":\"landerix-manifest+jws\",\"kid\":\"primary\"}";

	public static void main(String[] args) throws Exception {
		List<Path> jars = Arrays.stream(args).skip(2).map(Path::of).collect(Collectors.toList());
		HttpServer server = start(Integer.parseInt(args[0]), args[1], jars);
		System.out.println("LandeRix server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Port 0 takes a free port; the server answers on 127.0.0.1 only. */
	public static HttpServer start(int port, String apiKey, List<Path> jars) throws Exception {
		String pem = Files.readString(PRIVATE_KEY).replaceAll("-----[A-Z ]+-----|\\s", "");
		PrivateKey key = KeyFactory.getInstance("Ed25519")
			.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		// Artifact id, which is the plugin id, to its JAR's bytes and to its manifest's plugin object.
		Map<String, byte[]> artifacts = new LinkedHashMap<>();
		Map<String, String> plugins = new LinkedHashMap<>();
		for (Path jar : jars) {
			byte[] bytes = Files.readAllBytes(jar);
			Properties properties = readMetadata(bytes);
			String id = properties.getProperty("id").trim();
			String dependencies = Arrays.stream(properties.getProperty("dependencies", "").split(","))
				.map(String::trim).filter(value -> !value.isEmpty())
				.map(value -> "\"" + value + "\"").collect(Collectors.joining(","));
			artifacts.put(id, bytes);
			plugins.put(id, "{\"id\":\"" + id + "\",\"entrypoint\":\"" + properties.getProperty("entrypoint").trim() +
				"\",\"dependencies\":[" + dependencies + "],\"artifact\":{\"id\":\"" + id + "\",\"size\":" +
				bytes.length + ",\"sha256\":\"" + HexFormat.of().formatHex(
				MessageDigest.getInstance("SHA-256").digest(bytes)) + "\"}}");
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/", exchange -> {
			try {
				String[] path = exchange.getRequestURI().getPath().split("/");
				String method = exchange.getRequestMethod();
				String id = path.length > 3 ? path[3] : "";
				boolean catalog = path.length == 3 && path[2].equals("catalog") && method.equals("GET");
				boolean grant = path.length == 5 && path[2].equals("artifacts") && path[4].equals("authorize") &&
					method.equals("POST") && artifacts.containsKey(id);
				boolean download = path.length == 4 && path[2].equals("downloads") && method.equals("GET") &&
					artifacts.containsKey(id);
				// Downloads ask no key: the loader sends none there.
				if ((catalog || grant) &&
					!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					send(exchange, 401, "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
				} else if (catalog) {
					List<String> manifests = new ArrayList<>();
					for (String plugin : plugins.values()) {
						manifests.add("\"" + sign(key, "{\"schemaVersion\":1,\"expiresAt\":\"" +
							Instant.now().plus(Duration.ofMinutes(10)) + "\",\"plugin\":" + plugin + "}") + "\"");
					}
					send(exchange, 200, ("{\"manifests\":[" + String.join(",", manifests) + "]}")
						.getBytes(StandardCharsets.UTF_8));
				} else if (grant) {
					// The grant names the host the request named, so it matches the loader's server URL.
					send(exchange, 200, ("{\"url\":\"http://" + exchange.getRequestHeaders().getFirst("Host") +
						"/v1/downloads/" + id + "\"}").getBytes(StandardCharsets.UTF_8));
				} else if (download) {
					send(exchange, 200, artifacts.get(id));
				} else {
					send(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static Properties readMetadata(byte[] jar) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (entry.getName().equals("META-INF/landerix-plugin.properties")) {
					Properties properties = new Properties();
					properties.load(zip);
					return properties;
				}
			}
		}
		throw new IOException("Missing META-INF/landerix-plugin.properties");
	}

	// Compact JWS: base64url(header).base64url(payload).base64url(Ed25519 signature of the first two).
	private static String sign(PrivateKey key, String payload) throws Exception {
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		String input = base64.encodeToString(HEADER.getBytes(StandardCharsets.UTF_8)) + "." +
			base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
		Signature signer = Signature.getInstance("Ed25519");
		signer.initSign(key);
		signer.update(input.getBytes(StandardCharsets.US_ASCII));
		return input + "." + base64.encodeToString(signer.sign());
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}

/*
 * Downloads plugin JARs from a remote catalog and keeps each one only after a chain of checks.
 * fetch reads the authenticated catalog of signed manifests and verifies each Ed25519 JWS envelope
 * against a pinned key. It then requests authorization for the artifact, downloads it from the
 * server's scheme and host, and compares its SHA-256 with the signed digest. Finally it parses the
 * JAR with PluginArtifact and matches its id, entrypoint and dependencies to the manifest. System
 * properties can override the server URL, key id and public key, and any failed check aborts the
 * whole fetch.
 */
package dev.landerix.loader;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class RemotePluginSource {
	/**
	 * Sets a 20 MiB limit that applies to both the signed size and the received body.
	 */
	private static final int MAX_ARTIFACT_BYTES = 20 * 1024 * 1024;
	private static final Gson GSON = new Gson();
	/**
	 * Ed25519 keys and signatures go through this Bouncy Castle instance explicitly, not through
	 * whichever provider the JVM would choose.
	 */
	private static final Provider CRYPTO_PROVIDER = new BouncyCastleProvider();

	private final URI server;
	private final String apiKey;
	private final PublicKey manifestKey;
	/**
	 * Requests are never redirected, so a 3xx reply fails the 200-status checks below.
	 */
	private final HttpClient http = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(10))
		.followRedirects(HttpClient.Redirect.NEVER)
		.build();

	RemotePluginSource(String apiKey) throws Exception {
		this.server = URI.create(System.getProperty(
			"landerix.server.url", "https://repo.example"));
		// Plain HTTP is accepted only when the host is localhost or 127.0.0.1.
		if (!"https".equals(server.getScheme()) && !"localhost".equals(server.getHost()) &&
			!"127.0.0.1".equals(server.getHost())) {
			throw new IOException("LandeRix server must use HTTPS");
		}
		this.apiKey = apiKey;
		// The key is loaded once here, so a missing or malformed key fails construction before any
		// network call.
		this.manifestKey = readManifestKey();
	}

	List<PluginArtifact> fetch() throws Exception {
		JsonObject catalog = getJson(server.resolve("/v1/catalog"), true);
		JsonArray manifests = catalog.getAsJsonArray("manifests");
		if (manifests == null) {
			throw new IOException("Catalog has no manifests");
		}
		List<PluginArtifact> artifacts = new ArrayList<>();
		for (int i = 0; i < manifests.size(); i++) {
			// Each catalog element is a compact JWS string, and every field read below comes from
			// its signature-checked payload.
			JsonObject manifest = verifyManifest(manifests.get(i).getAsString());
			JsonObject plugin = manifest.getAsJsonObject("plugin");
			JsonObject artifact = plugin.getAsJsonObject("artifact");
			String artifactId = artifact.get("id").getAsString();
			int expectedSize = artifact.get("size").getAsInt();
			// The signed size bounds the download before any bytes arrive, and download then
			// requires an exact match.
			if (expectedSize < 1 || expectedSize > MAX_ARTIFACT_BYTES) {
				throw new IOException("Invalid artifact size for " + plugin.get("id").getAsString());
			}
			JsonObject grant = postJson(server.resolve("/v1/artifacts/" + artifactId + "/authorize"));
			URI download = URI.create(grant.get("url").getAsString());
			if (!server.getScheme().equals(download.getScheme()) ||
				!server.getHost().equals(download.getHost())) {
				throw new IOException("Artifact URL has an unapproved origin");
			}
			// The download request carries no Authorization header.
			byte[] bytes = download(download, expectedSize);
			String digest = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
			// The comparison is a constant-time byte comparison, and hex emits lowercase, so the
			// signed digest must be lowercase to match.
			if (!MessageDigest.isEqual(digest.getBytes(StandardCharsets.US_ASCII),
				artifact.get("sha256").getAsString().getBytes(StandardCharsets.US_ASCII))) {
				throw new IOException("Artifact digest mismatch for " + plugin.get("id").getAsString());
			}
			PluginArtifact loaded = PluginArtifact.read(bytes, plugin.get("id").getAsString() + ".jar");
			List<String> signedDependencies = new ArrayList<>();
			plugin.getAsJsonArray("dependencies").forEach(
				value -> signedDependencies.add(value.getAsString()));
			List<String> embeddedDependencies = new ArrayList<>(loaded.metadata.dependencies);
			// Sorting makes the match order-insensitive while still counting repeats, so [b, a]
			// matches [a, b] but [a, a] does not match [a].
			Collections.sort(signedDependencies);
			Collections.sort(embeddedDependencies);
			if (!loaded.metadata.id.equals(plugin.get("id").getAsString()) ||
				!loaded.metadata.entrypoint.equals(plugin.get("entrypoint").getAsString()) ||
				!embeddedDependencies.equals(signedDependencies)) {
				throw new IOException("Artifact metadata does not match signed manifest");
			}
			artifacts.add(loaded);
		}
		return artifacts;
	}

	// Compact JWS envelope: header.payload.signature
	private JsonObject verifyManifest(String compact) throws Exception {
		// The -1 limit keeps empty trailing parts, so a string ending in a dot still counts as
		// three parts.
		String[] parts = compact.split("\\.", -1);
		if (parts.length != 3) {
			throw new IOException("Invalid manifest envelope");
		}
		JsonObject header = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[0]),
			StandardCharsets.UTF_8), JsonObject.class);
		// The header must name EdDSA, the manifest type, and the key id from
		// landerix.manifest.keyId, which defaults to primary.
		if (!"EdDSA".equals(header.get("alg").getAsString()) ||
			!"landerix-manifest+jws".equals(header.get("typ").getAsString()) ||
			!System.getProperty("landerix.manifest.keyId", "primary")
				.equals(header.get("kid").getAsString())) {
			throw new IOException("Unsupported manifest signature");
		}
		Signature verifier = Signature.getInstance("Ed25519", CRYPTO_PROVIDER);
		verifier.initVerify(manifestKey);
		// The signing input is the two encoded segments joined by a dot, exactly as received, as
		// JWS defines it.
		verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
			throw new IOException("Invalid manifest signature");
		}
		// The payload is decoded only after the signature has passed.
		JsonObject payload = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]),
			StandardCharsets.UTF_8), JsonObject.class);
		if (payload.get("schemaVersion").getAsInt() != 1) {
			throw new IOException("Expired or unsupported manifest");
		}
		// Rejects a manifest whose expiry is now or in the past; expiresAt must be ISO-8601
		// instant text.
		if (!Instant.parse(payload.get("expiresAt").getAsString()).isAfter(Instant.now())) {
			throw new IOException("Expired or unsupported manifest");
		}
		return payload;
	}

	/**
	 * Only the catalog call uses this, with authentication on, and any status other than 200
	 * throws IOException.
	 */
	private JsonObject getJson(URI uri, boolean authenticated) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(uri)
			.timeout(Duration.ofSeconds(20))
			.GET();
		if (authenticated) {
			request.header("Authorization", "Bearer " + apiKey);
		}
		HttpResponse<String> response = http.send(request.build(),
			HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (response.statusCode() != 200) {
			throw new IOException("LandeRix server returned HTTP " + response.statusCode());
		}
		return GSON.fromJson(response.body(), JsonObject.class);
	}

	private JsonObject postJson(URI uri) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(uri)
			.timeout(Duration.ofSeconds(20))
			.header("Authorization", "Bearer " + apiKey)
			.POST(HttpRequest.BodyPublishers.noBody())
			.build();
		HttpResponse<String> response = http.send(request,
			HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (response.statusCode() != 200) {
			throw new IOException("Artifact authorization returned HTTP " + response.statusCode());
		}
		return GSON.fromJson(response.body(), JsonObject.class);
	}

	private byte[] download(URI uri, int expectedSize) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(uri)
			.timeout(Duration.ofSeconds(30))
			.GET()
			.build();
		HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
		// The length must equal the signed size, and the cap check repeats the bound already
		// applied to expectedSize.
		if (response.statusCode() != 200 || response.body().length != expectedSize ||
			response.body().length > MAX_ARTIFACT_BYTES) {
			throw new IOException("Invalid artifact response");
		}
		return response.body();
	}

	/**
	 * The landerix.manifest.publicKey system property, when non-blank, takes precedence over the
	 * bundled PEM resource.
	 */
	private static PublicKey readManifestKey() throws Exception {
		String pem = System.getProperty("landerix.manifest.publicKey");
		if (pem == null || pem.trim().isEmpty()) {
			try (InputStream key = RemotePluginSource.class.getResourceAsStream(
				"/META-INF/landerix-manifest-public.pem")) {
				if (key == null) {
					throw new IOException("Missing pinned manifest public key");
				}
				pem = new String(key.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		// Strips the PEM armour and all whitespace, leaving base64 of an X.509
		// SubjectPublicKeyInfo.
		String encoded = pem.replace("-----BEGIN PUBLIC KEY-----", "")
			.replace("-----END PUBLIC KEY-----", "")
			.replaceAll("\\s", "");
		return KeyFactory.getInstance("Ed25519", CRYPTO_PROVIDER)
			.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
	}

	private static String hex(byte[] bytes) {
		StringBuilder output = new StringBuilder(bytes.length * 2);
		for (byte value : bytes) {
			// Writes two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64
			// characters.
			output.append(String.format("%02x", value));
		}
		return output.toString();
	}
}

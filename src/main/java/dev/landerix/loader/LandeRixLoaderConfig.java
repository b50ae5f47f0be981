/*
 * Declares a RuneLite config group with a single setting, the API key, listed first and masked as
 * secret.
 */
package dev.landerix.loader;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("landerix-loader")
public interface LandeRixLoaderConfig extends Config {
	@ConfigItem(
		keyName = "apiKey",
		name = "API key",
		description = "Loader key from repo.example",
		position = 0,
		secret = true
	)
	default String apiKey() {
		return "";
	}
}

// Stand-in for the game client's API, written for this project's build, tests and example; the client
// brings the real one.
package net.runelite.client.config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.inject.Singleton;

@Singleton
public class ConfigManager {
	private final Map<String, String> values = new ConcurrentHashMap<>();

	/**
	 * Each item method answers the value stored under its group and key name, read at each call so
	 * the config panel's changes show at once, else the interface's default.
	 */
	public <T extends Config> T getConfig(Class<T> type) {
		String group = type.getAnnotation(ConfigGroup.class).value();
		InvocationHandler handler = (proxy, method, args) -> {
			ConfigItem item = method.getAnnotation(ConfigItem.class);
			String value = item == null ? null : values.get(group + "." + item.keyName());
			// Returns the stored string unconverted, unlike the client, which converts it to the
			// method's return type.
			return value != null ? value : InvocationHandler.invokeDefault(proxy, method, args);
		};
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
	}

	public void setConfiguration(String group, String key, String value) {
		values.put(group + "." + key, value);
	}
}

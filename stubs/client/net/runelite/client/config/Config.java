// Stand-in for the game client's API, written for this project's build, tests and example; the client
// brings the real one.
package net.runelite.client.config;

public interface Config {
}

// Stands in for the Paper server API: what every plugin is.
package org.bukkit.plugin;

public abstract class Plugin {
}

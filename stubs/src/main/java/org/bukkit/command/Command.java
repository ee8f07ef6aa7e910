// Stands in for the Paper server API: a command as plugin.yml declares it, handed to its executor.
package org.bukkit.command;

/**
 * Empty here, while Paper's Command carries a name, aliases and usage.
 */
public class Command {
}

// Stands in for the Paper server API: how a player clicked.
package org.bukkit.event.block;

/**
 * Paper also has RIGHT_CLICK_AIR, LEFT_CLICK_AIR and PHYSICAL; this stub has only these two.
 */
public enum Action { RIGHT_CLICK_BLOCK, LEFT_CLICK_BLOCK }

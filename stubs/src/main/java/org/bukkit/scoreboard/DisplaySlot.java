// Stands in for the Paper server API: where an objective is shown.
package org.bukkit.scoreboard;

/**
 * Paper also has PLAYER_LIST and BELOW_NAME; this stub has only SIDEBAR.
 */
public enum DisplaySlot { SIDEBAR }

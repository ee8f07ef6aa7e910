// Stands in for the Paper server API: a boss bar's colour.
package org.bukkit.boss;

/**
 * Only RED here, while Paper has other bar colours too.
 */
public enum BarColor { RED }

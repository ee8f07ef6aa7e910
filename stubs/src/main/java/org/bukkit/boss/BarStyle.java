// Stands in for the Paper server API: a boss bar's style.
package org.bukkit.boss;

/**
 * Only SOLID here, while Paper also has segmented styles.
 */
public enum BarStyle { SOLID }

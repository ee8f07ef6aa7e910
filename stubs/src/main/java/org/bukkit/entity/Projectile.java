// Stands in for the Paper server API: an arrow or other projectile; it hits for whoever shot it.
package org.bukkit.entity;

public class Projectile implements Entity {
    private final Entity shooter;

    public Projectile(Entity shooter) {
        this.shooter = shooter;
    }

    public Entity getShooter() { return shooter; }
}

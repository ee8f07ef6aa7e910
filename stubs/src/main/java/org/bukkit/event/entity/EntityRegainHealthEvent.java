// Stands in for the Paper server API: an entity is about to regain health.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityRegainHealthEvent extends Event {
    /**
     * Only CUSTOM here; Paper's RegainReason has many more, such as REGEN and SATIATED.
     */
    public enum RegainReason { CUSTOM }

    private final Entity entity;
    private final double amount;
    private final RegainReason reason;

    public EntityRegainHealthEvent(Entity entity, double amount, RegainReason reason) {
        this.entity = entity;
        this.amount = amount;
        this.reason = reason;
    }

    public Entity getEntity() { return entity; }
    public double getAmount() { return amount; }
    public RegainReason getRegainReason() { return reason; }
}

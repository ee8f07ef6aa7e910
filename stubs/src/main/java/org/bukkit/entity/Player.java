// Stands in for the Paper server API: a player; what they receive is printed as "[NAME] ...".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class Player implements Entity, CommandSender {
    private final String name;
    private final UUID uniqueId;
    private boolean op;
    private boolean online;
    private Location location;
    private double health = 20.0;

    public Player(String name) {
        this.name = name;
        // as an offline-mode server makes it: the same for a name on every run
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uniqueId; }
    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public double getHealth() { return health; }

    public void setHealth(double health) {
        this.health = health;
        if (health <= 0) {
            show("died");
        }
    }

    // The stand-in has no potion effects and no hunger.
    public double getAbsorptionAmount() { return 0.0; }
    public int getFoodLevel() { return 20; }

    // An operator has every permission; the plugin's only permission is an operator's by default.
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    public void sendActionBar(String message) {
        show("action bar: " + message);
    }

    public void setScoreboard(Scoreboard scoreboard) {
        Objective sidebar = scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (sidebar == null) {
            show("sidebar cleared");
            return;
        }
        show("sidebar: " + sidebar.getDisplayName());
        for (String entry : sidebar.getEntries()) {
            show("  " + entry);
        }
    }

    public void show(String line) {
        Bukkit.getServer().print("[" + name + "] " + line);
    }
}

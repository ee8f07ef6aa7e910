// Stands in for the Paper server API: hands on to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    public static void setServer(Server running) { server = running; }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayer(UUID uniqueId) { return server.getPlayer(uniqueId); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static void broadcastMessage(String message) { server.broadcastMessage(message); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    /**
     * Color and style are ignored in this stub, unlike Paper, whose bar keeps both.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title);
    }
}

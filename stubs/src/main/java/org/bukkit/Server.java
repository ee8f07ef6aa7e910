// Stands in for the Paper server API: the server itself, with its worlds, players, plugins and scheduler.
// It is not the real server: it keeps only what the plugin uses, and prints what players receive.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager;
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long currentTick;

    public Server(File folder, PrintStream out) {
        this.out = out;
        this.pluginManager = new PluginManager(new File(folder, "plugins"));
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public long getCurrentTick() { return currentTick; }

    public World getWorld(String name) {
        World world = worlds.get(name);
        // An unknown name throws here, unlike Bukkit, whose getWorld returns null.
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    public World getWorld(UUID uid) {
        for (World world : worlds.values()) {
            if (world.getUID().equals(uid)) return world;
        }
        return null;
    }

    // Online players only, as on a real server.
    public Player getPlayer(String name) {
        // Only an exact name in any case matches here, whereas Bukkit's getPlayer also accepts a
        // unique name prefix.
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public Player getPlayer(UUID uniqueId) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(uniqueId)) return player;
        }
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.isOnline()) online.add(player);
        }
        return online;
    }

    public Player join(String name, boolean op, Location location) {
        Player player = players.computeIfAbsent(name, Player::new);
        player.setOp(op);
        player.setLocation(location);
        player.setOnline(true);
        return player;
    }

    public void broadcastMessage(String message) {
        // The message is only printed once to the output, not sent to each online player as on
        // Paper.
        print("[broadcast] " + message);
    }

    public void print(String line) {
        out.println(line);
    }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            task.tick(currentTick);
        }
        tasks.removeIf(BukkitRunnable::isCancelled);
    }

    public void stop() {
        pluginManager.disablePlugins();
        tasks.clear();
    }
}

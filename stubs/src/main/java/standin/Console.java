// Stands in for the Paper server: starts the stand-in server, loads the plugin jar, and lets typed lines play the players.
// It is not the real server; see the README for the lines it reads.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class Console implements CommandSender {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    // java standin.Console PLUGIN.jar: the server folder is the current one, the plugin's data in plugins/<name>/.
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        URL jar = new File(args[0]).toURI().toURL();
        server.getPluginManager().loadPlugin(new URLClassLoader(new URL[] {jar}, Console.class.getClassLoader()));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = in.readLine();
        while (console.run(line == null ? "stop" : line)) {
            line = in.readLine();
        }
    }

    // Runs one line; false once the server has stopped.
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) return true;
        server.print("> " + line.trim());
        try {
            if (words[0].startsWith("/")) {
                command(this, line.trim().substring(1));
            } else if (words[0].equals("stop")) {
                server.stop();
                return false;
            } else if (!serverLine(words)) {
                String afterName = line.stripLeading().substring(words[0].length()).stripLeading();
                playerLine(online(words[0]), words, afterName.substring(words[1].length()));
            }
        } catch (Exception e) {
            server.print("cannot run this line: " + e + (e.getCause() != null ? " caused by " + e.getCause() : ""));
        }
        return true;
    }

    private boolean serverLine(String[] words) throws InterruptedException {
        World world = server.getWorld("world");
        switch (words[0]) {
            case "join":
                int at = words.length > 2 && words[2].equals("op") ? 3 : 2;
                int x = words.length > at ? Integer.parseInt(words[at]) : 0;
                int z = words.length > at + 1 ? Integer.parseInt(words[at + 1]) : 0;
                float yaw = words.length > at + 2 ? Float.parseFloat(words[at + 2]) : 0;
                call(new PlayerJoinEvent(server.join(words[1], at == 3, new Location(world, x, z, yaw))));
                return true;
            case "quit":
                Player player = online(words[1]);
                call(new PlayerQuitEvent(player));
                player.setOnline(false);
                return true;
            case "tick":
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    server.tick();
                }
                return true;
            case "wait":
                for (long i = Math.round(Double.parseDouble(words[1]) * 20); i > 0; i--) {
                    server.tick();
                    Thread.sleep(50);
                }
                return true;
            case "flow":
                call(new BlockFromToEvent(block(world, words, 1).getRelative(BlockFace.valueOf(words[4].toUpperCase()))));
                return true;
            case "piston":
                Block piston = block(world, words, 1);
                BlockFace face = BlockFace.valueOf(words[4].toUpperCase());
                List<Block> moved = new ArrayList<>();
                Block next = piston;
                for (int i = words.length > 6 ? Integer.parseInt(words[6]) : 1; i > 0; i--) {
                    next = next.getRelative(face);
                    moved.add(next);
                }
                if (words[5].equals("push")) {
                    call(new BlockPistonExtendEvent(piston, face, moved));
                } else if (words[5].equals("pull")) {
                    call(new BlockPistonRetractEvent(piston, moved));
                } else {
                    throw new IllegalArgumentException("push or pull, not " + words[5]);
                }
                return true;
            case "explode":
                List<Block> blocks = new ArrayList<>();
                for (int i = 1; i + 2 < words.length; i += 3) {
                    blocks.add(block(world, words, i));
                }
                if (call(new EntityExplodeEvent(blocks))) {
                    blocks.forEach(block -> block.setType(Material.AIR));
                }
                return true;
            case "fall":
                call(new EntityChangeBlockEvent(block(world, words, 1)));
                return true;
            default:
                return false;
        }
    }

    private void playerLine(Player player, String[] words, String rest) {
        World world = player.getLocation().getWorld();
        switch (words[1].startsWith("/") ? "/" : words[1]) {
            case "/":
                command(player, (words[1] + rest).trim().substring(1));
                break;
            case "tab":
                String[] parts = rest.replaceFirst("^\\s*/", "").split(" ", -1);
                PluginCommand command = server.getPluginManager().getCommand(parts[0]);
                player.show("tab: " + command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
                break;
            case "chat":
                // This chat event runs on the console thread along with every other line, while
                // the real server usually fires it off the main thread.
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, rest.trim());
                if (call(chat)) {
                    server.print("[chat] " + chat.getLine());
                }
                break;
            case "move":
                float yaw = words.length > 4 ? Float.parseFloat(words[4]) : player.getLocation().getYaw();
                World to = words.length > 5 ? server.getWorld(words[5]) : world;
                Location location = new Location(to, Integer.parseInt(words[2]), Integer.parseInt(words[3]), yaw);
                if (call(new PlayerMoveEvent(player, player.getLocation(), location))) {
                    player.setLocation(location);
                }
                break;
            case "break":
                Block broken = block(world, words, 2);
                if (call(new BlockBreakEvent(player, broken))) {
                    broken.setType(Material.AIR);
                }
                break;
            case "place":
                Block placed = block(world, words, 2);
                if (call(new BlockPlaceEvent(player, placed))) {
                    placed.setType(words.length > 5 ? Material.valueOf(words[5].toUpperCase()) : Material.STONE);
                }
                break;
            case "use":
                Block used = block(world, words, 2);
                used.setType(Material.valueOf(words[5].toUpperCase()));
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, used));
                break;
            case "fill":
                call(new PlayerBucketFillEvent(player, block(world, words, 2), BlockFace.valueOf(words[5].toUpperCase())));
                break;
            case "empty":
                call(new PlayerBucketEmptyEvent(player, block(world, words, 2), BlockFace.valueOf(words[5].toUpperCase())));
                break;
            case "hit":
            case "shoot":
                Player other = online(words[2]);
                Entity damager = words[1].equals("shoot") ? new Projectile(player) : player;
                EntityDamageByEntityEvent damage = new EntityDamageByEntityEvent(damager, other, Double.parseDouble(words[3]));
                if (call(damage)) {
                    other.setHealth(Math.max(0.0, other.getHealth() - damage.getFinalDamage()));
                    if (other.getHealth() == 0.0) {
                        call(new PlayerDeathEvent(other));
                    }
                }
                break;
            case "die":
                player.setHealth(0.0);
                call(new PlayerDeathEvent(player));
                break;
            case "heal":
                double amount = Double.parseDouble(words[2]);
                if (call(new EntityRegainHealthEvent(player, amount, EntityRegainHealthEvent.RegainReason.CUSTOM))) {
                    // Health is capped at a fixed 20 here, where the real server caps it at the
                    // player's maximum health.
                    player.setHealth(Math.min(20.0, player.getHealth() + amount));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown line");
        }
    }

    private void command(CommandSender sender, String text) {
        String[] parts = text.trim().split("\\s+");
        PluginCommand command = server.getPluginManager().getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static Block block(World world, String[] words, int at) {
        return world.getBlockAt(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]));
    }

    // Runs the event through the plugins' handlers and prints how it ended; true when it was allowed.
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        server.print(event.isCancelled() ? "cancelled" : "allowed");
        return !event.isCancelled();
    }

    @Override
    public void sendMessage(String message) {
        server.print("[console] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission is granted here, even one whose default is false, which the real
        // server's console would not have.
        return true;
    }
}

/*
 * Runs a Bukkit plugin in which players form named groups, claim chunks for them, ally with other
 * groups and fight under a combat timer. All group state lives in in-memory maps and is mirrored
 * to groups.yml in the plugin data folder. onEnable reads config.yml, loads groups.yml, rebuilds
 * the chunk-to-group index and schedules a daily inactivity sweep; onDisable removes combat boss
 * bars, cancels their tasks and writes groups.yml once more. The /g command handler and the
 * inactivity sweep change membership, claims and alliances, keeping groups, playerGroups,
 * claimedChunks and the Group objects in step before each saveGroups call. Event listeners read
 * that state to cancel block, bucket, piston, flow, explosion and interaction events, block
 * friendly or safe-zone PvP, run per-player combat timers and redraw a rotating sidebar map of
 * nearby claims.
 */
package com.example.SimpleGroupsAndClaims;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.StringUtil;
import org.bukkit.util.Vector;

/**
 * One object serves as plugin, event listener, /g command executor and tab completer, so every
 * handler shares the maps below directly. All of them run on the server thread except the chat
 * handler, which Bukkit fires asynchronously.
 */
public class SimpleGroupsAndClaims extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Keyed by the exact, case-sensitive group name, so "Foo" and "foo" can both exist. A rename
     * has to re-key this map, because the Group object keeps its own copy of the name.
     */
    private Map<String, Group> groups = new HashMap<>();
    /**
     * Reverse index from a player's UUID to their group, holding leader, moderators and members
     * alike. Every command that adds or removes someone from a Group's role sets also updates this
     * map, and most handlers look a player up only here.
     */
    private Map<UUID, Group> playerGroups = new HashMap<>();
    /**
     * A player holds at most one invite; a newer invite from any group replaces the older one. The
     * value is a group name, so a rename rewrites these values.
     */
    private Map<UUID, String> pendingInvites = new HashMap<>();
    /**
     * Maps a target group's name to the names of the groups asking to ally with it. Names rather
     * than Group references are stored, so renames and deletions must rewrite both the keys and
     * the sets. Keys are removed when their set becomes empty.
     */
    private Map<String, Set<String>> pendingAllianceRequests = new HashMap<>();
    /**
     * Index from chunk to owning group, rebuilt from each Group's claims at enable. Claim, unclaim
     * and delete update both this map and the Group's claim set, so a lookup here answers
     * ownership without scanning groups.
     */
    private Map<Chunk, Group> claimedChunks = new HashMap<>();
    /**
     * Absence of an entry means the map is shown, because every reader uses getOrDefault(...,
     * true). This map is not saved, so the setting resets when the server restarts.
     */
    private Map<UUID, Boolean> mapToggled = new HashMap<>();
    /**
     * Yaw recorded at the last sidebar redraw, compared against the current yaw to detect a
     * quarter turn.
     */
    private Map<UUID, Float> lastYaw = new HashMap<>();
    /**
     * Last zone text shown in the action bar, so the move handler sends a new message only when
     * the text changes.
     */
    private Map<UUID, String> lastZone = new HashMap<>();
    /**
     * Absolute end time of each player's combat timer in epoch milliseconds. The timer task also
     * reads it as a token to tell whether a newer hit has replaced it.
     */
    private Map<UUID, Long> pvpTimers = new HashMap<>();
    private Map<UUID, BossBar> pvpBossBars = new HashMap<>();
    /**
     * Maps a victim's UUID to the UUID of the last player who damaged them, used only to name the
     * killer when a player logs out in combat.
     */
    private Map<UUID, UUID> lastDamager = new HashMap<>();
    /**
     * At most one repeating countdown task per player; startPvpTimer cancels the old one before
     * storing a new one.
     */
    private Map<UUID, BukkitRunnable> pvpTimerTasks = new HashMap<>();
    /**
     * Admin-set chunks where building, liquid flow, pistons, explosions and some PvP are blocked.
     * Membership counts only for worlds with the NORMAL environment, as isSpawnSafeZone enforces.
     */
    private Set<Chunk> spawnSafeZones = new HashSet<>();
    /**
     * Admin-set chunks with the same block protections as safe zones but no PvP rule. Like the
     * safe zones, they only apply in NORMAL worlds.
     */
    private Set<Chunk> neutralZones = new HashSet<>();
    private File groupsFile;
    private FileConfiguration groupsConfig;
    private FileConfiguration config;
    private int startingClaims;
    private int claimGrowthPerWeek;
    /**
     * Stored in milliseconds after loadConfig multiplies the configured seconds by 1000.
     */
    private long pvpTimerDuration; // in milliseconds
    private int minGroupNameLength;
    private int maxGroupNameLength;
    private List<String> groupNameBlacklist;
    /**
     * Converted to milliseconds only inside checkInactivity.
     */
    private long inactivityDays; // in days
    /**
     * Side length of the sidebar map in chunks, which gives 9 rows of 9 cells.
     */
    private final int MAP_SIZE = 9;
    /**
     * Integer division gives 4, so the map spans offsets -4 through 4 around the player's chunk,
     * and updateScoreboardsForChunk uses the same radius to decide whose map to redraw.
     */
    private final int MAP_RADIUS = MAP_SIZE / 2;

    @Override
    public void onEnable() {
        // Registers this object for every @EventHandler method below. The two following lines bind
        // /g, which must be declared in the plugin descriptor for getCommand to find it.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("g").setExecutor(this);
        getCommand("g").setTabCompleter(this);
        // Configuration is read before groups are loaded, and the claimedChunks index is built
        // only after loadGroups has filled groups.
        loadConfig();
        loadGroups();
        // claimedChunks is not saved on its own; it is derived here from each group's claim set,
        // so the two stay consistent from startup.
        for (Group group : groups.values()) {
            for (Chunk chunk : group.getClaims()) {
                claimedChunks.put(chunk, group);
            }
        }
        // Schedule inactivity check
        new BukkitRunnable() {
            @Override
            public void run() {
                // Scheduled with runTaskTimer on the main thread with a delay of 0, so a sweep
                // runs right after enabling and then every 1,728,000 ticks, which at 20 ticks per
                // second is 24 hours.
                checkInactivity();
            }
        }.runTaskTimer(this, 0, 1728000L); // 24 hours in ticks
    }

    /**
     * Boss bars are detached from their players before the map is cleared, and countdown tasks are
     * cancelled so none runs after shutdown. groups.yml is then written with the final state.
     */
    @Override
    public void onDisable() {
        // Clear boss bars
        for (BossBar bar : pvpBossBars.values()) {
            bar.removeAll();
        }
        pvpBossBars.clear();
        // Cancel tasks
        for (BukkitRunnable task : pvpTimerTasks.values()) {
            task.cancel();
        }
        pvpTimerTasks.clear();
        saveGroups();
    }

    /**
     * Reads tunables from config.yml with built-in defaults, then clamps them into usable ranges.
     * It is called at enable and again by /g reload, which is why it overwrites every field each
     * time.
     */
    private void loadConfig() {
        // Writes the bundled config.yml into the data folder only when that file is missing, so
        // edits an admin has made are kept.
        saveDefaultConfig();
        config = getConfig();
        startingClaims = config.getInt("group.starting-claims", 10);
        claimGrowthPerWeek = config.getInt("group.claim-growth-per-week", 2);
        // The config value is in seconds. For example the default 15 becomes 15,000 ms, and a
        // configured 30 becomes 30,000 ms.
        pvpTimerDuration = config.getLong("pvp.timer-duration-seconds", 15) * 1000L;
        minGroupNameLength = config.getInt("group.name.min-length", 3);
        maxGroupNameLength = config.getInt("group.name.max-length", 20);
        groupNameBlacklist = config.getStringList("group.name.blacklist");
        inactivityDays = config.getLong("group.inactivity-days", 30);
        // Validate configuration
        if (startingClaims < 0) { startingClaims = 0; }
        if (claimGrowthPerWeek < 0) { claimGrowthPerWeek = 0; }
        if (pvpTimerDuration < 0) { pvpTimerDuration = 0; }
        // Keeps the minimum name length at 1 or more so an empty name is never allowed.
        if (minGroupNameLength < 1) { minGroupNameLength = 1; }
        // If the bounds are inverted, for example min 5 and max 3, max is raised to 5, which
        // leaves exactly one allowed length.
        if (maxGroupNameLength < minGroupNameLength) { maxGroupNameLength = minGroupNameLength; }
        if (inactivityDays < 0) { inactivityDays = 0; }
    }

    /**
     * Rebuilds groups, playerGroups, invites, alliance requests and both zone sets from
     * groups.yml, creating an empty file if none exists. Groups are read in a first pass and
     * alliances in a second, because an ally may be listed under a key that appears later in the
     * file and must already exist as a Group object before it can be referenced.
     */
    private void loadGroups() {
        groupsFile = new File(getDataFolder(), "groups.yml");
        if (!groupsFile.exists()) {
            try {
                groupsFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Failed to create groups.yml: " + e.getMessage());
            }
        }
        // Loading an empty or newly created file yields no keys, so the loops below simply do
        // nothing.
        groupsConfig = YamlConfiguration.loadConfiguration(groupsFile);
        for (String groupName : groupsConfig.getKeys(false)) {
            // Top-level keys are group names except for these four reserved section names, which
            // the save method writes alongside the groups and which are read separately below.
            if (groupName.equals("pending_invites") || groupName.equals("pending_alliance_requests") || groupName.equals("spawn_safe_zones") || groupName.equals("neutral_zones")) continue;
            ConfigurationSection section = groupsConfig.getConfigurationSection(groupName);
            UUID leader = UUID.fromString(section.getString("leader"));
            List<UUID> members = new ArrayList<>();
            for (String uuidStr : section.getStringList("members")) {
                members.add(UUID.fromString(uuidStr));
            }
            List<UUID> moderators = new ArrayList<>();
            for (String uuidStr : section.getStringList("moderators")) {
                moderators.add(UUID.fromString(uuidStr));
            }
            Set<Chunk> claims = new HashSet<>();
            // Each claim is stored as "worldUUID:x:z" in chunk coordinates. For example "…:12:-3"
            // becomes chunk x=12, z=-3 in that world.
            for (String claimStr : section.getStringList("claims")) {
                String[] parts = claimStr.split(":");
                UUID worldUUID = UUID.fromString(parts[0]);
                int x = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);
                World world = Bukkit.getWorld(worldUUID);
                // When the world is not loaded, the claim is left out. The next saveGroups then
                // writes the group without it.
                if (world != null) {
                    claims.add(world.getChunkAt(x, z));
                }
            }
            // A group with no stored creation time gets the current time, so its claim growth
            // counts from this load.
            long creationTime = section.getLong("creationTime", System.currentTimeMillis());
            Map<UUID, Long> lastActive = new HashMap<>();
            // last-active is a subsection mapping each UUID string to the epoch millisecond of
            // that player's last join or quit. checkInactivity compares against these values.
            ConfigurationSection activeSection = section.getConfigurationSection("last-active");
            if (activeSection != null) {
                for (String uuidStr : activeSection.getKeys(false)) {
                    lastActive.put(UUID.fromString(uuidStr), activeSection.getLong(uuidStr));
                }
            }
            // The color is stored as a ChatColor enum name. A missing name leaves WHITE, and an
            // unknown name is logged and also leaves WHITE.
            ChatColor groupColor = ChatColor.WHITE;
            String colorName = section.getString("color");
            if (colorName != null) {
                try {
                    groupColor = ChatColor.valueOf(colorName);
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid color for group " + groupName + ": " + colorName);
                }
            }
            Group group = new Group(groupName, leader, members, moderators, claims, creationTime, lastActive, groupColor);
            groups.put(groupName, group);
            // The reverse index is filled for all three roles. The leader is put last, but every
            // role maps to the same group, so the order does not change the result.
            for (UUID member : members) {
                playerGroups.put(member, group);
            }
            for (UUID moderator : moderators) {
                playerGroups.put(moderator, group);
            }
            playerGroups.put(leader, group);
        }
        // Second pass: every group now exists in groups, so ally names can be turned into
        // references.
        for (String groupName : groupsConfig.getKeys(false)) {
            if (groupName.equals("pending_invites") || groupName.equals("pending_alliance_requests") || groupName.equals("spawn_safe_zones") || groupName.equals("neutral_zones")) continue;
            ConfigurationSection section = groupsConfig.getConfigurationSection(groupName);
            List<String> allyNames = section.getStringList("allies");
            Group group = groups.get(groupName);
            // Names that no longer match a loaded group are dropped. Each group's list is read on
            // its own, so an alliance listed on only one side loads one-sided.
            Set<Group> allies = allyNames.stream()
                    .map(groups::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            group.setAllies(allies);
        }
        // An invite to a group that no longer exists is discarded rather than kept as a dangling
        // name.
        ConfigurationSection invitesSection = groupsConfig.getConfigurationSection("pending_invites");
        if (invitesSection != null) {
            for (String key : invitesSection.getKeys(false)) {
                UUID playerUUID = UUID.fromString(key);
                String groupName = invitesSection.getString(key);
                if (groups.containsKey(groupName)) {
                    pendingInvites.put(playerUUID, groupName);
                }
            }
        }
        // Requests are kept only when both the target and the requester still exist, and an empty
        // set is never stored. This matches the rule the accept and deny branches keep when they
        // remove a key once its set is empty.
        ConfigurationSection alliancesSection = groupsConfig.getConfigurationSection("pending_alliance_requests");
        if (alliancesSection != null) {
            for (String targetGroupName : alliancesSection.getKeys(false)) {
                if (!groups.containsKey(targetGroupName)) continue;
                List<String> requesters = alliancesSection.getStringList(targetGroupName);
                Set<String> validRequesters = requesters.stream()
                        .filter(groups::containsKey)
                        .collect(Collectors.toSet());
                if (!validRequesters.isEmpty()) {
                    pendingAllianceRequests.put(targetGroupName, validRequesters);
                }
            }
        }
        // Safe-zone chunks use the same "worldUUID:x:z" form as claims, listed under a "chunks"
        // key. Entries for unloaded worlds are skipped.
        ConfigurationSection safeZonesSection = groupsConfig.getConfigurationSection("spawn_safe_zones");
        if (safeZonesSection != null) {
            for (String zoneStr : safeZonesSection.getStringList("chunks")) {
                String[] parts = zoneStr.split(":");
                UUID worldUUID = UUID.fromString(parts[0]);
                int x = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);
                World world = Bukkit.getWorld(worldUUID);
                if (world != null) {
                    spawnSafeZones.add(world.getChunkAt(x, z));
                }
            }
        }
        // Neutral-zone chunks are read exactly like the safe zones above.
        ConfigurationSection neutralZonesSection = groupsConfig.getConfigurationSection("neutral_zones");
        if (neutralZonesSection != null) {
            for (String zoneStr : neutralZonesSection.getStringList("chunks")) {
                String[] parts = zoneStr.split(":");
                UUID worldUUID = UUID.fromString(parts[0]);
                int x = Integer.parseInt(parts[1]);
                int z = Integer.parseInt(parts[2]);
                World world = Bukkit.getWorld(worldUUID);
                if (world != null) {
                    neutralZones.add(world.getChunkAt(x, z));
                }
            }
        }
    }

    /**
     * Writes the whole in-memory state into groupsConfig and then to disk, synchronously on the
     * calling thread. createSection replaces any existing section with the same key, so each call
     * overwrites what was there. A section whose group was deleted or renamed is not touched by
     * this loop, which is why the delete, rename and inactivity paths also null out the old key
     * themselves.
     */
    private void saveGroups() {
        for (Group group : groups.values()) {
            ConfigurationSection section = groupsConfig.createSection(group.getName());
            section.set("leader", group.getLeader().toString());
            List<String> members = new ArrayList<>();
            for (UUID member : group.getMembers()) {
                members.add(member.toString());
            }
            section.set("members", members);
            List<String> moderators = new ArrayList<>();
            for (UUID moderator : group.getModerators()) {
                moderators.add(moderator.toString());
            }
            section.set("moderators", moderators);
            List<String> claims = new ArrayList<>();
            for (Chunk chunk : group.getClaims()) {
                // Uses the same "worldUUID:x:z" layout that loadGroups splits on ':'.
                claims.add(chunk.getWorld().getUID().toString() + ":" + chunk.getX() + ":" + chunk.getZ());
            }
            section.set("claims", claims);
            section.set("creationTime", group.getCreationTime());
            ConfigurationSection activeSection = section.createSection("last-active");
            for (Map.Entry<UUID, Long> entry : group.getLastActive().entrySet()) {
                activeSection.set(entry.getKey().toString(), entry.getValue());
            }
            // Allies are saved by name; the second pass of loadGroups turns them back into
            // references.
            List<String> allies = group.getAllies().stream()
                    .map(Group::getName)
                    .collect(Collectors.toList());
            section.set("allies", allies);
            // The enum name is written, so ChatColor.valueOf can read it back on the next load.
            section.set("color", group.getGroupColor().name());
        }
        // Because createSection replaces the old section, invites that were accepted or removed
        // since the last save disappear from the file.
        ConfigurationSection invitesSection = groupsConfig.createSection("pending_invites");
        for (Map.Entry<UUID, String> entry : pendingInvites.entrySet()) {
            invitesSection.set(entry.getKey().toString(), entry.getValue());
        }
        ConfigurationSection alliancesSection = groupsConfig.createSection("pending_alliance_requests");
        for (Map.Entry<String, Set<String>> entry : pendingAllianceRequests.entrySet()) {
            // Each set is copied into a list so the YAML layer writes it as a plain list, which
            // loadGroups reads back with getStringList.
            alliancesSection.set(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        ConfigurationSection safeZonesSection = groupsConfig.createSection("spawn_safe_zones");
        List<String> safeZones = new ArrayList<>();
        for (Chunk chunk : spawnSafeZones) {
            safeZones.add(chunk.getWorld().getUID().toString() + ":" + chunk.getX() + ":" + chunk.getZ());
        }
        safeZonesSection.set("chunks", safeZones);
        ConfigurationSection neutralZonesSection = groupsConfig.createSection("neutral_zones");
        List<String> neutralZones = new ArrayList<>();
        for (Chunk chunk : this.neutralZones) {
            neutralZones.add(chunk.getWorld().getUID().toString() + ":" + chunk.getX() + ":" + chunk.getZ());
        }
        neutralZonesSection.set("chunks", neutralZones);
        // A failed write is only logged. The in-memory state stays as it is and is written again
        // on the next save.
        try {
            groupsConfig.save(groupsFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save groups.yml: " + e.getMessage());
        }
    }

    /**
     * Checks a proposed name in a fixed order and tells the player the first rule it breaks.
     * Length bounds are inclusive, so with min 3 and max 20, "ab" is rejected and "abc" passes.
     * Whether the name is already taken is checked by the caller, not here.
     */
    private boolean isValidGroupName(String name, Player player) {
        if (name.length() < minGroupNameLength) {
            player.sendMessage(ChatColor.RED + "Group name must be at least " + minGroupNameLength + " characters long.");
            return false;
        }
        if (name.length() > maxGroupNameLength) {
            player.sendMessage(ChatColor.RED + "Group name cannot exceed " + maxGroupNameLength + " characters.");
            return false;
        }
        // A dot is the default path separator in Bukkit configuration, so a name such as "a.b"
        // would be saved as nested sections and could not be read back as one group key.
        if (name.contains(".")) {
            player.sendMessage(ChatColor.RED + "Group name cannot contain dots.");
            return false;
        }
        // The blacklist is matched against the whole name without regard to case, so "Admin"
        // matches an entry "admin", while "admins" does not.
        if (groupNameBlacklist.stream().anyMatch(name::equalsIgnoreCase)) {
            player.sendMessage(ChatColor.RED + "Group name is not allowed.");
            return false;
        }
        return true;
    }

    /**
     * Daily sweep over every group. Inactive members are kicked, inactive moderators are demoted,
     * and a group whose leader is inactive and whose member and moderator sets end up empty is
     * deleted. A player with no last-active entry counts as inactive. Changes are collected into
     * lists before they are applied, so none of the sets being iterated is modified during its
     * loop.
     */
    private void checkInactivity() {
        long currentTime = System.currentTimeMillis();
        // Converts days to milliseconds: 30 days is 30 × 86,400,000 = 2,592,000,000 ms. With
        // inactivityDays 0, any gap above 0 ms counts as inactive.
        long inactivityMillis = inactivityDays * 24L * 60L * 60L * 1000L;
        List<String> groupsToDelete = new ArrayList<>();
        for (Group group : groups.values()) {
            // Check members for inactivity
            List<UUID> membersToKick = new ArrayList<>();
            for (UUID member : group.getMembers()) {
                Long lastActive = group.getLastActive().get(member);
                // The comparison is strict, so a player whose last activity is exactly the
                // threshold away is kept.
                if (lastActive == null || (currentTime - lastActive) > inactivityMillis) {
                    membersToKick.add(member);
                }
            }
            // Check moderators for inactivity
            List<UUID> moderatorsToDemote = new ArrayList<>();
            for (UUID moderator : group.getModerators()) {
                Long lastActive = group.getLastActive().get(moderator);
                if (lastActive == null || (currentTime - lastActive) > inactivityMillis) {
                    moderatorsToDemote.add(moderator);
                }
            }
            // Check leader for inactivity
            Long leaderLastActive = group.getLastActive().get(group.getLeader());
            // The leader is never kicked or demoted by this sweep; their inactivity only counts
            // toward deleting the group.
            boolean leaderInactive = leaderLastActive == null || (currentTime - leaderLastActive) > inactivityMillis;
            // Kick inactive members
            for (UUID member : membersToKick) {
                // Only the role set and the reverse index are updated here; the kicked player's
                // last-active entry stays in the group's map.
                group.getMembers().remove(member);
                playerGroups.remove(member);
                Player memberPlayer = Bukkit.getPlayer(member);
                if (memberPlayer != null) {
                    memberPlayer.sendMessage(ChatColor.RED + "You have been kicked from " + group.getName() + " due to inactivity.");
                }
                getLogger().info("Kicked member " + member + " from " + group.getName() + " due to inactivity.");
            }
            // Demote inactive moderators to members
            for (UUID moderator : moderatorsToDemote) {
                group.getModerators().remove(moderator);
                playerGroups.put(moderator, group); // Still in group
                group.getMembers().add(moderator); // Add to members instead
                Player modPlayer = Bukkit.getPlayer(moderator);
                if (modPlayer != null) {
                    modPlayer.sendMessage(ChatColor.RED + "You have been demoted from moderator in " + group.getName() + " due to inactivity.");
                }
                getLogger().info("Demoted moderator " + moderator + " from " + group.getName() + " due to inactivity.");
            }
            // Delete group if all members, moderators, and leader are inactive
            if (leaderInactive && group.getMembers().isEmpty() && group.getModerators().isEmpty()) {
                groupsToDelete.add(group.getName());
                // Claims are dropped from the index first, so the redraw inside
                // updateScoreboardsForChunk shows those chunks as unclaimed.
                for (Chunk c : group.getClaims()) {
                    claimedChunks.remove(c);
                    updateScoreboardsForChunk(c);
                }
                // Iterates over a copy of the ally set and removes this group from every ally's
                // own set, so no surviving group keeps a reference to it.
                for (Group ally : new HashSet<>(group.getAllies())) {
                    ally.getAllies().remove(group);
                }
                // Invites to the group are dropped, then requests aimed at it, then the group's
                // name in every other group's request set.
                pendingInvites.entrySet().removeIf(entry -> entry.getValue().equals(group.getName()));
                pendingAllianceRequests.remove(group.getName());
                pendingAllianceRequests.values().forEach(set -> set.remove(group.getName()));
                playerGroups.remove(group.getLeader());
                // Clears the YAML section here because saveGroups only rewrites groups that still
                // exist in memory.
                groupsConfig.set(group.getName(), null);
                getLogger().info("Deleted group " + group.getName() + " due to inactivity of all members, moderators, and leader.");
            }
        }
        // Process group deletions
        for (String groupName : groupsToDelete) {
            groups.remove(groupName);
            Bukkit.broadcastMessage(ChatColor.YELLOW + "Group " + groupName + " has been deleted due to inactivity.");
        }
        // Saves once after the sweep, even when nothing changed.
        saveGroups();
    }

    /**
     * Dispatches /g subcommands for players only; console senders get a message and nothing else.
     * The subcommand is lower-cased, but group names, player names and colors keep the case the
     * player typed. The sender's group is looked up once before the switch, every branch that
     * changes saved state ends with saveGroups, and the method always returns true so Bukkit never
     * prints the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player player = (Player) sender;
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }
        String sub = args[0].toLowerCase();
        // Null when the sender belongs to no group. Each branch checks that before using it.
        Group playerGroup = playerGroups.get(player.getUniqueId());
        switch (sub) {
            case "create":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g create <name>");
                    return true;
                }
                String name = args[1];
                // The existence check is an exact HashMap lookup, so a name differing only in case
                // is treated as free.
                if (groups.containsKey(name)) {
                    player.sendMessage(ChatColor.RED + "Group already exists.");
                    return true;
                }
                if (playerGroup != null) {
                    player.sendMessage(ChatColor.RED + "You are already in a group.");
                    return true;
                }
                if (!isValidGroupName(name, player)) {
                    return true;
                }
                // A new group starts with empty member, moderator and claim sets. Its creation
                // time starts the weekly claim-growth clock, and the creator is stamped as active
                // so the sweep does not remove the group.
                Group newGroup = new Group(name, player.getUniqueId(), new ArrayList<>(), new ArrayList<>(), new HashSet<>(), System.currentTimeMillis(), new HashMap<>(), ChatColor.WHITE);
                newGroup.getLastActive().put(player.getUniqueId(), System.currentTimeMillis());
                groups.put(name, newGroup);
                playerGroups.put(player.getUniqueId(), newGroup);
                player.sendMessage(ChatColor.GREEN + "Group " + name + " created.");
                Bukkit.broadcastMessage(ChatColor.YELLOW + player.getName() + " has created the group: " + name);
                saveGroups();
                break;
            // Leader-only rename. The same Group object is kept, so claimedChunks, playerGroups
            // and ally sets, which hold references, need no change. Only the structures keyed by
            // or holding the name are rewritten: groups, invite values, alliance request keys and
            // sets, and the old YAML section.
            case "rename":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g rename <newname>");
                    return true;
                }
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                if (!playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Only the leader can rename the group.");
                    return true;
                }
                String newName = args[1];
                if (groups.containsKey(newName)) {
                    player.sendMessage(ChatColor.RED + "A group with that name already exists.");
                    return true;
                }
                if (!isValidGroupName(newName, player)) {
                    return true;
                }
                String oldName = playerGroup.getName();
                groups.remove(oldName);
                playerGroup.setName(newName);
                groups.put(newName, playerGroup);
                // Every pending invite that named the old group now names the new one, so an
                // invited player must accept with the new name.
                pendingInvites.replaceAll((uuid, groupName) -> groupName.equals(oldName) ? newName : groupName);
                // Each requester set is rebuilt as a new HashSet with the old name swapped for the
                // new one wherever it appears.
                pendingAllianceRequests.replaceAll((target, requesters) -> {
                    Set<String> updated = new HashSet<>(requesters);
                    if (updated.contains(oldName)) {
                        updated.remove(oldName);
                        updated.add(newName);
                    }
                    return updated;
                });
                // Requests aimed at this group move from the old key to the new one.
                Set<String> pendingForGroup = pendingAllianceRequests.remove(oldName);
                if (pendingForGroup != null) {
                    pendingAllianceRequests.put(newName, pendingForGroup);
                }
                for (Group ally : playerGroup.getAllies()) {
                    ally.getAllies().remove(playerGroup);
                    ally.getAllies().add(playerGroup);
                }
                // Without clearing the old section, it would stay in groups.yml alongside the new
                // one and load as a separate group on the next start.
                groupsConfig.set(oldName, null);
                player.sendMessage(ChatColor.GREEN + "Group renamed to " + newName + ".");
                Bukkit.broadcastMessage(ChatColor.YELLOW + player.getName() + " has renamed their group from " + oldName + " to " + newName);
                saveGroups();
                break;
            // Leaders and moderators may invite an online player who is in no group. The invite
            // replaces any earlier invite that player had, is saved, and lasts until accepted or
            // until the inviting group is deleted.
            case "invite":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g invite <player>");
                    return true;
                }
                if (playerGroup == null || (!playerGroup.getLeader().equals(player.getUniqueId()) && !playerGroup.getModerators().contains(player.getUniqueId()))) {
                    player.sendMessage(ChatColor.RED + "You must be the leader or a moderator to invite.");
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                if (playerGroups.containsKey(target.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is already in a group.");
                    return true;
                }
                // Only the group name is stored, so the invite survives a restart and follows a
                // rename.
                pendingInvites.put(target.getUniqueId(), playerGroup.getName());
                target.sendMessage(ChatColor.GREEN + "You have been invited to " + playerGroup.getName() + ". Use /g accept " + playerGroup.getName());
                player.sendMessage(ChatColor.GREEN + "Invited " + target.getName());
                saveGroups();
                break;
            // Joins the group named in the player's one pending invite. The typed name must equal
            // the stored one exactly, including case.
            case "accept":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g accept <group>");
                    return true;
                }
                if (playerGroup != null) {
                    player.sendMessage(ChatColor.RED + "You are already in a group.");
                    return true;
                }
                String inviteGroup = args[1];
                if (!pendingInvites.getOrDefault(player.getUniqueId(), "").equals(inviteGroup)) {
                    player.sendMessage(ChatColor.RED + "No pending invite for that group.");
                    return true;
                }
                // Looked up again so a group that no longer exists yields a message instead of a
                // join.
                Group groupToJoin = groups.get(inviteGroup);
                if (groupToJoin == null) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                // New players join as plain members and are stamped active at once, so the
                // inactivity sweep counts from now.
                groupToJoin.getMembers().add(player.getUniqueId());
                groupToJoin.getLastActive().put(player.getUniqueId(), System.currentTimeMillis());
                playerGroups.put(player.getUniqueId(), groupToJoin);
                pendingInvites.remove(player.getUniqueId());
                player.sendMessage(ChatColor.GREEN + "Joined " + inviteGroup);
                saveGroups();
                break;
            // Leader-only removal of an online player who is a member or moderator. The player is
            // taken out of both role sets, the last-active map and the reverse index. Offline
            // players cannot be targeted, because the target is resolved with Bukkit.getPlayer.
            case "kick":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g kick <player>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to kick.");
                    return true;
                }
                Player kickTarget = Bukkit.getPlayer(args[1]);
                if (kickTarget == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                if (!playerGroup.getMembers().contains(kickTarget.getUniqueId()) && !playerGroup.getModerators().contains(kickTarget.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player not in your group.");
                    return true;
                }
                if (kickTarget.getUniqueId().equals(playerGroup.getLeader())) {
                    player.sendMessage(ChatColor.RED + "You cannot kick the group leader.");
                    return true;
                }
                playerGroup.getMembers().remove(kickTarget.getUniqueId());
                playerGroup.getModerators().remove(kickTarget.getUniqueId());
                playerGroup.getLastActive().remove(kickTarget.getUniqueId());
                playerGroups.remove(kickTarget.getUniqueId());
                kickTarget.sendMessage(ChatColor.RED + "You have been kicked from " + playerGroup.getName());
                player.sendMessage(ChatColor.GREEN + "Kicked " + kickTarget.getName());
                saveGroups();
                break;
            // Leader-only, and only plain members can be promoted. The player moves from the
            // member set to the moderator set, so each player holds one role.
            case "promote":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g promote <player>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to promote.");
                    return true;
                }
                Player promoteTarget = Bukkit.getPlayer(args[1]);
                if (promoteTarget == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                if (!playerGroup.getMembers().contains(promoteTarget.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is not a member of your group.");
                    return true;
                }
                if (playerGroup.getModerators().contains(promoteTarget.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is already a moderator.");
                    return true;
                }
                playerGroup.getMembers().remove(promoteTarget.getUniqueId());
                playerGroup.getModerators().add(promoteTarget.getUniqueId());
                player.sendMessage(ChatColor.GREEN + promoteTarget.getName() + " has been promoted to moderator.");
                promoteTarget.sendMessage(ChatColor.GREEN + "You have been promoted to moderator in " + playerGroup.getName() + ".");
                saveGroups();
                break;
            // Leader-only. A moderator moves back to the member set, mirroring promote.
            case "demote":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g demote <player>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to demote.");
                    return true;
                }
                Player demoteTarget = Bukkit.getPlayer(args[1]);
                if (demoteTarget == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                if (!playerGroup.getModerators().contains(demoteTarget.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is not a moderator in your group.");
                    return true;
                }
                playerGroup.getModerators().remove(demoteTarget.getUniqueId());
                playerGroup.getMembers().add(demoteTarget.getUniqueId());
                player.sendMessage(ChatColor.GREEN + demoteTarget.getName() + " has been demoted to member.");
                demoteTarget.sendMessage(ChatColor.RED + "You have been demoted to member in " + playerGroup.getName() + ".");
                saveGroups();
                break;
            // Hands leadership to an online member or moderator. The new leader is removed from
            // both role sets, since the leader is stored only in the leader field, and the old
            // leader joins the member set. playerGroups needs no change because both players stay
            // in the same group.
            case "transfer":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g transfer <player>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to transfer leadership.");
                    return true;
                }
                Player newLeader = Bukkit.getPlayer(args[1]);
                if (newLeader == null) {
                    player.sendMessage(ChatColor.RED + "Player not found.");
                    return true;
                }
                if (!playerGroup.getMembers().contains(newLeader.getUniqueId()) && !playerGroup.getModerators().contains(newLeader.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Player is not in your group.");
                    return true;
                }
                playerGroup.setLeader(newLeader.getUniqueId());
                playerGroup.getMembers().remove(newLeader.getUniqueId());
                playerGroup.getModerators().remove(newLeader.getUniqueId());
                playerGroup.getMembers().add(player.getUniqueId());
                player.sendMessage(ChatColor.GREEN + "Leadership transferred to " + newLeader.getName() + ".");
                newLeader.sendMessage(ChatColor.GREEN + "You are now the leader of " + playerGroup.getName() + ".");
                Bukkit.broadcastMessage(ChatColor.YELLOW + player.getName() + " has transferred leadership of " + playerGroup.getName() + " to " + newLeader.getName() + ".");
                saveGroups();
                break;
            // Leaders are refused, because a group must always have one; they have to transfer or
            // delete first. Anyone else is removed from both role sets, the last-active map and
            // the reverse index.
            case "leave":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                if (playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Leaders cannot leave. Use /g delete or /g transfer instead.");
                    return true;
                }
                playerGroup.getMembers().remove(player.getUniqueId());
                playerGroup.getModerators().remove(player.getUniqueId());
                playerGroup.getLastActive().remove(player.getUniqueId());
                playerGroups.remove(player.getUniqueId());
                player.sendMessage(ChatColor.GREEN + "You have left the group.");
                saveGroups();
                break;
            // Leader-only deletion. It undoes the group everywhere it is referenced: claims in the
            // index, ally links, invites, alliance requests, the reverse index for all three
            // roles, the groups map and its YAML section. These are the same steps the inactivity
            // sweep takes for a deleted group.
            case "delete":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                if (!playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Only the leader can delete the group.");
                    return true;
                }
                // Each chunk is removed from the index before the maps are redrawn, so nearby
                // players see it as unclaimed at once.
                for (Chunk c : playerGroup.getClaims()) {
                    claimedChunks.remove(c);
                    updateScoreboardsForChunk(c);
                }
                // A copy of the ally set is iterated while each ally drops its link to this group.
                for (Group ally : new HashSet<>(playerGroup.getAllies())) {
                    ally.getAllies().remove(playerGroup);
                }
                pendingInvites.entrySet().removeIf(entry -> entry.getValue().equals(playerGroup.getName()));
                pendingAllianceRequests.remove(playerGroup.getName());
                pendingAllianceRequests.values().forEach(set -> set.remove(playerGroup.getName()));
                // The reverse-index entries are cleared here, while the role sets still list the
                // players.
                for (UUID member : playerGroup.getMembers()) {
                    playerGroups.remove(member);
                }
                for (UUID moderator : playerGroup.getModerators()) {
                    playerGroups.remove(moderator);
                }
                playerGroups.remove(playerGroup.getLeader());
                String groupName = playerGroup.getName();
                groups.remove(groupName);
                groupsConfig.set(groupName, null);
                player.sendMessage(ChatColor.GREEN + "Group deleted.");
                Bukkit.broadcastMessage(ChatColor.YELLOW + player.getName() + " has destroyed their group: " + groupName);
                saveGroups();
                break;
            // Leader-only request to ally with another group by exact name. The request is stored
            // under the target's name, so repeated requests collapse into one entry. The target
            // leader is told only if online, but the request is saved and can be accepted later.
            case "allyrequest":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g allyrequest <group>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to request alliance.");
                    return true;
                }
                String targetName = args[1];
                if (!groups.containsKey(targetName)) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                Group targetGroup = groups.get(targetName);
                if (targetGroup == playerGroup) {
                    player.sendMessage(ChatColor.RED + "Cannot ally your own group.");
                    return true;
                }
                if (playerGroup.getAllies().contains(targetGroup)) {
                    player.sendMessage(ChatColor.RED + "Already allied with " + targetName + ".");
                    return true;
                }
                // computeIfAbsent creates the target's set on the first request, keeping the rule
                // that a stored key maps to a non-empty set.
                pendingAllianceRequests.computeIfAbsent(targetName, k -> new HashSet<>()).add(playerGroup.getName());
                Player targetLeader = Bukkit.getPlayer(targetGroup.getLeader());
                if (targetLeader != null) {
                    targetLeader.sendMessage(ChatColor.GREEN + playerGroup.getName() + " has requested an alliance. Use /g acceptally " + playerGroup.getName());
                }
                player.sendMessage(ChatColor.GREEN + "Alliance request sent to " + targetName + ".");
                saveGroups();
                break;
            // The target group's leader accepts a request from the named group. The alliance is
            // written into both groups' ally sets, since every ally check reads only one side.
            case "acceptally":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g acceptally <group>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to accept alliance.");
                    return true;
                }
                String requesterName = args[1];
                Set<String> pendings = pendingAllianceRequests.get(playerGroup.getName());
                if (pendings == null || !pendings.contains(requesterName)) {
                    player.sendMessage(ChatColor.RED + "No pending alliance request from " + requesterName + ".");
                    return true;
                }
                Group requesterGroup = groups.get(requesterName);
                if (requesterGroup == null) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                playerGroup.getAllies().add(requesterGroup);
                requesterGroup.getAllies().add(playerGroup);
                pendings.remove(requesterName);
                // Drops the map entry once the last request is handled, so the map holds no empty
                // sets.
                if (pendings.isEmpty()) {
                    pendingAllianceRequests.remove(playerGroup.getName());
                }
                player.sendMessage(ChatColor.GREEN + "Alliance accepted with " + requesterName + ".");
                Player requesterLeader = Bukkit.getPlayer(requesterGroup.getLeader());
                if (requesterLeader != null) {
                    requesterLeader.sendMessage(ChatColor.GREEN + playerGroup.getName() + " has accepted your alliance request.");
                }
                saveGroups();
                break;
            // The target group's leader rejects a pending request. Only the request is removed;
            // neither group's ally set changes.
            case "denyally":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g denyally <group>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to deny alliance.");
                    return true;
                }
                String deniedName = args[1];
                Set<String> denyPendings = pendingAllianceRequests.get(playerGroup.getName());
                if (denyPendings == null || !denyPendings.contains(deniedName)) {
                    player.sendMessage(ChatColor.RED + "No pending alliance request from " + deniedName + ".");
                    return true;
                }
                denyPendings.remove(deniedName);
                if (denyPendings.isEmpty()) {
                    pendingAllianceRequests.remove(playerGroup.getName());
                }
                player.sendMessage(ChatColor.GREEN + "Alliance request from " + deniedName + " denied.");
                saveGroups();
                break;
            // Either side's leader can end an alliance, and it is removed from both ally sets so
            // neither side still counts the other as an ally.
            case "unally":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g unally <group>");
                    return true;
                }
                if (playerGroup == null || !playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader to unally.");
                    return true;
                }
                String unallyName = args[1];
                if (!groups.containsKey(unallyName)) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                Group targetUnally = groups.get(unallyName);
                if (!playerGroup.getAllies().contains(targetUnally)) {
                    player.sendMessage(ChatColor.RED + "Not allied with " + unallyName + ".");
                    return true;
                }
                playerGroup.getAllies().remove(targetUnally);
                targetUnally.getAllies().remove(playerGroup);
                player.sendMessage(ChatColor.GREEN + "Removed alliance with " + unallyName + ".");
                Player otherLeader = Bukkit.getPlayer(targetUnally.getLeader());
                if (otherLeader != null) {
                    otherLeader.sendMessage(ChatColor.RED + playerGroup.getName() + " has ended the alliance.");
                }
                saveGroups();
                break;
            // Claims the chunk the player stands in. Checks run in order: group, role (leader or
            // moderator), no active combat timer, chunk not already owned by any group including
            // the player's own, not a safe or neutral zone, and under the growing claim limit.
            case "claim":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You must be in a group to claim.");
                    return true;
                }
                if (!playerGroup.getLeader().equals(player.getUniqueId()) && !playerGroup.getModerators().contains(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader or a moderator to claim.");
                    return true;
                }
                if (hasActivePvpTimer(player)) {
                    player.sendMessage(ChatColor.RED + "You cannot claim chunks while in combat.");
                    return true;
                }
                Chunk chunk = player.getLocation().getChunk();
                if (claimedChunks.containsKey(chunk)) {
                    player.sendMessage(ChatColor.RED + "Chunk already claimed.");
                    return true;
                }
                if (isSpawnSafeZone(chunk)) {
                    player.sendMessage(ChatColor.RED + "Cannot claim in spawn safe zone.");
                    return true;
                }
                if (isNeutralZone(chunk)) {
                    player.sendMessage(ChatColor.RED + "Cannot claim in neutral zone.");
                    return true;
                }
                // getMaxClaims grows with group age. With starting claims 10 and growth 2, a group
                // three full weeks old may hold 10 + 3 × 2 = 16 claims.
                if (playerGroup.getClaims().size() >= playerGroup.getMaxClaims()) {
                    player.sendMessage(ChatColor.RED + "Your group has reached the claim limit.");
                    return true;
                }
                // The claim set and the index are updated together; every ownership check in the
                // listeners reads only the index.
                playerGroup.getClaims().add(chunk);
                claimedChunks.put(chunk, playerGroup);
                player.sendMessage(ChatColor.GREEN + "Chunk claimed.");
                updateScoreboardsForChunk(chunk);
                saveGroups();
                break;
            // Leaders and moderators can release a chunk they stand in, but only when the index
            // says their group owns it. The comparison is by reference, which works because each
            // group is a single Group object.
            case "unclaim":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You must be in a group to unclaim.");
                    return true;
                }
                if (!playerGroup.getLeader().equals(player.getUniqueId()) && !playerGroup.getModerators().contains(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You must be the leader or a moderator to unclaim.");
                    return true;
                }
                Chunk unclaimChunk = player.getLocation().getChunk();
                if (!claimedChunks.containsKey(unclaimChunk) || claimedChunks.get(unclaimChunk) != playerGroup) {
                    player.sendMessage(ChatColor.RED + "This is not your group's chunk.");
                    return true;
                }
                playerGroup.getClaims().remove(unclaimChunk);
                claimedChunks.remove(unclaimChunk);
                player.sendMessage(ChatColor.GREEN + "Chunk unclaimed.");
                updateScoreboardsForChunk(unclaimChunk);
                saveGroups();
                break;
            // Toggles the sidebar map. Since a missing entry reads as enabled, the first use turns
            // the map off.
            case "map":
                boolean isToggled = mapToggled.getOrDefault(player.getUniqueId(), true);
                mapToggled.put(player.getUniqueId(), !isToggled);
                if (!isToggled) {
                    updateScoreboard(player, player.getLocation().getChunk());
                    player.sendMessage(ChatColor.GREEN + "Map enabled.");
                } else {
                    // Replaces the player's scoreboard with a blank one, which removes the sidebar
                    // map. The move and join handlers then skip redraws because the flag is false.
                    player.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());
                    player.sendMessage(ChatColor.RED + "Map disabled.");
                }
                break;
            // Leader-only color change. The argument is upper-cased before ChatColor.valueOf, so
            // "red" becomes RED. Any ChatColor constant name is accepted, formatting codes such as
            // BOLD included; an unknown name lists all constants instead.
            case "setcolor":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /g setcolor <color>");
                    return true;
                }
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                if (!playerGroup.getLeader().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "Only the leader can set the group color.");
                    return true;
                }
                String colorName = args[1].toUpperCase();
                try {
                    ChatColor color = ChatColor.valueOf(colorName);
                    playerGroup.setGroupColor(color);
                    player.sendMessage(ChatColor.GREEN + "Group color set to " + colorName + ".");
                    saveGroups();
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Invalid color. Use one of: " + Arrays.toString(ChatColor.values()));
                }
                break;
            // Marks the chunk the admin stands in as a spawn safe zone. Existing claims are not
            // checked, so a chunk can be both claimed and a zone; the listeners and colors test
            // zones first, so the zone rules apply there.
            case "setsafezone":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to set safe zones.");
                    return true;
                }
                Chunk safeChunk = player.getLocation().getChunk();
                spawnSafeZones.add(safeChunk);
                player.sendMessage(ChatColor.GREEN + "Chunk set as spawn safe zone.");
                updateScoreboardsForChunk(safeChunk);
                saveGroups();
                break;
            case "removesafezone":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to remove safe zones.");
                    return true;
                }
                Chunk removeSafeChunk = player.getLocation().getChunk();
                // Set.remove returns whether the chunk was present, which decides the message. The
                // file is saved in both cases.
                if (spawnSafeZones.remove(removeSafeChunk)) {
                    player.sendMessage(ChatColor.GREEN + "Chunk removed from spawn safe zone.");
                    updateScoreboardsForChunk(removeSafeChunk);
                } else {
                    player.sendMessage(ChatColor.RED + "This chunk is not a spawn safe zone.");
                }
                saveGroups();
                break;
            // Same as setsafezone, but for the neutral-zone set.
            case "setneutralzone":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to set neutral zones.");
                    return true;
                }
                Chunk neutralChunk = player.getLocation().getChunk();
                neutralZones.add(neutralChunk);
                player.sendMessage(ChatColor.GREEN + "Chunk set as neutral zone.");
                updateScoreboardsForChunk(neutralChunk);
                saveGroups();
                break;
            case "removeneutralzone":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to remove neutral zones.");
                    return true;
                }
                Chunk removeNeutralChunk = player.getLocation().getChunk();
                if (neutralZones.remove(removeNeutralChunk)) {
                    player.sendMessage(ChatColor.GREEN + "Chunk removed from neutral zone.");
                    updateScoreboardsForChunk(removeNeutralChunk);
                } else {
                    player.sendMessage(ChatColor.RED + "This chunk is not a neutral zone.");
                }
                saveGroups();
                break;
            // Shows the sender's group: name, claims over the current limit, the roster with
            // leader, then moderators, then members (offline players shown as "Offline"), allies,
            // creation date and the next claim-growth date. Dates are formatted in UTC as, for
            // example, "March 4, 2024".
            case "info":
                if (playerGroup == null) {
                    player.sendMessage(ChatColor.RED + "You are not in a group.");
                    return true;
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                player.sendMessage(ChatColor.YELLOW + "Group Name: " + ChatColor.WHITE + ChatColor.BOLD + playerGroup.getName());
                player.sendMessage(ChatColor.YELLOW + "Group Claims: " + ChatColor.WHITE + playerGroup.getClaims().size() + " / " + playerGroup.getMaxClaims());
                StringBuilder membersList = new StringBuilder(ChatColor.YELLOW + "Group Members: " + ChatColor.WHITE);
                Player leader = Bukkit.getPlayer(playerGroup.getLeader());
                membersList.append(ChatColor.YELLOW).append("[L] ").append(ChatColor.WHITE).append(leader != null ? leader.getName() : "Offline");
                for (UUID moderatorId : playerGroup.getModerators()) {
                    Player moderator = Bukkit.getPlayer(moderatorId);
                    membersList.append(ChatColor.GRAY).append(", ").append(ChatColor.BLUE).append("[M] ").append(ChatColor.WHITE).append(moderator != null ? moderator.getName() : "Offline");
                }
                for (UUID memberId : playerGroup.getMembers()) {
                    Player memberPlayer = Bukkit.getPlayer(memberId);
                    membersList.append(ChatColor.GRAY).append(", ").append(ChatColor.WHITE).append("[G] ").append(memberPlayer != null ? memberPlayer.getName() : "Offline");
                }
                player.sendMessage(membersList.toString());
                String allies = playerGroup.getAllies().stream().map(Group::getName).collect(Collectors.joining(", "));
                player.sendMessage(ChatColor.YELLOW + "Group Allies: " + ChatColor.WHITE + (allies.isEmpty() ? "None" : allies));
                String creationDate = dateFormat.format(new Date(playerGroup.getCreationTime()));
                player.sendMessage(ChatColor.YELLOW + "Group Creation: " + ChatColor.WHITE + creationDate);
                // Calculate next claim growth
                long creationTime = playerGroup.getCreationTime();
                long weekMillis = 7L * 24 * 60 * 60 * 1000; // 604,800,000 ms
                long currentTime = System.currentTimeMillis();
                long elapsedMillis = currentTime - creationTime;
                // Counts whole weeks since creation, the same way getMaxClaims does, so the
                // displayed date is when the limit next rises. For example, a group created 10
                // days ago has weeks = 1, so the next growth falls at creation plus 14 days.
                long weeks = elapsedMillis / weekMillis;
                long nextGrowthMillis = creationTime + (weeks + 1) * weekMillis;
                String nextGrowth = dateFormat.format(new Date(nextGrowthMillis));
                player.sendMessage(ChatColor.YELLOW + "Group Next Growth: " + ChatColor.WHITE + nextGrowth);
                break;
            // reloadConfig re-reads config.yml from disk, then loadConfig reapplies the defaults
            // and clamping. groups.yml is not reloaded.
            case "reload":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to reload the config.");
                    return true;
                }
                reloadConfig();
                loadConfig();
                player.sendMessage(ChatColor.GREEN + "Configuration reloaded.");
                break;
            // Admin version of setcolor that targets any group by exact name; the color argument
            // is upper-cased the same way.
            case "setgroupcolor":
                if (!player.hasPermission("SimpleGroupsAndClaims.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to set group colors.");
                    return true;
                }
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /g setgroupcolor <group> <color>");
                    return true;
                }
                String groupNameForColor = args[1];
                String adminColorName = args[2].toUpperCase();
                Group targetGroupForColor = groups.get(groupNameForColor);
                if (targetGroupForColor == null) {
                    player.sendMessage(ChatColor.RED + "Group not found.");
                    return true;
                }
                try {
                    ChatColor color = ChatColor.valueOf(adminColorName);
                    targetGroupForColor.setGroupColor(color);
                    player.sendMessage(ChatColor.GREEN + "Group " + groupNameForColor + "'s color set to " + adminColorName + ".");
                    saveGroups();
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Invalid color. Use one of: " + Arrays.toString(ChatColor.values()));
                }
                break;
            // An unknown subcommand shows the same help as /g with no arguments.
            default:
                sendHelp(player);
                break;
        }
        return true;
    }

    /**
     * Lists the subcommands. The setcolor line is shown only to the group's leader, and the admin
     * lines only to holders of SimpleGroupsAndClaims.admin, matching how onTabComplete offers
     * them.
     */
    private void sendHelp(Player player) {
        Group playerGroup = playerGroups.get(player.getUniqueId());
        player.sendMessage(ChatColor.YELLOW + "/g create <name>");
        player.sendMessage(ChatColor.YELLOW + "/g rename <newname>");
        player.sendMessage(ChatColor.YELLOW + "/g invite <player>");
        player.sendMessage(ChatColor.YELLOW + "/g accept <group>");
        player.sendMessage(ChatColor.YELLOW + "/g kick <player>");
        player.sendMessage(ChatColor.YELLOW + "/g promote <player>");
        player.sendMessage(ChatColor.YELLOW + "/g demote <player>");
        player.sendMessage(ChatColor.YELLOW + "/g transfer <player>");
        player.sendMessage(ChatColor.YELLOW + "/g leave");
        player.sendMessage(ChatColor.YELLOW + "/g delete");
        player.sendMessage(ChatColor.YELLOW + "/g allyrequest <group>");
        player.sendMessage(ChatColor.YELLOW + "/g acceptally <group>");
        player.sendMessage(ChatColor.YELLOW + "/g denyally <group>");
        player.sendMessage(ChatColor.YELLOW + "/g unally <group>");
        player.sendMessage(ChatColor.YELLOW + "/g claim");
        player.sendMessage(ChatColor.YELLOW + "/g unclaim");
        player.sendMessage(ChatColor.YELLOW + "/g map - Toggle the claim map");
        player.sendMessage(ChatColor.YELLOW + "/g info - Show group information");
        if (playerGroup != null && playerGroup.getLeader().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.YELLOW + "/g setcolor <color> - Set your group's chat color");
        }
        if (player.hasPermission("SimpleGroupsAndClaims.admin")) {
            player.sendMessage(ChatColor.YELLOW + "/g setsafezone - Set chunk as spawn safe zone");
            player.sendMessage(ChatColor.YELLOW + "/g removesafezone - Remove chunk from spawn safe zone");
            player.sendMessage(ChatColor.YELLOW + "/g setneutralzone - Set chunk as neutral zone");
            player.sendMessage(ChatColor.YELLOW + "/g removeneutralzone - Remove chunk from neutral zone");
            player.sendMessage(ChatColor.YELLOW + "/g setgroupcolor <group> <color> - Set group's chat color (Admin)");
            player.sendMessage(ChatColor.YELLOW + "/g reload - Reload configuration");
        }
    }

    /**
     * Builds suggestions by argument position. The first argument comes from the subcommand list,
     * narrowed by permission and leadership. The second depends on the subcommand and the sender's
     * role. The third is offered only for an admin's setgroupcolor. StringUtil.copyPartialMatches
     * keeps candidates that start with the typed text, ignoring case, and the result is sorted
     * alphabetically.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        List<String> commands = new ArrayList<>(Arrays.asList("create", "rename", "invite", "accept", "kick", "promote", "demote", "transfer", "leave", "delete", "allyrequest", "acceptally", "denyally", "unally", "claim", "unclaim", "map", "info"));
        if (sender.hasPermission("SimpleGroupsAndClaims.admin")) {
            commands.addAll(Arrays.asList("setsafezone", "removesafezone", "setneutralzone", "removeneutralzone", "setgroupcolor", "reload"));
        }
        if (sender instanceof Player) {
            Group playerGroup = playerGroups.get(((Player) sender).getUniqueId());
            if (playerGroup != null && playerGroup.getLeader().equals(((Player) sender).getUniqueId())) {
                commands.add("setcolor");
            }
        }
        if (args.length == 1) {
            StringUtil.copyPartialMatches(args[0], commands, completions);
        } else if (args.length == 2) {
            // Stays null for console senders, so each role check below fails before any cast to
            // Player is reached.
            Group group = null;
            if (sender instanceof Player) {
                group = playerGroups.get(((Player) sender).getUniqueId());
            }
            switch (args[0].toLowerCase()) {
                case "invite":
                    // Only leaders and moderators get suggestions: online players not in any
                    // group, the same set the invite command would accept.
                    if (group != null && (group.getLeader().equals(((Player) sender).getUniqueId()) || group.getModerators().contains(((Player) sender).getUniqueId()))) {
                        List<String> players = Bukkit.getOnlinePlayers().stream()
                                .map(Player::getName)
                                .filter(name -> !playerGroups.containsKey(Bukkit.getPlayer(name).getUniqueId()))
                                .collect(Collectors.toList());
                        StringUtil.copyPartialMatches(args[1], players, completions);
                    }
                    break;
                case "kick":
                case "promote":
                    if (group != null && group.getLeader().equals(((Player) sender).getUniqueId())) {
                        List<String> players = group.getMembers().stream()
                                .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                        // Kick also targets moderators, while promote offers only plain members,
                        // matching the checks in onCommand. Offline players are left out because
                        // their names come from Bukkit.getPlayer.
                        if (args[0].equalsIgnoreCase("kick")) {
                            players.addAll(group.getModerators().stream()
                                    .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toList()));
                        }
                        StringUtil.copyPartialMatches(args[1], players, completions);
                    }
                    break;
                case "demote":
                    if (group != null && group.getLeader().equals(((Player) sender).getUniqueId())) {
                        List<String> players = group.getModerators().stream()
                                .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                        StringUtil.copyPartialMatches(args[1], players, completions);
                    }
                    break;
                case "transfer":
                    if (group != null && group.getLeader().equals(((Player) sender).getUniqueId())) {
                        List<String> players = new ArrayList<>();
                        players.addAll(group.getMembers().stream()
                                .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList()));
                        players.addAll(group.getModerators().stream()
                                .map(uuid -> Bukkit.getPlayer(uuid) != null ? Bukkit.getPlayer(uuid).getName() : null)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList()));
                        StringUtil.copyPartialMatches(args[1], players, completions);
                    }
                    break;
                case "accept":
                    if (sender instanceof Player) {
                        String pendingGroup = pendingInvites.get(((Player) sender).getUniqueId());
                        if (pendingGroup != null) {
                            StringUtil.copyPartialMatches(args[1], Collections.singletonList(pendingGroup), completions);
                        }
                    }
                    break;
                case "allyrequest":
                case "acceptally":
                case "denyally":
                case "unally":
                    // Starts from every group name minus the sender's own. acceptally narrows it
                    // to pending requesters and unally to current allies; allyrequest and denyally
                    // keep the full list.
                    List<String> groupsList = new ArrayList<>(groups.keySet());
                    if (group != null) {
                        groupsList.remove(group.getName());
                        if (args[0].equalsIgnoreCase("acceptally")) {
                            Set<String> pendings = pendingAllianceRequests.getOrDefault(group.getName(), new HashSet<>());
                            groupsList.retainAll(pendings);
                        } else if (args[0].equalsIgnoreCase("unally")) {
                            groupsList.retainAll(group.getAllies().stream().map(Group::getName).collect(Collectors.toSet()));
                        }
                    }
                    StringUtil.copyPartialMatches(args[1], groupsList, completions);
                    break;
                case "setcolor":
                    if (group != null && group.getLeader().equals(((Player) sender).getUniqueId())) {
                        List<String> colors = Arrays.stream(ChatColor.values())
                                .map(Enum::name)
                                .collect(Collectors.toList());
                        StringUtil.copyPartialMatches(args[1], colors, completions);
                    }
                    break;
                case "setgroupcolor":
                    if (sender.hasPermission("SimpleGroupsAndClaims.admin")) {
                        StringUtil.copyPartialMatches(args[1], new ArrayList<>(groups.keySet()), completions);
                    }
                    break;
            }
        } else if (args.length == 3 && "setgroupcolor".equalsIgnoreCase(args[0]) && sender.hasPermission("SimpleGroupsAndClaims.admin")) {
            List<String> colors = Arrays.stream(ChatColor.values())
                    .map(Enum::name)
                    .collect(Collectors.toList());
            StringUtil.copyPartialMatches(args[2], colors, completions);
        }
        Collections.sort(completions);
        return completions;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on blocks are checked, and only for the block types in
        // isProtectedBlock; other actions and blocks pass untouched.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        Material blockType = block.getType();
        if (!isProtectedBlock(blockType)) return;
        Chunk chunk = block.getChunk();
        Group owningGroup = claimedChunks.get(chunk);
        // Zones are not checked here, so protected blocks in safe and neutral zones stay usable
        // unless the chunk is also claimed.
        if (owningGroup == null) return; // Not in a claimed chunk, do not cancel
        Player player = event.getPlayer();
        Group playerGroup = playerGroups.get(player.getUniqueId());
        boolean canAccess = false;
        if (playerGroup != null) {
            if (playerGroup == owningGroup) {
                canAccess = true;
            } else if (owningGroup.getAllies().contains(playerGroup)) {
                canAccess = true;
            }
        }
        // Also grants access to anyone listed in the owning group's role sets, read directly
        // rather than through playerGroups.
        if (!canAccess && (owningGroup.getLeader().equals(player.getUniqueId()) ||
                          owningGroup.getModerators().contains(player.getUniqueId()) ||
                          owningGroup.getMembers().contains(player.getUniqueId()))) {
            canAccess = true;
        }
        if (!canAccess) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot interact with this in " + owningGroup.getName() + "'s territory!");
        }
    }

    /**
     * Returns true for block types whose right-click use is restricted in claimed land: storage,
     * beds, redstone inputs, doors, trapdoors, gates, workstations and similar blocks. Every entry
     * is compared with ==, since Material is an enum.
     */
    private boolean isProtectedBlock(Material material) {
        return material == Material.CHEST ||
               material == Material.TRAPPED_CHEST ||
               material == Material.FURNACE ||
               material == Material.BLAST_FURNACE ||
               material == Material.SMOKER ||
               material == Material.BARREL ||
               material == Material.DISPENSER ||
               material == Material.DROPPER ||
               material == Material.HOPPER ||
               material == Material.BREWING_STAND ||
               material == Material.SHULKER_BOX ||
               material == Material.BLACK_SHULKER_BOX ||
               material == Material.BLUE_SHULKER_BOX ||
               material == Material.BROWN_SHULKER_BOX ||
               material == Material.CYAN_SHULKER_BOX ||
               material == Material.GRAY_SHULKER_BOX ||
               material == Material.GREEN_SHULKER_BOX ||
               material == Material.LIGHT_BLUE_SHULKER_BOX ||
               material == Material.LIGHT_GRAY_SHULKER_BOX ||
               material == Material.LIME_SHULKER_BOX ||
               material == Material.MAGENTA_SHULKER_BOX ||
               material == Material.ORANGE_SHULKER_BOX ||
               material == Material.PINK_SHULKER_BOX ||
               material == Material.PURPLE_SHULKER_BOX ||
               material == Material.RED_SHULKER_BOX ||
               material == Material.WHITE_SHULKER_BOX ||
               material == Material.YELLOW_SHULKER_BOX ||
               material == Material.ENDER_CHEST ||
               material == Material.BLACK_BED ||
               material == Material.BLUE_BED ||
               material == Material.BROWN_BED ||
               material == Material.CYAN_BED ||
               material == Material.GRAY_BED ||
               material == Material.GREEN_BED ||
               material == Material.LIGHT_BLUE_BED ||
               material == Material.LIGHT_GRAY_BED ||
               material == Material.LIME_BED ||
               material == Material.MAGENTA_BED ||
               material == Material.ORANGE_BED ||
               material == Material.PINK_BED ||
               material == Material.PURPLE_BED ||
               material == Material.RED_BED ||
               material == Material.WHITE_BED ||
               material == Material.YELLOW_BED ||
               material == Material.BEACON ||
               material == Material.LEVER ||
               material == Material.STONE_BUTTON ||
               material == Material.OAK_BUTTON ||
               material == Material.SPRUCE_BUTTON ||
               material == Material.BIRCH_BUTTON ||
               material == Material.JUNGLE_BUTTON ||
               material == Material.ACACIA_BUTTON ||
               material == Material.DARK_OAK_BUTTON ||
               material == Material.CRIMSON_BUTTON ||
               material == Material.WARPED_BUTTON ||
               material == Material.POLISHED_BLACKSTONE_BUTTON ||
               material == Material.REPEATER ||
               material == Material.COMPARATOR ||
               material == Material.OAK_DOOR ||
               material == Material.SPRUCE_DOOR ||
               material == Material.BIRCH_DOOR ||
               material == Material.JUNGLE_DOOR ||
               material == Material.ACACIA_DOOR ||
               material == Material.DARK_OAK_DOOR ||
               material == Material.MANGROVE_DOOR ||
               material == Material.CHERRY_DOOR ||
               material == Material.BAMBOO_DOOR ||
               material == Material.CRIMSON_DOOR ||
               material == Material.WARPED_DOOR ||
               material == Material.IRON_DOOR ||
               material == Material.COPPER_DOOR ||
               material == Material.WAXED_COPPER_DOOR ||
               material == Material.OXIDIZED_COPPER_DOOR ||
               material == Material.WAXED_OXIDIZED_COPPER_DOOR ||
               material == Material.EXPOSED_COPPER_DOOR ||
               material == Material.WAXED_EXPOSED_COPPER_DOOR ||
               material == Material.WEATHERED_COPPER_DOOR ||
               material == Material.WAXED_WEATHERED_COPPER_DOOR ||
               material == Material.OAK_TRAPDOOR ||
               material == Material.SPRUCE_TRAPDOOR ||
               material == Material.BIRCH_TRAPDOOR ||
               material == Material.JUNGLE_TRAPDOOR ||
               material == Material.ACACIA_TRAPDOOR ||
               material == Material.DARK_OAK_TRAPDOOR ||
               material == Material.MANGROVE_TRAPDOOR ||
               material == Material.CHERRY_TRAPDOOR ||
               material == Material.BAMBOO_TRAPDOOR ||
               material == Material.CRIMSON_TRAPDOOR ||
               material == Material.WARPED_TRAPDOOR ||
               material == Material.IRON_TRAPDOOR ||
               material == Material.COPPER_TRAPDOOR ||
               material == Material.WAXED_COPPER_TRAPDOOR ||
               material == Material.OXIDIZED_COPPER_TRAPDOOR ||
               material == Material.WAXED_OXIDIZED_COPPER_TRAPDOOR ||
               material == Material.EXPOSED_COPPER_TRAPDOOR ||
               material == Material.WAXED_EXPOSED_COPPER_TRAPDOOR ||
               material == Material.WEATHERED_COPPER_TRAPDOOR ||
               material == Material.WAXED_WEATHERED_COPPER_TRAPDOOR ||
               material == Material.OAK_FENCE_GATE ||
               material == Material.SPRUCE_FENCE_GATE ||
               material == Material.BIRCH_FENCE_GATE ||
               material == Material.JUNGLE_FENCE_GATE ||
               material == Material.ACACIA_FENCE_GATE ||
               material == Material.DARK_OAK_FENCE_GATE ||
               material == Material.MANGROVE_FENCE_GATE ||
               material == Material.CHERRY_FENCE_GATE ||
               material == Material.BAMBOO_FENCE_GATE ||
               material == Material.CRIMSON_FENCE_GATE ||
               material == Material.WARPED_FENCE_GATE ||
               material == Material.CRAFTING_TABLE ||
               material == Material.CRAFTER ||
               material == Material.ENCHANTING_TABLE ||
               material == Material.ANVIL ||
               material == Material.CHIPPED_ANVIL ||
               material == Material.DAMAGED_ANVIL ||
               material == Material.SMITHING_TABLE ||
               material == Material.GRINDSTONE ||
               material == Material.STONECUTTER ||
               material == Material.LOOM ||
               material == Material.CARTOGRAPHY_TABLE ||
               material == Material.FLETCHING_TABLE ||
               material == Material.NOTE_BLOCK ||
               material == Material.JUKEBOX ||
               material == Material.BELL ||
               material == Material.RESPAWN_ANCHOR ||
               material == Material.LODESTONE ||
               material == Material.LECTERN ||
               material == Material.ITEM_FRAME ||
               material == Material.GLOW_ITEM_FRAME ||
               material == Material.ARMOR_STAND ||
               material == Material.CAULDRON ||
               material == Material.WATER_CAULDRON ||
               material == Material.LAVA_CAULDRON ||
               material == Material.POWDER_SNOW_CAULDRON ||
               material == Material.COMPOSTER ||
               material == Material.BEEHIVE ||
               material == Material.BEE_NEST ||
               material == Material.DAYLIGHT_DETECTOR;
    }

    /**
     * Zone chunks refuse all block breaking, with no bypass for any role or permission. In a
     * claimed chunk only the owning group's leader, moderators and members may break blocks;
     * allies are refused here, unlike the interaction and bucket handlers.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Chunk chunk = event.getBlock().getChunk();
        if (isSpawnSafeZone(chunk) || isNeutralZone(chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot break blocks in this zone.");
            return;
        }
        Group owningGroup = claimedChunks.get(chunk);
        if (owningGroup == null) return;
        if (!owningGroup.getMembers().contains(player.getUniqueId()) && 
            !owningGroup.getModerators().contains(player.getUniqueId()) && 
            !owningGroup.getLeader().equals(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot break blocks in this claimed chunk.");
        }
    }

    /**
     * Runs at HIGH priority, after listeners at lower priorities. The chunk checked is that of the
     * block next to the clicked face, where the bucket takes from. The access rule matches
     * onPlayerInteract, allies included.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBucketFill(PlayerBucketFillEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlockClicked().getRelative(event.getBlockFace());
        if (block == null) return;
        Chunk chunk = block.getChunk();
        if (isSpawnSafeZone(chunk) || isNeutralZone(chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot take that in this protected zone!");
            return;
        }
        Group owningGroup = claimedChunks.get(chunk);
        if (owningGroup == null) return; // Not in claimed chunk, allow
        Group playerGroup = playerGroups.get(player.getUniqueId());
        boolean canAccess = false;
        if (playerGroup != null) {
            if (playerGroup == owningGroup) {
                canAccess = true;
            } else if (owningGroup.getAllies().contains(playerGroup)) {
                canAccess = true;
            }
        }
        if (!canAccess && (owningGroup.getLeader().equals(player.getUniqueId()) ||
                          owningGroup.getModerators().contains(player.getUniqueId()) ||
                          owningGroup.getMembers().contains(player.getUniqueId()))) {
            canAccess = true;
        }
        if (!canAccess) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot take that in " + owningGroup.getName() + "'s territory!");
        }
    }

    /**
     * Mirror of onBucketFill for emptying: the same neighbor block, zone refusal and access rule,
     * with different messages.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlockClicked().getRelative(event.getBlockFace());
        if (block == null) return;
        Chunk chunk = block.getChunk();
        if (isSpawnSafeZone(chunk) || isNeutralZone(chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot place that in this protected zone!");
            return;
        }
        Group owningGroup = claimedChunks.get(chunk);
        if (owningGroup == null) return;
        Group playerGroup = playerGroups.get(player.getUniqueId());
        boolean canAccess = false;
        if (playerGroup != null) {
            if (playerGroup == owningGroup) {
                canAccess = true;
            } else if (owningGroup.getAllies().contains(playerGroup)) {
                canAccess = true;
            }
        }
        if (!canAccess && (owningGroup.getLeader().equals(player.getUniqueId()) ||
                          owningGroup.getModerators().contains(player.getUniqueId()) ||
                          owningGroup.getMembers().contains(player.getUniqueId()))) {
            canAccess = true;
        }
        if (!canAccess) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot place that in " + owningGroup.getName() + "'s territory!");
        }
    }

    /**
     * Same rule as onBlockBreak: zones refuse everyone, and claims admit only the owning group's
     * roles and not its allies.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Chunk chunk = event.getBlock().getChunk();
        if (isSpawnSafeZone(chunk) || isNeutralZone(chunk)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot place blocks in this zone.");
            return;
        }
        Group owningGroup = claimedChunks.get(chunk);
        if (owningGroup == null) return;
        if (!owningGroup.getMembers().contains(player.getUniqueId()) && 
            !owningGroup.getModerators().contains(player.getUniqueId()) && 
            !owningGroup.getLeader().equals(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot place blocks in this claimed chunk.");
        }
    }

    /**
     * Cancels a block-to-block move, such as liquid spreading, whose destination is a safe or
     * neutral zone. Flow into claimed chunks is not checked.
     */
    @EventHandler
    public void onBlockFromTo(BlockFromToEvent event) {
        Chunk toChunk = event.getToBlock().getChunk();
        if (isSpawnSafeZone(toChunk) || isNeutralZone(toChunk)) {
            event.setCancelled(true);
        }
    }

    /**
     * Lets a piston move blocks only within its own group's land. The owner of the piston's chunk
     * is compared with the owner of each moved block's current chunk, its destination chunk and
     * the chunk of the head's front block. A null owner on both sides means unclaimed to
     * unclaimed, which passes. Any zone chunk along the way cancels the push.
     */
    @EventHandler
    public void onPistonExtend(BlockPistonExtendEvent event) {
        Chunk pistonChunk = event.getBlock().getChunk();
        if (isSpawnSafeZone(pistonChunk) || isNeutralZone(pistonChunk)) {
            event.setCancelled(true);
            return;
        }
        Group pistonGroup = claimedChunks.get(pistonChunk);
        // BlockFace.getDirection gives a unit vector whose components are -1, 0 or 1, so the cast
        // to int gives the one-block step.
        Vector direction = event.getDirection().getDirection();
        for (Block block : event.getBlocks()) {
            Chunk currentChunk = block.getChunk();
            if (isSpawnSafeZone(currentChunk) || isNeutralZone(currentChunk)) {
                event.setCancelled(true);
                return;
            }
            Group currentGroup = claimedChunks.get(currentChunk);
            if (currentGroup != null && currentGroup != pistonGroup) {
                event.setCancelled(true);
                return;
            }
            int newX = block.getX() + (int) direction.getX();
            int newZ = block.getZ() + (int) direction.getZ();
            // Shifting right by 4 divides by 16 rounding toward negative infinity, turning block
            // coordinates into chunk coordinates. For example, x=15 gives chunk 0, x=16 gives
            // chunk 1, and x=-1 gives chunk -1.
            Chunk destChunk = block.getWorld().getChunkAt(newX >> 4, newZ >> 4);
            if (isSpawnSafeZone(destChunk) || isNeutralZone(destChunk)) {
                event.setCancelled(true);
                return;
            }
            Group destGroup = claimedChunks.get(destChunk);
            if (destGroup != null && destGroup != pistonGroup) {
                event.setCancelled(true);
                return;
            }
        }
        // Check piston head location
        Block frontBlock = event.getBlock().getRelative(event.getDirection());
        Chunk frontChunk = frontBlock.getChunk();
        if (isSpawnSafeZone(frontChunk) || isNeutralZone(frontChunk)) {
            event.setCancelled(true);
            return;
        }
        Group frontGroup = claimedChunks.get(frontChunk);
        if (frontGroup != null && frontGroup != pistonGroup) {
            event.setCancelled(true);
        }
    }

    /**
     * On retraction only the current chunks of the pulled blocks are compared with the piston's
     * chunk; destinations lie toward the piston and are not checked separately.
     */
    @EventHandler
    public void onPistonRetract(BlockPistonRetractEvent event) {
        Chunk pistonChunk = event.getBlock().getChunk();
        if (isSpawnSafeZone(pistonChunk) || isNeutralZone(pistonChunk)) {
            event.setCancelled(true);
            return;
        }
        Group pistonGroup = claimedChunks.get(pistonChunk);
        for (Block block : event.getBlocks()) {
            Chunk currentChunk = block.getChunk();
            if (isSpawnSafeZone(currentChunk) || isNeutralZone(currentChunk)) {
                event.setCancelled(true);
                return;
            }
            Group currentGroup = claimedChunks.get(currentChunk);
            if (currentGroup != null && currentGroup != pistonGroup) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // One affected block in a zone cancels the whole explosion, including the blocks it would
        // have broken elsewhere. Claimed chunks get no explosion protection.
        for (Block block : event.blockList()) {
            if (isSpawnSafeZone(block.getChunk()) || isNeutralZone(block.getChunk())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Cancels entity-driven block changes, such as falling blocks landing or mobs altering
        // blocks, in zone chunks.
        Chunk chunk = event.getBlock().getChunk();
        if (isSpawnSafeZone(chunk) || isNeutralZone(chunk)) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at HIGH priority, after listeners at lower priorities. A projectile is replaced by its
     * shooter when the shooter is a player, and only player-on-player hits are handled. The
     * victim's chunk decides the zone. Every hit is logged at info level.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player) {
            damager = (Player) ((Projectile) damager).getShooter();
        }
        Entity damagee = event.getEntity();
        if (!(damager instanceof Player) || !(damagee instanceof Player)) {
            return;
        }
        Player pDamager = (Player) damager;
        Player pDamagee = (Player) damagee;
        Chunk chunk = pDamagee.getLocation().getChunk();
        Group groupDamager = playerGroups.get(pDamager.getUniqueId());
        Group groupDamagee = playerGroups.get(pDamagee.getUniqueId());
        double rawDamage = event.getDamage();
        double finalDamage = event.getFinalDamage();
        double damageeHealth = pDamagee.getHealth();
        double absorptionAmount = pDamagee.getAbsorptionAmount();
        int foodLevel = pDamagee.getFoodLevel();
        boolean hasPvpTimer = hasActivePvpTimer(pDamagee);
        getLogger().info("Damage by " + pDamager.getName() + " to " + pDamagee.getName() + ": raw=" + rawDamage + ", final=" + finalDamage + 
                         ", health=" + damageeHealth + ", absorption=" + absorptionAmount + ", foodLevel=" + foodLevel + ", pvpTimer=" + hasPvpTimer + ", cancelled=" + event.isCancelled());
        // Safe zones protect only victims without a running combat timer, so a player already in
        // combat can still be hit there.
        if (isSpawnSafeZone(chunk) && !hasActivePvpTimer(pDamagee)) {
            event.setCancelled(true);
            pDamager.sendMessage(ChatColor.RED + "You cannot PvP in a spawn safe zone.");
            if (!event.isCancelled() && rawDamage > 0.0) {
                startPvpTimer(pDamager);
                lastDamager.put(pDamagee.getUniqueId(), pDamager.getUniqueId());
                getLogger().info("Combat timer reset for damager " + pDamager.getName());
            } else {
                getLogger().info("Combat timer reset skipped for damager " + pDamager.getName() + ": cancelled=" + event.isCancelled() + ", rawDamage=" + rawDamage);
            }
            return;
        }
        // Friendly fire is blocked for the same group, or when the attacker's group lists the
        // victim's group as an ally.
        if (groupDamager != null && groupDamagee != null && (groupDamager == groupDamagee || groupDamager.getAllies().contains(groupDamagee))) {
            event.setCancelled(true);
            pDamager.sendMessage(ChatColor.RED + "You cannot PvP group members or allies.");
            if (!event.isCancelled() && rawDamage > 0.0) {
                startPvpTimer(pDamager);
                lastDamager.put(pDamagee.getUniqueId(), pDamager.getUniqueId());
                getLogger().info("Combat timer reset for damager " + pDamager.getName());
            } else {
                getLogger().info("Combat timer reset skipped for damager " + pDamager.getName() + ": cancelled=" + event.isCancelled() + ", rawDamage=" + rawDamage);
            }
            return;
        }
        // isCancelled reflects listeners at lower priorities. A hit that still stands with
        // positive raw damage restarts both players' timers and records the attacker for the
        // logout message.
        if (!event.isCancelled() && rawDamage > 0.0) {
            startPvpTimer(pDamager);
            startPvpTimer(pDamagee);
            lastDamager.put(pDamagee.getUniqueId(), pDamager.getUniqueId());
            getLogger().info("PvP timers reset for " + pDamager.getName() + " and " + pDamagee.getName());
        } else {
            getLogger().info("PvP timer reset skipped for " + pDamager.getName() + " and " + pDamagee.getName() + ": cancelled=" + event.isCancelled() + ", rawDamage=" + rawDamage);
        }
    }

    /**
     * Only logs healing details for players; the event itself is left unchanged.
     */
    @EventHandler
    public void onEntityRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        getLogger().info("Health regain for " + player.getName() + ": amount=" + event.getAmount() + ", reason=" + event.getRegainReason().name() + 
                         ", health=" + player.getHealth() + ", absorption=" + player.getAbsorptionAmount() + ", foodLevel=" + player.getFoodLevel());
    }

    /**
     * Stamps last activity for the inactivity sweep and saves. A player who leaves while their
     * combat timer runs is killed by setting health to 0, with a broadcast naming the last
     * attacker if that player is online. The combat check must come before the cleanup below,
     * which removes the timer it reads.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        Group group = playerGroups.get(playerId);
        if (group != null) {
            group.getLastActive().put(playerId, System.currentTimeMillis());
            saveGroups();
        }
        if (hasActivePvpTimer(player)) {
            UUID damagerId = lastDamager.get(playerId);
            Player damager = damagerId != null ? Bukkit.getPlayer(damagerId) : null;
            player.setHealth(0.0);
            String deathMessage = damager != null ?
                ChatColor.RED + player.getName() + " was killed by " + damager.getName() + " for logging out during combat." :
                ChatColor.RED + player.getName() + " was killed for logging out during combat.";
            Bukkit.broadcastMessage(deathMessage);
        }
        // Clears every per-player combat structure. Map.remove returns null for players who had
        // none, so the checks below skip them.
        pvpTimers.remove(playerId);
        BossBar bar = pvpBossBars.remove(playerId);
        if (bar != null) {
            bar.removePlayer(player);
        }
        BukkitRunnable task = pvpTimerTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
        lastDamager.remove(playerId);
    }

    /**
     * Death ends combat: timer, boss bar, countdown task and last-attacker entry are all removed,
     * as on quit.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();
        pvpTimers.remove(playerId);
        BossBar bar = pvpBossBars.remove(playerId);
        if (bar != null) {
            bar.removePlayer(player);
        }
        BukkitRunnable task = pvpTimerTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
        lastDamager.remove(playerId);
    }

    /**
     * Stamps last activity and saves for group members, draws the map and records the yaw baseline
     * when the map is enabled, then shows the zone text in the action bar and records it so the
     * first move does not repeat it.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        Group group = playerGroups.get(playerId);
        if (group != null) {
            group.getLastActive().put(playerId, System.currentTimeMillis());
            saveGroups();
        }
        if (mapToggled.getOrDefault(player.getUniqueId(), true)) {
            updateScoreboard(player, player.getLocation().getChunk());
            lastYaw.put(player.getUniqueId(), player.getLocation().getYaw());
        }
        Chunk chunk = player.getLocation().getChunk();
        String zone = getZoneName(chunk, player);
        ChatColor color = getChunkColor(chunk, player);
        player.sendActionBar(color + zone);
        lastZone.put(player.getUniqueId(), zone);
    }

    /**
     * Starts or restarts a player's combat timer. The new end time is stored first, any earlier
     * countdown is cancelled, the boss bar is reused or created, and a new task ticks every 20
     * ticks (one second). Example with the default 15,000 ms: 6.5 s after the hit, 8,500 ms
     * remain, so the bar reads 9s (rounded up) with progress 8,500/15,000 ≈ 0.57.
     */
    private void startPvpTimer(Player player) {
        if (!player.isOnline()) return;
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        pvpTimers.put(playerId, currentTime + pvpTimerDuration);
        BukkitRunnable oldTask = pvpTimerTasks.remove(playerId);
        if (oldTask != null) {
            oldTask.cancel();
        }
        BossBar bar = pvpBossBars.get(playerId);
        // The starting title truncates to whole seconds, so a 15,500 ms duration shows 15s before
        // the first tick.
        int durationSeconds = (int) (pvpTimerDuration / 1000L);
        if (bar == null) {
            bar = Bukkit.createBossBar(ChatColor.RED + "In Combat (Do not log out): " + durationSeconds + "s", BarColor.RED, BarStyle.SOLID);
            bar.addPlayer(player);
            pvpBossBars.put(playerId, bar);
        } else {
            bar.setTitle(ChatColor.RED + "In Combat (Do not log out): " + durationSeconds + "s");
            bar.setProgress(1.0);
        }
        BukkitRunnable newTask = new BukkitRunnable() {
            // Captured when the task is built, right after pvpTimers.put above, so it holds this
            // timer's end time. A later hit stores a new end time, and this task then stops at its
            // next run.
            private final long taskStartTime = pvpTimers.get(playerId);
            @Override
            public void run() {
                Long timerEnd = pvpTimers.get(playerId);
                // Comparing a Long with a long unboxes the Long, so end times are compared by
                // value.
                if (timerEnd == null || timerEnd != taskStartTime) {
                    cancel();
                    return;
                }
                // On expiry the timer, task and bar entries are removed before the task cancels
                // itself, so hasActivePvpTimer reads false from then on.
                if (System.currentTimeMillis() >= timerEnd) {
                    pvpTimers.remove(playerId);
                    pvpTimerTasks.remove(playerId);
                    BossBar bar = pvpBossBars.remove(playerId);
                    if (bar != null) {
                        bar.removePlayer(player);
                    }
                    if (player.isOnline()) {
                        player.sendActionBar(ChatColor.GREEN + "Your combat timer has expired. You can now safely log out.");
                    }
                    cancel();
                } else {
                    long remainingMillis = timerEnd - System.currentTimeMillis();
                    // With a duration of 0 the end time equals the start time, so the expiry
                    // branch above is taken and this division is never reached.
                    double progress = (double) remainingMillis / pvpTimerDuration;
                    int remainingSeconds = (int) Math.ceil(remainingMillis / 1000.0);
                    BossBar bar = pvpBossBars.get(playerId);
                    if (bar != null) {
                        bar.setTitle(ChatColor.RED + "In Combat (Do not log out): " + remainingSeconds + "s");
                        // Clamped because BossBar.setProgress rejects values outside 0.0 to 1.0.
                        bar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
                    }
                }
            }
        };
        pvpTimerTasks.put(playerId, newTask);
        // A delay of 0 starts the countdown on the next tick, and a period of 20 ticks repeats it
        // every second.
        newTask.runTaskTimer(this, 0, 20L);
    }

    /**
     * A timer counts as active only strictly before its end time; an entry left in the map past
     * its end reads as inactive.
     */
    private boolean hasActivePvpTimer(Player player) {
        Long timerEnd = pvpTimers.get(player.getUniqueId());
        return timerEnd != null && System.currentTimeMillis() < timerEnd;
    }

    /**
     * Prefixes chat with the sender's group name in the group's color and a role tag: [L] for
     * leader, [M] for moderator, [G] for member. Players in no group get no prefix. The server
     * fills the two %s placeholders with the sender's display name and the message.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Group playerGroup = playerGroups.get(player.getUniqueId());
        String prefix = "";
        if (playerGroup != null) {
            String status;
            if (playerGroup.getLeader().equals(player.getUniqueId())) {
                status = ChatColor.YELLOW + "[L]";
            } else if (playerGroup.getModerators().contains(player.getUniqueId())) {
                status = ChatColor.BLUE + "[M]";
            } else {
                status = ChatColor.WHITE + "[G]";
            }
            prefix = ChatColor.RESET + "[" + playerGroup.getGroupColor() + playerGroup.getName() + ChatColor.RESET + "] " + status + ChatColor.RESET + " ";
        }
        // A '%' in a group name is doubled so the format string treats it as a literal character.
        // For example "50%" becomes "50%%" and displays as "50%".
        event.setFormat(prefix.replace("%", "%%") + "%s: %s");
    }

    /**
     * Does nothing for players with the map disabled, so those players also get no zone messages
     * in the action bar. Otherwise it redraws the map on a chunk change or a quarter turn, and
     * updates the action bar when the zone text changes.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!mapToggled.getOrDefault(player.getUniqueId(), true)) return;
        Chunk fromChunk = event.getFrom().getChunk();
        Chunk toChunk = event.getTo().getChunk();
        float yaw = player.getLocation().getYaw();
        float lastKnownYaw = lastYaw.getOrDefault(player.getUniqueId(), yaw);
        // Maps yaw to a quarter-turn index 0 to 3. For example yaw 170 gives round(1.89) = 2, yaw
        // 315 gives round(3.5) = 4, which wraps to 0, and yaw -100 gives round(-1.11) = -1, which
        // becomes 3 after the adjustment below.
        int rotation = Math.round(yaw / 90.0F) % 4;
        int lastRotation = Math.round(lastKnownYaw / 90.0F) % 4;
        if (rotation < 0) rotation += 4;
        if (lastRotation < 0) lastRotation += 4;
        // Small turns within the same quarter do not redraw the map. lastYaw is updated only when
        // a redraw happens, so the baseline stays at the last drawn facing.
        if (!fromChunk.equals(toChunk) || rotation != lastRotation) {
            updateScoreboard(player, toChunk);
            lastYaw.put(player.getUniqueId(), yaw);
        }
        // Update action bar with zone
        String currentZone = getZoneName(toChunk, player);
        String lastZoneForPlayer = lastZone.getOrDefault(player.getUniqueId(), "");
        if (!currentZone.equals(lastZoneForPlayer)) {
            ChatColor color = getChunkColor(toChunk, player);
            player.sendActionBar(color + currentZone);
            lastZone.put(player.getUniqueId(), currentZone);
        }
    }

    /**
     * Redraws the map of every online player who has it enabled and whose chunk lies within
     * MAP_RADIUS of the changed chunk on both axes, a 9×9 window. Only chunk X and Z are compared,
     * not the world.
     */
    private void updateScoreboardsForChunk(Chunk chunk) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!mapToggled.getOrDefault(player.getUniqueId(), true)) continue;
            Chunk playerChunk = player.getLocation().getChunk();
            int dx = Math.abs(chunk.getX() - playerChunk.getX());
            int dz = Math.abs(chunk.getZ() - playerChunk.getZ());
            if (dx <= MAP_RADIUS && dz <= MAP_RADIUS) {
                updateScoreboard(player, playerChunk);
            }
        }
    }

    /**
     * Builds a new sidebar scoreboard each call and replaces the player's current one. The grid
     * shows 9 rows of 9 chunks around the given chunk, rotated so the player's facing points up. █
     * marks the player's chunk, ▓ the chunk in front, ▒ every other chunk, each colored by
     * getChunkColor.
     */
    private void updateScoreboard(Player player, Chunk chunk) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        Scoreboard scoreboard = manager.getNewScoreboard();
        Objective objective = scoreboard.registerNewObjective("claimMap", "dummy", ChatColor.GOLD + "Claim Map");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        float yaw = player.getLocation().getYaw();
        int rotation = Math.round(yaw / 90.0F) % 4;
        if (rotation < 0) rotation += 4;
        int frontChunkX = chunk.getX();
        int frontChunkZ = chunk.getZ();
        // Vanilla yaw 0 faces south (+Z), 90 west (-X), 180 north (-Z) and 270 east (+X). The
        // front chunk is one step that way.
        switch (rotation) {
            case 0: frontChunkZ += 1; break; // South
            case 1: frontChunkX -= 1; break; // West
            case 2: frontChunkZ -= 1; break; // North
            case 3: frontChunkX += 1; break; // East
        }
        Chunk frontChunk = chunk.getWorld().getChunkAt(frontChunkX, frontChunkZ);
        int rowNum = 0;
        // Rows run dy from -4 to 4 and are drawn top to bottom. Facing south (rotation 0), the
        // first row has rotY = 4, the chunks four steps ahead, and columns run dx from 4 down to
        // -4, so east lands on the left as it does when facing south.
        for (int dy = -MAP_RADIUS; dy <= MAP_RADIUS; dy++) {
            StringBuilder lineContent = new StringBuilder();
            int startX = (rotation == 0 || rotation == 2) ? MAP_RADIUS : -MAP_RADIUS;
            int endX = (rotation == 0 || rotation == 2) ? -MAP_RADIUS : MAP_RADIUS;
            int stepX = (rotation == 0 || rotation == 2) ? -1 : 1;
            // The column order is reversed for rotations 0 and 2 and forward for 1 and 3. Together
            // with the swaps below, this puts the player's left on the left of the sidebar.
            for (int dx = startX; (rotation == 0 || rotation == 2) ? dx >= endX : dx <= endX; dx += stepX) {
                int rotX, rotY;
                switch (rotation) {
                    case 0: // South (Up = South, Left = East)
                        rotX = dx;
                        rotY = -dy;
                        break;
                    case 1: // West (Up = West, Left = South)
                        rotX = dy;
                        rotY = -dx;
                        break;
                    case 2: // North (Up = North, Left = West)
                        rotX = -dx;
                        rotY = dy;
                        break;
                    case 3: // East (Up = East, Left = North)
                        rotX = -dy;
                        rotY = dx;
                        break;
                    default:
                        rotX = dx; rotY = dy;
                }
                // Each of the 81 cells is fetched through getChunkAt so that equality with the
                // player's and front chunks and the color lookups use the same Chunk identity as
                // the claim and zone collections.
                Chunk targetChunk = chunk.getWorld().getChunkAt(chunk.getX() + rotX, chunk.getZ() + rotY);
                ChatColor color = getChunkColor(targetChunk, player);
                String symbol;
                if (targetChunk.equals(chunk)) {
                    symbol = "█";
                } else if (targetChunk.equals(frontChunk)) {
                    symbol = "▓";
                } else {
                    symbol = "▒";
                }
                lineContent.append(color).append(symbol);
            }
            // Sidebar entries are keyed by their text, so two identical rows would merge. An
            // invisible distinct color code per row, followed by RESET, keeps every row separate;
            // rowNum stays below 9, under the number of ChatColor constants.
            ChatColor unique = ChatColor.values()[rowNum % ChatColor.values().length];
            String entry = unique + "" + ChatColor.RESET + lineContent.toString();
            Score score = objective.getScore(entry);
            // The sidebar sorts by score from high to low, so the first row built (score 8) shows
            // at the top and the last (score 0) at the bottom.
            score.setScore(8 - rowNum);
            rowNum++;
        }
        player.setScoreboard(scoreboard);
    }

    /**
     * Color precedence: safe zone blue, neutral zone gold, unclaimed dark gray, own group green,
     * ally light purple, any other group yellow. The ally test reads the viewer's own ally set.
     */
    private ChatColor getChunkColor(Chunk chunk, Player player) {
        if (isSpawnSafeZone(chunk)) {
            return ChatColor.BLUE;
        }
        if (isNeutralZone(chunk)) {
            return ChatColor.GOLD;
        }
        Group owningGroup = claimedChunks.get(chunk);
        if (owningGroup == null) {
            return ChatColor.DARK_GRAY;
        }
        Group playerGroup = playerGroups.get(player.getUniqueId());
        if (playerGroup != null) {
            if (playerGroup == owningGroup) {
                return ChatColor.GREEN;
            } else if (playerGroup.getAllies().contains(owningGroup)) {
                return ChatColor.LIGHT_PURPLE;
            }
        }
        return ChatColor.YELLOW;
    }

    /**
     * Uses the same precedence as getChunkColor: safe zone (with a combat note when the player's
     * timer runs), neutral zone, wilderness, then the owning group's name.
     */
    private String getZoneName(Chunk chunk, Player player) {
        if (isSpawnSafeZone(chunk)) {
            return hasActivePvpTimer(player) ? "Entering Safe Zone (In Combat)" : "Entering Safe Zone";
        }
        if (isNeutralZone(chunk)) {
            return "Entering Neutral Zone";
        }
        Group owningGroup = claimedChunks.get(chunk);
        if (owningGroup == null) {
            return "Entering Wilderness";
        }
        return "Entering " + owningGroup.getName() + "'s land";
    }

    /**
     * Zones apply only in NORMAL-environment worlds, so a chunk stored for a nether or end world
     * is never treated as a zone. The same test guards isNeutralZone.
     */
    private boolean isSpawnSafeZone(Chunk chunk) {
        World world = chunk.getWorld();
        if (!world.getEnvironment().equals(World.Environment.NORMAL)) {
            return false;
        }
        return spawnSafeZones.contains(chunk);
    }

    private boolean isNeutralZone(Chunk chunk) {
        World world = chunk.getWorld();
        if (!world.getEnvironment().equals(World.Environment.NORMAL)) {
            return false;
        }
        return neutralZones.contains(chunk);
    }

    /**
     * Mutable record of one group. Getters return the live collections, and the plugin changes
     * membership, claims, activity and alliances through them directly. equals and hashCode are
     * not overridden, so ally sets and claimedChunks values compare Group objects by reference,
     * which is why rename keeps the same object.
     */
    private static class Group {
        private String name;
        private UUID leader;
        private Set<UUID> members;
        private Set<UUID> moderators;
        private Set<Chunk> claims;
        private long creationTime;
        private Map<UUID, Long> lastActive;
        private Set<Group> allies = new HashSet<>();
        private ChatColor groupColor = ChatColor.WHITE;

        /**
         * Member and moderator lists are copied into new sets, which also removes duplicates. The
         * claim set and last-active map are kept as passed in.
         */
        public Group(String name, UUID leader, List<UUID> members, List<UUID> moderators, Set<Chunk> claims, long creationTime, Map<UUID, Long> lastActive, ChatColor groupColor) {
            this.name = name;
            this.leader = leader;
            this.members = new HashSet<>(members);
            this.moderators = new HashSet<>(moderators);
            this.claims = claims;
            this.creationTime = creationTime;
            this.lastActive = lastActive;
            this.groupColor = groupColor;
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public UUID getLeader() { return leader; }
        public void setLeader(UUID leader) { this.leader = leader; }
        public Set<UUID> getMembers() { return members; }
        public Set<UUID> getModerators() { return moderators; }
        public Set<Chunk> getClaims() { return claims; }
        public long getCreationTime() { return creationTime; }
        public Map<UUID, Long> getLastActive() { return lastActive; }
        public Set<Group> getAllies() { return allies; }
        public void setAllies(Set<Group> allies) { this.allies = allies; }
        public ChatColor getGroupColor() { return groupColor; }
        public void setGroupColor(ChatColor groupColor) { this.groupColor = groupColor; }
        /**
         * Claim limit = starting claims + whole weeks since creation × weekly growth. For example,
         * with 10 and 2, a group 20 days old has 2 full weeks and may hold 14 claims. The static
         * nested class has no outer reference, so it finds the running plugin by name to read the
         * current settings, and the value is recomputed on every call, picking up a config reload.
         */
        public int getMaxClaims() {
            long now = System.currentTimeMillis();
            long elapsedMillis = now - creationTime;
            long weeks = elapsedMillis / (7L * 24L * 60L * 60L * 1000L);
            SimpleGroupsAndClaims plugin = (SimpleGroupsAndClaims) Bukkit.getPluginManager().getPlugin("SimpleGroupsAndClaims");
            return plugin.startingClaims + (int) (weeks * plugin.claimGrowthPerWeek);
        }
    }
}

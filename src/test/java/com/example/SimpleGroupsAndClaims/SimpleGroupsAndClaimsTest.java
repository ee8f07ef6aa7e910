/*
 * Drives the plugin end to end through a scripted console and checks what it prints and saves. A
 * test may first write settings into config.yml with configure, then calls start, which builds a
 * server over the JUnit temporary folder and loads the plugin. It then plays lines with run, which
 * clears the shared output buffer first, so each call returns only the text its own lines
 * produced. Tests that need old data call restartAged: it stops the server, rewrites times in
 * groups.yml and starts again, so the saved files carry state across restarts. outcomes and
 * assertHas turn the captured text into checks.
 */
package com.example.SimpleGroupsAndClaims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

// Each test starts the stand-in server on a fresh folder, loads the plugin through plugin.yml as the start does,
// and plays console lines: commands through the command map, events through the plugin manager, ticks through the scheduler.
class SimpleGroupsAndClaimsTest {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000. The long literal keeps later
     * products in long arithmetic; 40 days is 3,456,000,000, which is above the int maximum of
     * 2,147,483,647.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    /**
     * JUnit injects a new empty folder here for each test and it is the server's root, so the
     * plugin's files land under plugins/SimpleGroupsAndClaims inside it.
     */
    @TempDir
    File folder;
    /**
     * Collects everything the server prints. The same buffer is wrapped again by every start, so
     * output from a restarted server lands here too.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Replaced on each start, so lines played after a restart reach the new server.
     */
    private Console console;

    /**
     * Resolves a file in the plugin's data folder; used to seed config.yml before start and to
     * read groups.yml between runs.
     */
    private File dataFile(String name) {
        return new File(folder, "plugins/SimpleGroupsAndClaims/" + name);
    }

    /**
     * Takes alternating key and value pairs; for example, configure("group.starting-claims", 1)
     * sets one key. The count must be even. Keys already in config.yml that are not named here
     * stay as they are.
     */
    private void configure(Object... settings) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // Steps by two: settings[i] is the key path and settings[i + 1] is its value.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        // Saved to disk because the plugin reads the file on start or on /g reload; the reload
        // test relies on this by writing while the server runs.
        config.save(dataFile("config.yml"));
    }

    /**
     * Each call builds a fresh server over the same folder, so whatever the last stop saved is
     * read back. The print stream flushes on every write and uses UTF-8, so section signs and map
     * characters reach out intact.
     */
    private void start() throws Exception {
        Server server = new Server(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        // The test's class loader is used because it sees the plugin classes under test.
        server.getPluginManager().loadPlugin(getClass().getClassLoader());
        // Replaces any previous console, so later lines drive only this server.
        console = new Console(server);
    }

    // Stops the server, makes every group and every last-active time that many days old, and starts it again.
    private void restartAged(long days) throws Exception {
        // Stopping first lets the plugin save its current groups, so the edit below works on
        // up-to-date data.
        run("stop");
        YamlConfiguration groups = YamlConfiguration.loadConfiguration(dataFile("groups.yml"));
        // Uses one timestamp for all entries. For example, days = 40 gives now minus 3,456,000,000
        // ms.
        long then = System.currentTimeMillis() - days * DAY;
        // getKeys(false) gives only the top-level keys, one per saved group.
        for (String name : groups.getKeys(false)) {
            ConfigurationSection active = groups.getConfigurationSection(name + ".last-active");
            // A section without a last-active map is left untouched, creation time included.
            if (active == null) continue;
            // Creation time moves back too, so info reports the earlier creation and growth dates.
            groups.set(name + ".creationTime", then);
            // Every member id recorded under last-active gets the same old time, so the daily
            // check sees them all as idle for that many days.
            for (String id : active.getKeys(false)) {
                active.set(id, then);
            }
        }
        groups.save(dataFile("groups.yml"));
        // The new server reads the aged file. Players are gone after the restart, so the tests
        // join them again.
        start();
    }

    /**
     * Clearing first means the returned text holds only what these lines printed. It is decoded as
     * UTF-8 to match how start encodes it.
     */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            console.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    // How each event line ended: "allowed" or "cancelled", in order.
    private String outcomes(String... lines) {
        List<String> outcomes = new ArrayList<>();
        // Splits on newlines and compares whole lines, so a message that merely contains the word
        // allowed is not counted. If no event line ran, the result is an empty string.
        for (String line : run(lines).split("\n")) {
            if (line.equals("allowed") || line.equals("cancelled")) outcomes.add(line);
        }
        return String.join(" ", outcomes);
    }

    /**
     * Checks each expected text as a substring anywhere in the output; their order is not checked.
     * The supplier builds the failure message, with the whole output, only when a check fails.
     */
    private void assertHas(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), () -> "expected \"" + text + "\" in:\n" + output);
        }
    }

    @Test
    void stopSavesAndTheNextStartReadsEverythingBack() throws Exception {
        start();
        // Starting alone must create both data files.
        assertTrue(dataFile("config.yml").isFile() && dataFile("groups.yml").isFile());
        // An op outside any group who runs /g with no arguments gets help that lists create.
        assertHas(run("join alice op", "alice /g"), "/g create <name>");
        // Sets up every saved kind of state: a claim, a colour, a moderator, erin's pending
        // invite, an alliance with Beta, Gamma's pending request, a safe zone in chunk 6 (100 >>
        // 4) and a neutral zone in chunk 12 (200 >> 4). The final stop then saves it.
        run("join bob", "join carol", "join dave", "join erin",
                "alice /g create Alpha", "alice /g claim", "alice /g setcolor RED",
                "alice /g invite bob", "bob /g accept Alpha", "alice /g promote bob", "alice /g invite erin",
                "carol /g create Beta", "carol /g allyrequest Alpha", "alice /g acceptally Beta",
                "dave /g create Gamma", "dave /g allyrequest Alpha",
                "alice move 100 0", "alice /g setsafezone", "alice move 200 0", "alice /g setneutralzone", "stop");
        // Second server in the same folder; everything below must come from the saved files.
        start();
        String info = run("join alice op", "join bob", "join erin", "alice /g info", "alice chat hi");
        // One claim of a limit of 10, the ranks, the ally and the RED tag in chat all survived the
        // restart.
        assertHas(info, "Group Claims: §f1 / 10", "[L] §falice§7, §9[M] §fbob", "Group Allies: §fBeta", "[" + ChatColor.RED + "Alpha");
        // The pending invite and the pending alliance request also came back.
        assertHas(run("erin /g accept Alpha", "alice /g acceptally Gamma"), "Joined Alpha", "Alliance accepted with Gamma.");
        // Walking across the saved zones names each one read back from disk.
        assertHas(run("alice move 100 0", "alice move 200 0", "alice move 0 0"),
                "Entering Safe Zone", "Entering Neutral Zone", "Entering Alpha's land");
    }

    @Test
    void createIsBroadcastAndRefusedForBadNamesTakenNamesMembersAndTheConsole() throws Exception {
        // The blacklist check ignores case: admin below is refused because of the blacklisted
        // Admin.
        configure("group.name.blacklist", List.of("Admin"));
        start();
        // The creator gets a message and everyone gets a broadcast.
        assertHas(run("join alice", "join bob", "alice /g create Alpha"),
                "[alice] §aGroup Alpha created.", "[broadcast] §ealice has created the group: Alpha");
        // Each refusal is matched in order: a taken name, 2 characters, 21 characters (a to u), a
        // blacklisted name, a dot, a creator already in a group, and the console, which is not a
        // player.
        assertHas(run("bob /g create Alpha", "bob /g create ab", "bob /g create abcdefghijklmnopqrstu", "bob /g create admin",
                        "bob /g create a.b", "alice /g create Beta", "/g create Gamma"),
                "Group already exists.", "at least 3 characters", "cannot exceed 20 characters", "Group name is not allowed.",
                "Group name cannot contain dots.",
                "You are already in a group.", "[console] Only players can use this command.");
        // A refused create must print no created text at all.
        assertFalse(run("bob /g create ab").contains("created"));
    }

    @Test
    void renameIsTheLeadersAndCarriesPendingInvitesAndAllianceRequests() throws Exception {
        start();
        // State before the rename: bob is a member, carol holds an invite to Alpha, Beta has asked
        // Alpha for an alliance, and Alpha has asked Gamma.
        run("join alice", "join bob", "join carol", "join dave", "join erin",
                "alice /g create Alpha", "alice /g invite bob", "bob /g accept Alpha", "alice /g invite carol",
                "dave /g create Beta", "dave /g allyrequest Alpha", "erin /g create Gamma", "alice /g allyrequest Gamma");
        assertHas(run("bob /g rename Omega"), "Only the leader can rename the group.");
        assertHas(run("alice /g rename Omega"), "[broadcast] §ealice has renamed their group from Alpha to Omega");
        // Invites and requests made under the old name are answered under the new one, and bob is
        // still counted as in a group.
        assertHas(run("carol /g accept Omega", "alice /g acceptally Beta", "erin /g acceptally Omega", "bob /g create Alpha"),
                "Joined Omega", "Alliance accepted with Beta.", "Alliance accepted with Omega.", "You are already in a group.");
        // The old name is free again after the rename.
        assertHas(run("join frank", "frank /g create Alpha"), "Group Alpha created.");
    }

    @Test
    void invitesComeFromLeadersAndModeratorsAndAreAcceptedByName() throws Exception {
        start();
        run("join alice", "join bob", "join carol", "alice /g create Alpha", "alice /g invite bob");
        // Accepting needs the inviting group's name; a wrong name leaves the invite pending.
        assertHas(run("bob /g accept Beta", "bob /g accept Alpha"), "No pending invite for that group.", "[bob] §aJoined Alpha");
        // bob, a plain member, cannot invite, and alice cannot invite someone who is already
        // grouped.
        assertHas(run("bob /g invite carol", "alice /g invite bob"),
                "You must be the leader or a moderator to invite.", "Player is already in a group.");
        // After promotion bob can invite, and carol shows in info with the [G] member tag.
        assertHas(run("alice /g promote bob", "bob /g invite carol", "carol /g accept Alpha", "alice /g info"),
                "Invited carol", "[G] carol");
        // Creating a group after being invited blocks accepting that invite.
        assertHas(run("join dave", "alice /g invite dave", "dave /g create Delta", "dave /g accept Alpha"), "[dave] §cYou are already in a group.");
    }

    @Test
    void theLeaderKicksMembersLeaveAndTheLeaderCannotLeave() throws Exception {
        start();
        run("join alice", "join bob", "join carol", "alice /g create Alpha",
                "alice /g invite bob", "bob /g accept Alpha", "alice /g invite carol", "carol /g accept Alpha");
        // Only the leader kicks; the kicked player is told and is out of the group at once.
        assertHas(run("bob /g kick carol", "alice /g kick bob", "bob /g info"),
                "You must be the leader to kick.", "[bob] §cYou have been kicked from Alpha", "[bob] §cYou are not in a group.");
        // The leader is refused leaving; a member who leaves is out at once.
        assertHas(run("alice /g leave", "carol /g leave", "carol /g info"),
                "Leaders cannot leave.", "You have left the group.", "[carol] §cYou are not in a group.");
    }

    @Test
    void promoteAndDemoteMoveAMemberBetweenRanks() throws Exception {
        start();
        run("join alice", "join bob", "alice /g create Alpha", "alice /g invite bob", "bob /g accept Alpha");
        // The second promote fails because bob is no longer a plain member.
        assertHas(run("alice /g promote bob", "alice /g info", "alice /g promote bob"),
                "You have been promoted to moderator in Alpha.", "[M] §fbob", "Player is not a member of your group.");
        // The second demote fails because bob is no longer a moderator.
        assertHas(run("alice /g demote bob", "alice /g info", "alice /g demote bob"),
                "You have been demoted to member in Alpha.", "[G] bob", "Player is not a moderator in your group.");
    }

    @Test
    void transferMakesTheNewLeaderLeadAndTheOldOneAMember() throws Exception {
        start();
        run("join alice", "join bob", "alice /g create Alpha", "alice /g invite bob", "bob /g accept Alpha");
        assertHas(run("alice /g transfer bob"), "[bob] §aYou are now the leader of Alpha.", "transferred leadership of Alpha to bob");
        // bob now shows as [L], and alice, now a plain member, has lost leader-only commands.
        assertHas(run("bob /g info", "alice /g rename Omega"), "[L] §fbob§7, §f[G] alice", "Only the leader can rename the group.");
    }

    @Test
    void deleteFreesClaimsAlliesAndMembers() throws Exception {
        start();
        // carol starts in chunk 6 (100 >> 4), away from the chunk alice claims at block 0.
        run("join alice", "join bob", "join carol 100 0", "alice /g create Alpha", "alice /g claim",
                "alice /g invite bob", "bob /g accept Alpha", "carol /g create Beta",
                "carol /g allyrequest Alpha", "alice /g acceptally Beta");
        // A member cannot delete; the leader's delete is broadcast.
        assertHas(run("bob /g delete", "alice /g delete"),
                "Only the leader can delete the group.", "[broadcast] §ealice has destroyed their group: Alpha");
        // After the delete bob is out of any group, Beta has no allies, and carol can claim the
        // chunk Alpha held.
        assertHas(run("bob /g info", "carol /g info", "carol move 0 0", "carol /g claim"),
                "[bob] §cYou are not in a group.", "Group Allies: §fNone", "[carol] §aChunk claimed.");
    }

    @Test
    void alliancesAreRequestedAcceptedDeniedAndEnded() throws Exception {
        start();
        run("join alice", "join carol", "alice /g create Alpha", "carol /g create Beta");
        // Allying with your own group is refused. A denied request is gone, so accepting it
        // afterwards finds nothing.
        assertHas(run("alice /g allyrequest Alpha", "alice /g allyrequest Beta", "carol /g denyally Alpha", "carol /g acceptally Alpha"),
                "Cannot ally your own group.", "[carol] §aAlpha has requested an alliance.",
                "Alliance request from Alpha denied.", "No pending alliance request from Alpha.");
        // A fresh request is accepted and the requester is told; repeating it is refused as
        // already allied.
        assertHas(run("alice /g allyrequest Beta", "carol /g acceptally Alpha", "alice /g info", "alice /g allyrequest Beta"),
                "[alice] §aBeta has accepted your alliance request.", "Group Allies: §fBeta", "Already allied with Beta.");
        // Either side may end the alliance. The other side is told, and a second unally finds no
        // alliance.
        assertHas(run("carol /g unally Alpha", "alice /g info", "carol /g unally Alpha"),
                "[alice] §cBeta has ended the alliance.", "Group Allies: §fNone", "Not allied with Alpha.");
    }

    @Test
    void claimsAreForLeadersAndModeratorsInFreeChunksOutOfCombatUpToTheLimit() throws Exception {
        // A limit of one claim makes the second claim hit the cap.
        configure("group.starting-claims", 1);
        start();
        // Beta holds chunk 6 (100 >> 4). alice, an op, marks chunk 12 (200 >> 4) as a safe zone
        // and chunk 18 (300 >> 4) as a neutral zone.
        run("join alice op", "join bob", "join carol 0 100", "alice /g create Alpha", "alice /g invite bob", "bob /g accept Alpha",
                "carol /g create Beta", "carol /g claim", "alice move 0 200", "alice /g setsafezone", "alice move 0 300", "alice /g setneutralzone");
        // The refusals, in order: a plain member, Beta's chunk, unclaiming land Alpha does not
        // own, the safe zone and the neutral zone.
        assertHas(run("bob /g claim", "alice move 0 100", "alice /g claim", "alice /g unclaim", "alice move 0 200", "alice /g claim",
                        "alice move 0 300", "alice /g claim"),
                "You must be the leader or a moderator to claim.", "Chunk already claimed.", "This is not your group's chunk.",
                "Cannot claim in spawn safe zone.", "Cannot claim in neutral zone.");
        // Block 16 is chunk 1 (16 >> 4), a second chunk, which the limit of one refuses.
        assertHas(run("alice move 0 0", "alice /g claim", "alice move 0 16", "alice /g claim"),
                "[alice] §aChunk claimed.", "Your group has reached the claim limit.");
        // Freeing the chunk leaves room under the limit, so this refusal comes from the combat
        // that carol's hit started.
        assertHas(run("alice move 0 0", "alice /g unclaim", "carol hit alice 1", "alice /g claim"),
                "Chunk unclaimed.", "You cannot claim chunks while in combat.");
    }

    @Test
    void infoShowsNameClaimsRanksAlliesAndTheGrowthDates() throws Exception {
        start();
        run("join alice", "join bob", "join carol", "alice /g create Alpha", "alice /g invite bob", "bob /g accept Alpha",
                "alice /g invite carol", "carol /g accept Alpha", "alice /g promote carol", "alice /g claim");
        // Ten days of age: every member looks 10 days idle and the creation time moves back by 10
        // * DAY.
        restartAged(10);
        String info = run("join alice", "join carol", "alice /g info");
        // The expected dates use a month-name pattern in UTC.
        SimpleDateFormat date = new SimpleDateFormat("MMMM d, yyyy");
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        long made = System.currentTimeMillis() - 10 * DAY;
        // After 10 days the limit reads 12 instead of 10, and next growth is creation plus 14
        // days. bob did not rejoin, so he shows as Offline.
        assertHas(info, "Group Name: §f§lAlpha", "Group Claims: §f1 / 12", "§e[L] §falice§7, §9[M] §fcarol§7, §f[G] Offline",
                "Group Allies: §fNone", "Group Creation: §f" + date.format(new Date(made)),
                "Group Next Growth: §f" + date.format(new Date(made + 14 * DAY)));
    }

    @Test
    void groupColorsAreSetByLeadersAndAdminsAndShownInChat() throws Exception {
        start();
        // root is an op and belongs to no group.
        run("join alice", "join bob", "join carol", "join root op", "alice /g create Alpha",
                "alice /g invite bob", "bob /g accept Alpha", "alice /g invite carol", "carol /g accept Alpha", "alice /g promote carol");
        // setcolor accepts blue in lower case but refuses PINK. Chat then shows the coloured group
        // name before the rank tag.
        assertHas(run("bob /g setcolor BLUE", "alice /g setcolor PINK", "alice /g setcolor blue", "alice chat hello"),
                "Only the leader can set the group color.", "Invalid color. Use one of: [§0, §1",
                "[chat] §r[§9Alpha§r] §e[L]§r alice: hello");
        // setgroupcolor needs admin rights, an existing group and a valid colour. Chat then shows
        // the new colour for every rank, and root, who has no group, chats with no prefix.
        assertHas(run("alice /g setgroupcolor Alpha GREEN", "root /g setgroupcolor Beta GREEN", "root /g setgroupcolor Alpha PINK",
                        "root /g setgroupcolor Alpha green", "bob chat hi", "carol chat hey", "root chat yo"),
                "You do not have permission to set group colors.", "Group not found.", "Invalid color.",
                "[chat] §r[§aAlpha§r] §f[G]§r bob: hi", "[chat] §r[§aAlpha§r] §9[M]§r carol: hey", "[chat] root: yo");
        // A percent sign in the group name appears in chat exactly as written.
        assertHas(run("alice /g rename 50%off", "alice chat hi"), "[chat] §r[§a50%off§r] §e[L]§r alice: hi");
    }

    @Test
    void adminsSetAndRemoveSafeAndNeutralZones() throws Exception {
        start();
        run("join alice", "join root op");
        // A non-op is refused all four zone commands.
        assertHas(run("alice /g setsafezone", "alice /g removesafezone", "alice /g setneutralzone", "alice /g removeneutralzone"),
                "permission to set safe zones", "permission to remove safe zones",
                "permission to set neutral zones", "permission to remove neutral zones");
        // The safe zone cancels a non-op's break at block 1 (chunk 0). Once removed the break is
        // allowed, and removing it again reports that no zone is there.
        assertHas(run("root /g setsafezone", "alice break 1 64 1", "root /g removesafezone", "alice break 1 64 1", "root /g removesafezone"),
                "Chunk set as spawn safe zone.", "cancelled", "Chunk removed from spawn safe zone.", "allowed",
                "This chunk is not a spawn safe zone.");
        // The same cycle for a neutral zone.
        assertHas(run("root /g setneutralzone", "alice break 1 64 1", "root /g removeneutralzone", "alice break 1 64 1", "root /g removeneutralzone"),
                "Chunk set as neutral zone.", "cancelled", "Chunk removed from neutral zone.", "allowed",
                "This chunk is not a neutral zone.");
    }

    @Test
    void reloadAppliesAChangedConfigForAdminsOnly() throws Exception {
        start();
        run("join alice", "join root op", "alice /g create Alpha");
        // Written while the server runs; info keeps showing 10 until an admin reloads.
        configure("group.starting-claims", 1);
        assertHas(run("alice /g reload", "alice /g info"), "You do not have permission to reload the config.", "Group Claims: §f0 / 10");
        // After reload the existing group's limit follows the new starting value at once.
        assertHas(run("root /g reload", "alice /g info"), "Configuration reloaded.", "Group Claims: §f0 / 1");
    }

    @Test
    void helpAndTabCompletionFollowRankAndPermission() throws Exception {
        start();
        run("join alice op", "join bob", "join carol", "join dave", "alice /g create Alpha", "alice /g invite bob", "bob /g accept Alpha",
                "alice /g invite carol", "carol /g accept Alpha", "alice /g promote carol", "dave /g create Beta",
                "dave /g allyrequest Alpha", "join erin", "alice /g invite erin");
        String leaderHelp = run("alice /g help");
        String memberHelp = run("bob /g");
        assertHas(leaderHelp, "/g setcolor <color>", "/g reload - Reload configuration");
        // The leader (also an op) sees setcolor and reload; a plain member sees neither.
        assertFalse(memberHelp.contains("setcolor") || memberHelp.contains("reload"));
        // Completion offers only the s-commands each sender may run: four for the op leader, none
        // for bob.
        assertHas(run("alice tab /g s", "bob tab /g s"), "[alice] tab: [setcolor, setgroupcolor, setneutralzone, setsafezone]", "[bob] tab: []");
        // invite offers players outside any group (erin), kick offers members, promote offers only
        // plain members, demote offers only moderators, and transfer filters by the prefix c.
        assertHas(run("alice tab /g invite ", "alice tab /g kick ", "alice tab /g promote ", "alice tab /g demote ", "alice tab /g transfer c"),
                "[alice] tab: [erin]", "[alice] tab: [bob, carol]", "[alice] tab: [bob]", "[alice] tab: [carol]");
        // Completion lists pending invites for erin and pending alliance requests for alice; there
        // are no allies to unally yet, and dave is offered the other group.
        assertHas(run("erin tab /g accept ", "alice tab /g acceptally ", "alice tab /g unally ", "dave tab /g allyrequest "),
                "[erin] tab: [Alpha]", "[alice] tab: [Beta]", "[alice] tab: []", "[dave] tab: [Alpha]");
        // Colour completion ignores case and returns upper-case names; a non-admin gets nothing
        // for setgroupcolor.
        assertHas(run("alice tab /g setcolor bl", "alice tab /g setgroupcolor B", "alice tab /g setgroupcolor Beta dark_r", "bob tab /g setgroupcolor "),
                "[alice] tab: [BLACK, BLUE]", "[alice] tab: [Beta]", "[alice] tab: [DARK_RED]", "[bob] tab: []");
    }

    @Test
    void theClaimMapColoursChunksByHolderAndFollowsThePlayer() throws Exception {
        start();
        // carol claims chunk 1 and dave claims chunk -1 (-16 >> 4) next to alice's chunk 0. Chunks
        // 1 and -1 on the other coordinate become the safe and neutral zones.
        run("join alice op", "join carol 16 0", "join dave -16 0", "alice /g create Alpha", "alice /g claim",
                "carol /g create Beta", "carol /g claim", "dave /g create Gamma", "dave /g claim",
                "carol /g allyrequest Alpha", "alice /g acceptally Beta",
                "alice move 0 16", "alice /g setsafezone", "alice move 0 -16", "alice /g setneutralzone");
        // The third number is the yaw, here 0.
        String map = run("alice move 0 0 0");
        // Three rows are checked, each nine cells wide; the middle row holds the player's own
        // cell.
        assertHas(map, "[alice] sidebar: §6Claim Map",
                "[alice]   §3§r§8▒§8▒§8▒§8▒§9▓§8▒§8▒§8▒§8▒",
                "[alice]   §4§r§8▒§8▒§8▒§d▒§a█§e▒§8▒§8▒§8▒",
                "[alice]   §5§r§8▒§8▒§8▒§8▒§6▒§8▒§8▒§8▒§8▒");
        // Splitting on the row prefix gives one piece before the first row plus one per row, so 10
        // pieces means 9 rows.
        assertEquals(10, map.split("\\[alice] {3}§").length);
        // At yaw 180 the top row shows §6, which yaw 0 showed in the bottom row, so the map turns
        // with the player.
        assertHas(run("alice move 0 0 180", "alice move 0 0 180"), "[alice]   §3§r§8▒§8▒§8▒§8▒§6▓§8▒§8▒§8▒§8▒");
        // /g map toggles the map; turning it off clears the sidebar.
        assertHas(run("alice /g map", "alice move 40 40"), "[alice] sidebar cleared", "Map disabled.");
        // While the map is off, moving draws nothing.
        assertFalse(run("alice move 0 0").contains("sidebar"));
        assertHas(run("alice /g map"), "[alice] sidebar: §6Claim Map", "Map enabled.");
    }

    @Test
    void theActionBarNamesEachZoneOnEntering() throws Exception {
        start();
        // bob waits at block 300, away from the zones, so he can start combat later.
        run("join alice op", "join bob 0 300", "alice /g create Alpha", "alice /g claim",
                "alice move 0 80", "alice /g setsafezone", "alice move 0 160", "alice /g setneutralzone");
        // Each move into a new kind of land names it on the action bar; unclaimed land is called
        // Wilderness.
        assertHas(run("alice move 0 0", "alice move 0 80", "alice move 0 160", "alice move 0 300"),
                "[alice] action bar: §aEntering Alpha's land", "[alice] action bar: §9Entering Safe Zone",
                "[alice] action bar: §6Entering Neutral Zone", "[alice] action bar: §8Entering Wilderness");
        // In combat the zone name gets an (In Combat) suffix.
        assertHas(run("bob hit alice 1", "alice move 0 80"), "[alice] action bar: §9Entering Safe Zone (In Combat)");
    }

    @Test
    void claimedLandKeepsOutsidersAndLetsAlliesUseButNotBuild() throws Exception {
        start();
        // dave is in no group, Beta is allied with Alpha and bob is a member. Every action below
        // hits block 5, inside Alpha's chunk 0.
        run("join alice", "join bob", "join carol 100 0", "join dave 200 0", "alice /g create Alpha", "alice /g claim",
                "alice /g invite bob", "bob /g accept Alpha", "carol /g create Beta", "carol /g allyrequest Alpha", "alice /g acceptally Beta");
        // An outsider is stopped from breaking, placing, using a chest or door and using buckets,
        // but using plain stone is allowed.
        assertEquals("cancelled cancelled cancelled cancelled cancelled cancelled allowed",
                outcomes("dave break 5 64 5", "dave place 5 64 5", "dave use 5 64 5 CHEST", "dave use 5 64 5 OAK_DOOR",
                        "dave fill 5 64 5 UP", "dave empty 5 64 5 UP", "dave use 5 64 5 STONE"));
        assertHas(run("dave break 5 64 5", "dave use 5 64 5 CHEST"),
                "You cannot break blocks in this claimed chunk.", "You cannot interact with this in Alpha's territory!");
        // A member may do all of it.
        assertEquals("allowed allowed allowed allowed allowed", outcomes("bob break 5 64 5", "bob place 5 64 5", "bob use 5 64 5 CHEST",
                "bob fill 5 64 5 UP", "bob empty 5 64 5 UP"));
        // An ally may use containers and buckets but may not break or place.
        assertEquals("allowed allowed allowed cancelled cancelled", outcomes("carol use 5 64 5 BARREL", "carol fill 5 64 5 UP",
                "carol empty 5 64 5 UP", "carol break 5 64 5", "carol place 5 64 5"));
    }

    @Test
    void safeAndNeutralZonesStopBuildingLiquidsExplosionsFallsAndPistonsButNotInTheNether() throws Exception {
        start();
        // The safe zone is chunk 0, the neutral zone is chunk 2 (32 >> 4) and Beta's claim is
        // chunk 4 (64 >> 4). bob, at 200, is in no group.
        run("join root op", "root /g setsafezone", "root move 32 0", "root /g setneutralzone",
                "join carol 64 0", "carol /g create Beta", "carol /g claim", "join bob 200 0");
        // bob is stopped from building and from using buckets in both zones. Liquid flowing from
        // block -1 (chunk -1) east into the safe zone is cancelled.
        assertEquals("cancelled cancelled cancelled cancelled cancelled",
                outcomes("bob break 5 64 5", "bob place 37 64 5", "bob fill 5 64 5 UP", "bob empty 37 64 5 UP", "flow -1 64 5 EAST"));
        // An explosion reaching block 37 in the neutral zone is cancelled, as are a fall in the
        // safe zone and flow from 48 (chunk 3) west into 47 (chunk 2). Flow west out of the safe
        // zone and an explosion that touches only chunk 6 pass.
        assertEquals("cancelled cancelled cancelled allowed allowed", outcomes("explode 100 64 0 37 64 5", "fall 5 64 5",
                "flow 48 64 5 WEST", "flow 0 64 5 WEST", "explode 100 64 0"));
        // Piston moves at the safe zone's edge at block 0 and at Beta's chunk, which starts at
        // block 64, are cancelled; the ones at 100 and 60 pass.
        assertEquals("cancelled cancelled cancelled cancelled allowed allowed",
                outcomes("piston -3 64 5 EAST push 2", "piston 61 64 5 EAST push 2", "piston 62 64 5 EAST push 1",
                        "piston 61 64 5 EAST pull 3", "piston 100 64 5 EAST push 3", "piston 60 64 5 EAST pull 2"));
        // A piston inside the safe zone is cancelled, while pistons at 66, inside Beta's own
        // chunk, pass.
        assertEquals("cancelled allowed allowed", outcomes("piston 5 64 5 EAST pull 1", "piston 66 64 5 EAST push 3",
                "piston 66 64 5 EAST pull 3"));
        // In world_nether none of these rules apply, even after a safe zone is set there.
        assertEquals("allowed allowed allowed", outcomes("root move 5 5 0 world_nether", "root /g setsafezone",
                "root break 5 64 5", "root place 5 64 5"));
    }

    @Test
    void combatTimersStartOnPvpOutsideSafeZonesAndGroupsAndCountDown() throws Exception {
        // Two seconds, so the countdown runs out within the wait 3 below.
        configure("pvp.timer-duration-seconds", 2);
        start();
        // Chunk 0 is safe; alice and dave share Alpha at 100, and carol's Beta is allied with
        // Alpha.
        run("join root op", "root /g setsafezone", "join alice 100 0", "join dave 100 0", "join bob 0 0", "join carol 0 0",
                "alice /g create Alpha", "alice /g invite dave", "dave /g accept Alpha", "carol /g create Beta",
                "carol /g allyrequest Alpha", "alice /g acceptally Beta");
        // A hit in the safe zone is refused and the attacker is told.
        assertHas(run("bob hit carol 2"), "[bob] §cYou cannot PvP in a spawn safe zone.", "cancelled");
        // Shooting is judged like hitting: refused in the safe zone and between group members.
        assertEquals("cancelled cancelled", outcomes("bob shoot carol 2", "alice shoot dave 2"));
        // Hits between members and between allies are refused outside zones too.
        assertHas(run("alice hit dave 2", "carol move 100 0", "dave hit carol 2"), "[alice] §cYou cannot PvP group members or allies.",
                "[dave] §cYou cannot PvP group members or allies.");
        // At 100 (chunk 6), bob, who is in no group, hits carol, and both get a two-second bar at
        // 100%.
        String fight = run("bob move 100 0", "bob hit carol 2");
        assertHas(fight, "[bob] boss bar: §cIn Combat (Do not log out): 2s (100%)", "[carol] boss bar: §cIn Combat (Do not log out): 2s (100%)",
                "allowed");
        // While both are in combat, a hit inside the safe zone goes through.
        assertHas(run("carol move 0 0", "bob move 0 0", "bob hit carol 2"), "allowed");
        // Three seconds count the 2s bar down to 1s, then remove it and tell carol on the action
        // bar.
        assertHas(run("wait 3"), "[carol] boss bar: §cIn Combat (Do not log out): 1s",
                "[carol] boss bar removed", "[carol] action bar: §aYour combat timer has expired. You can now safely log out.");
        // Once the timers are gone, the safe zone cancels the hit again.
        assertHas(run("bob hit carol 2"), "cancelled");
    }

    @Test
    void quittingInCombatKillsAndDyingClearsTheTimer() throws Exception {
        start();
        // carol is in combat with bob, and bob with dave.
        run("join bob", "join carol", "join dave", "bob hit carol 2", "dave hit bob 1");
        // Quitting in combat kills the player, removes the bar and names the last attacker.
        assertHas(run("quit carol"), "[carol] died", "[carol] boss bar removed",
                "[broadcast] §ccarol was killed by bob for logging out during combat.");
        // Dying clears bob's timer, so his quit below is not a kill.
        assertHas(run("bob die"), "[bob] boss bar removed");
        assertFalse(run("quit bob").contains("killed"));
        run("join dave", "join erin", "erin hit dave 1", "quit erin");
        // Once the attacker erin has quit, dave's broadcast names no killer.
        assertHas(run("quit dave"), "[broadcast] §cdave was killed for logging out during combat.");
    }

    @Test
    void theDailyCheckKicksDemotesAndDeletesInactiveGroups() throws Exception {
        start();
        run("join alice", "join bob", "join carol", "join dave", "alice /g create Alpha", "alice /g invite bob", "bob /g accept Alpha",
                "alice /g invite carol", "carol /g accept Alpha", "alice /g promote carol", "dave /g create Beta", "dave /g claim");
        // With fresh activity, the daily check changes nothing.
        assertFalse(run("tick").contains("inactivity"));
        // Every member of both groups now looks 40 days idle.
        restartAged(40);
        // Idle plain members are kicked and moderators demoted; Beta is deleted at once while
        // Alpha survives this check.
        assertHas(run("tick"), "Kicked member", "Demoted moderator", "[broadcast] §eGroup Beta has been deleted due to inactivity.");
        YamlConfiguration groups = YamlConfiguration.loadConfiguration(dataFile("groups.yml"));
        // bob was kicked, so the demoted carol is the single member left in the saved file.
        assertEquals(1, groups.getStringList("Alpha.members").size());
        assertEquals(0, groups.getStringList("Alpha.moderators").size());
        assertTrue(groups.getConfigurationSection("Beta") == null);
        // Beta's claim is free again, so erin can claim chunk 0.
        assertHas(run("join erin", "erin /g create Gamma", "erin /g claim"), "[erin] §aChunk claimed.");
        // 1,727,999 ticks is one short of 1,728,000 = 24 * 60 * 60 * 20, a day at 20 ticks a
        // second, so Alpha survives until the next single tick.
        assertFalse(run("tick 1727999").contains("Group Alpha has been deleted"));
        assertHas(run("tick"), "[broadcast] §eGroup Alpha has been deleted due to inactivity.");
    }
}

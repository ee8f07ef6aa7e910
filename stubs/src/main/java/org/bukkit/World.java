// Stands in for the Paper server API: a world, whose UID comes from its name and so stays the same from run to run.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public class World {
    public enum Environment { NORMAL, NETHER }

    private final UUID uid;
    private final Environment environment;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();

    public World(String name, Environment environment) {
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
    }

    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    public Block getBlockAt(int x, int y, int z) {
        // Unset blocks are air here, while Paper worlds generate terrain.
        return blocks.computeIfAbsent(Arrays.asList(x, y, z), key -> new Block(this, x, y, z));
    }
}

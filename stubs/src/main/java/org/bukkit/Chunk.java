// Stands in for the Paper server API: a 16 by 16 column of a world; equal world and coordinates make equal chunks.
package org.bukkit;

import java.util.Objects;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Chunk)) return false;
        Chunk chunk = (Chunk) other;
        return world == chunk.world && x == chunk.x && z == chunk.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, z);
    }
}

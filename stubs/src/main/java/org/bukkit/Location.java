// Stands in for the Paper server API: where a player stands (block x and z) and which way they look.
package org.bukkit;

public class Location {
    private final World world;
    private final int x;
    private final int z;
    private final float yaw;

    public Location(World world, int x, int z, float yaw) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.yaw = yaw;
    }

    public World getWorld() { return world; }
    public float getYaw() { return yaw; }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }
}

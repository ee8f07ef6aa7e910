// Stands in for the Paper server API: a piston is about to move the blocks in front of it.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockPistonEvent extends Event {
    private final Block piston;
    private final List<Block> blocks;

    protected BlockPistonEvent(Block piston, List<Block> blocks) {
        this.piston = piston;
        this.blocks = blocks;
    }

    public Block getBlock() { return piston; }
    public List<Block> getBlocks() { return blocks; }
}

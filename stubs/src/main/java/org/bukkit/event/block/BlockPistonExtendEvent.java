// Stands in for the Paper server API: a piston is about to push blocks.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    private final BlockFace direction;

    public BlockPistonExtendEvent(Block piston, BlockFace direction, List<Block> blocks) {
        super(piston, blocks);
        this.direction = direction;
    }

    public BlockFace getDirection() { return direction; }
}

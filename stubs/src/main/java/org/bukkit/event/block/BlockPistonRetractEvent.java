// Stands in for the Paper server API: a piston is about to pull blocks.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public class BlockPistonRetractEvent extends BlockPistonEvent {
    public BlockPistonRetractEvent(Block piston, List<Block> blocks) {
        super(piston, blocks);
    }
}

// Stands in for the Paper server API: liquid is about to flow into a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockFromToEvent extends Event {
    private final Block toBlock;

    public BlockFromToEvent(Block toBlock) {
        this.toBlock = toBlock;
    }

    public Block getToBlock() { return toBlock; }
}

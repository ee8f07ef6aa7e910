// Stands in for the Paper server API: a player is about to use a bucket on a block's face.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public abstract class PlayerBucketEvent extends PlayerEvent {
    private final Block blockClicked;
    private final BlockFace blockFace;

    protected PlayerBucketEvent(Player player, Block blockClicked, BlockFace blockFace) {
        super(player);
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
    }

    public Block getBlockClicked() { return blockClicked; }
    public BlockFace getBlockFace() { return blockFace; }
}

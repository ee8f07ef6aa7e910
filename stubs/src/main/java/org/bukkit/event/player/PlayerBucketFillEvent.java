// Stands in for the Paper server API: a player is about to fill a bucket.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class PlayerBucketFillEvent extends PlayerBucketEvent {
    public PlayerBucketFillEvent(Player player, Block blockClicked, BlockFace blockFace) {
        super(player, blockClicked, blockFace);
    }
}

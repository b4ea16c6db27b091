// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockPistonExtendEvent extends BlockEvent {
    private final List<Block> blocks;
    private final BlockFace direction;

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block); this.blocks = blocks; this.direction = direction;
    }

    public List<Block> getBlocks() { return blocks; }
    public BlockFace getDirection() { return direction; }
}

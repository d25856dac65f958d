/* Stand-in for the game's Blocks (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.init;

import net.minecraft.block.BlockLeaves;

public class Blocks
{
    public static final BlockLeaves field_150362_t = new BlockLeaves();
    public static final BlockLeaves field_150361_u = new BlockLeaves();
}

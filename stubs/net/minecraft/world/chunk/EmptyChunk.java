/* Stand-in for the game's EmptyChunk (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world.chunk;

import net.minecraft.world.World;

public class EmptyChunk extends Chunk
{
    public EmptyChunk(final World world, final int x, final int z)
    {
        super(world, x, z);
    }
}

/* Stand-in for the game's ExtendedBlockStorage (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world.chunk.storage;

public class ExtendedBlockStorage
{
    /** Block ids by y << 8 | z << 4 | x; 0 is air. */
    public final int[] blocks = new int[4096];
    public int blockRefCount;

    /** Counts the blocks that are not air again. */
    public void func_76672_e()
    {
        blockRefCount = 0;
        for(int i = 0; i < blocks.length; i++)
        {
            if(blocks[i] != 0)
            {
                blockRefCount++;
            }
        }
    }
}

/* Stand-in for the game's BlockLeaves (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.block;

public class BlockLeaves
{
    public boolean fancy;

    public void func_150122_b(final boolean fancyArg)
    {
        fancy = fancyArg;
    }
}

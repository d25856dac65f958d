/* Stand-in for the game's Chunk (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world.chunk;

import net.minecraft.world.World;

public class Chunk
{
    public World field_76637_e;
    public final int field_76635_g;
    public final int field_76647_h;
    public int FCtt;

    public Chunk(final World world, final int x, final int z)
    {
        field_76637_e = world;
        field_76635_g = x;
        field_76647_h = z;
    }
}

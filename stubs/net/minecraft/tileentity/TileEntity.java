/* Stand-in for the game's TileEntity (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.tileentity;

import net.minecraft.network.Packet;
import net.minecraft.world.World;

public class TileEntity
{
    public World field_145850_b;
    public int field_145851_c;
    public int field_145848_d;
    public int field_145849_e;
    public boolean field_145846_f;

    public boolean func_145837_r()
    {
        return field_145846_f;
    }

    public boolean func_145830_o()
    {
        return field_145850_b != null;
    }

    /** The packet that brings this tile entity to the clients; none by default. */
    public Packet func_145844_m()
    {
        return null;
    }
}

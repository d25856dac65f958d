/* Stand-in for the game's TileEntity (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.tileentity;

import net.minecraft.network.Packet;
import net.minecraft.util.AxisAlignedBB;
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

    public boolean shouldRenderInPass(final int pass)
    {
        return pass == 0;
    }

    public AxisAlignedBB getRenderBoundingBox()
    {
        return AxisAlignedBB.func_72330_a(field_145851_c, field_145848_d, field_145849_e, field_145851_c + 1, field_145848_d + 1, field_145849_e + 1);
    }

    public double func_145835_a(final double x, final double y, final double z)
    {
        final double dx = field_145851_c + 0.5 - x;
        final double dy = field_145848_d + 0.5 - y;
        final double dz = field_145849_e + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_145833_n()
    {
        return 4096.0;
    }
}

/* Stand-in for the game's Entity (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.entity;

import net.minecraft.util.AxisAlignedBB;

public class Entity
{
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    public double field_70169_q;
    public double field_70167_r;
    public double field_70166_s;
    public boolean field_70158_ak;
    public AxisAlignedBB field_70121_D = AxisAlignedBB.func_72330_a(0, 0, 0, 0, 0, 0);
    public Entity field_70153_n;

    public boolean shouldRenderInPass(final int pass)
    {
        return pass == 0;
    }

    /**
     * This uses a fixed squared limit of 16384, which is 128 blocks; the game scales it by the
     * entity's box size.
     */
    public boolean func_145770_h(final double x, final double y, final double z)
    {
        final double dx = field_70165_t - x;
        final double dy = field_70163_u - y;
        final double dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz < 64 * 64 * 4;
    }
}

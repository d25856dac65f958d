/* Stand-in for the game's Frustrum (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.culling;

import net.minecraft.util.AxisAlignedBB;

public class Frustrum implements ICamera
{
    private double field_78550_b;
    private double field_78551_c;
    private double field_78549_d;

    @Override
    public void func_78547_a(final double x, final double y, final double z)
    {
        field_78550_b = x;
        field_78551_c = y;
        field_78549_d = z;
    }

    /**
     * Always true here, unlike the game's view-frustum test.
     */
    @Override
    public boolean func_78546_a(final AxisAlignedBB box)
    {
        return true;
    }
}

/* Stand-in for the game's ICamera (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.culling;

import net.minecraft.util.AxisAlignedBB;

public interface ICamera
{
    boolean func_78546_a(AxisAlignedBB box);

    void func_78547_a(double x, double y, double z);
}

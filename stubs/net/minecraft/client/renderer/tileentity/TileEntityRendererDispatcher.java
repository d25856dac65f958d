/* Stand-in for the game's TileEntityRendererDispatcher (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.tileentity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public class TileEntityRendererDispatcher
{
    public static TileEntityRendererDispatcher field_147556_a = new TileEntityRendererDispatcher();
    public static double field_147554_b;
    public static double field_147555_c;
    public static double field_147552_d;

    /**
     * Both methods have empty bodies here; the game caches the viewer and draws tile entities.
     */
    public void func_147542_a(final World world, final TextureManager manager, final FontRenderer font, final EntityLivingBase view, final float tick)
    {
    }

    public void func_147544_a(final TileEntity tile, final float tick)
    {
    }
}

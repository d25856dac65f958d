/* Stand-in for the game's RenderManager (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class RenderManager
{
    public static RenderManager field_78727_a = new RenderManager();
    public static double field_78725_b;
    public static double field_78726_c;
    public static double field_78723_d;
    public final List<Entity> rendered = new ArrayList<Entity>();

    /**
     * The body is empty, so nothing is cached here; the game stores the world, viewer, settings
     * and interpolated viewer position.
     */
    public void func_147938_a(final World world, final TextureManager manager, final FontRenderer font, final EntityLivingBase view, final Entity pointed, final GameSettings settings, final float tick)
    {
    }

    /**
     * This records the entity and returns true without drawing it, where the game renders it.
     */
    public boolean func_147937_a(final Entity entity, final float tick)
    {
        rendered.add(entity);
        return true;
    }
}

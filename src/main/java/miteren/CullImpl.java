package miteren;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.AxisAlignedBB;

final class CullImpl
{
    /**
     * Culls the entities of renderer's world for the camera: true when none is left to draw, so
     * the entity pass can be skipped. One is left when it is in render range of the camera and its
     * box touches a renderer shown this frame (field_78927_l and field_78915_A); with itemFrame,
     * one that ignores the frustum (field_70158_ak) is left wherever it is. With no renderers yet
     * nothing is culled.
     */
    public static boolean cullEntities(final RenderGlobal renderer, final EntityLivingBase camera, final boolean itemFrame)
    {
        final WorldRenderer[] renderers = renderer.field_72765_l;
        if (renderers == null)
        {
            return false;
        }
        for (final Object o : renderer.field_72769_h.func_72910_y())
        {
            final Entity entity = (Entity)o;
            if (entity.func_145770_h(camera.field_70165_t, camera.field_70163_u, camera.field_70161_v) &&
                (itemFrame && entity.field_70158_ak || isShown(renderers, entity.field_70121_D)))
            {
                return false;
            }
        }
        return true;
    }
    
    private static boolean isShown(final WorldRenderer[] renderers, final AxisAlignedBB box)
    {
        for (final WorldRenderer wr : renderers)
        {
            if (wr != null && wr.field_78927_l && wr.field_78915_A &&
                box.field_72336_d >= wr.field_78923_c && box.field_72340_a < wr.field_78923_c + 16 &&
                box.field_72337_e >= wr.field_78920_d && box.field_72338_b < wr.field_78920_d + 16 &&
                box.field_72334_f >= wr.field_78921_e && box.field_72339_c < wr.field_78921_e + 16)
            {
                return true;
            }
        }
        return false;
    }
}

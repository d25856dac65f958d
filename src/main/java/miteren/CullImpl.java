package miteren;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.EntityLivingBase;

final class CullImpl
{
    public static boolean cullEntities(final RenderGlobal renderer, final EntityLivingBase camera, final boolean itemFrame)
    {
        return false;
    }
}

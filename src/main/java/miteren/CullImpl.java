package miteren;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.EntityLivingBase;

final class CullImpl
{
    /**
     * Stands in for the frame's RenderGlobal.updateRenderers call, the shape the table registers
     * it in: the game's update of the queued renderers runs as it did, and its answer (true when
     * none is left) is handed back.
     */
    public static boolean cullEntities(final RenderGlobal renderer, final EntityLivingBase camera, final boolean itemFrame)
    {
        return renderer.func_72716_a(camera, itemFrame);
    }
}

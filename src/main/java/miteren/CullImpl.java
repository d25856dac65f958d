package miteren;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.entity.EntityLivingBase;

final class CullImpl
{
    /**
     * Stands in for the frame's RenderGlobal.updateRenderers call, the shape the table registers
     * it in: the game's update of the queued renderers runs as it did, and its answer (true when
     * none is left) is handed back. Each queued renderer that it brought up to date gets its exits
     * computed.
     */
    public static boolean cullEntities(final RenderGlobal renderer, final EntityLivingBase camera, final boolean itemFrame)
    {
        // Copied before the update, so the renderers queued before it are known whatever the
        // update does to the queue.
        final Object[] queued = renderer.field_72767_j.toArray();
        final boolean ret = renderer.func_72716_a(camera, itemFrame);
        for(final Object o : queued)
        {
            // A renderer that still has field_78939_q set was not brought up to date and keeps its
            // old exits.
            if(!((WorldRenderer)o).field_78939_q)
            {
                ClientImpl.computeExits((WorldRenderer)o);
            }
        }
        return ret;
    }
}

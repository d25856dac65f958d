package miteren;

import java.lang.ref.WeakReference;

import net.minecraft.client.renderer.RenderGlobal;

/**
 * A weak reference to a RenderGlobal and the grid width its display lists were made for.
 */
final class RenderGlobalRef
{
    /**
     * The reference is weak so a dropped RenderGlobal can be collected; get() then returns null.
     */
    public final WeakReference ref;
    /**
     * This is 0 until it is set.
     */
    public int radius;
    
    public RenderGlobalRef(final RenderGlobal renderGlobal)
    {
        ref = new WeakReference(renderGlobal);
    }
}

/*
 * Holds the render global, camera and renderer array given at construction and, when run, passes
 * them unchanged to ChunkCuller.collectVisibleRenderers, so the walk can be queued as a plain
 * Runnable.
 */
package miteren;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ICamera;

/**
 * The culling walk, run on Logging's executor in async mode.
 */
final class RenderTask implements Runnable
{
    private final RenderGlobal renderGlobal;
    private final ICamera camera;
    private final WorldRenderer[] renderers;
    
    public RenderTask(final RenderGlobal renderGlobalArg, final ICamera cameraArg, final WorldRenderer[] renderersArg)
    {
        renderGlobal = renderGlobalArg;
        camera = cameraArg;
        renderers = renderersArg;
    }
    
    @Override
    public void run()
    {
        ChunkCuller.collectVisibleRenderers(renderGlobal, camera, renderers);
    }
}

package miteren;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.culling.ClippingHelperImpl;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.shader.TesselatorVertexState;

/**
 * The mod's own client logic behind ClientHooks and ChunkCuller.
 */
public final class ClientImpl
{
    // ---- client hooks (issue 6) ----
    
    public static void onTextureMap(final TextureMap map)
    {
    }
    
    public static void onStitch(final Stitcher stitcher, final TextureMap map)
    {
    }
    
    public static void onSpriteRegister(final String name, final TextureAtlasSprite sprite)
    {
    }
    
    public static void onSpriteUpload(final TextureAtlasSprite sprite)
    {
    }
    
    public static void onAbstractTexture(final AbstractTexture texture)
    {
    }
    
    public static void onDynamicTexture(final DynamicTexture texture)
    {
    }
    
    public static TesselatorVertexState onTessellatorState(final Tessellator t, final float x, final float y, final float z)
    {
        return null;
    }
    
    public static void onClippingHelper(final ClippingHelperImpl helper)
    {
    }
    
    public static String getClientFlag()
    {
        return null;
    }
    
    public static int onPackedColor(final int packed, final int mul, final int r, final int g, final boolean flag)
    {
        return packed;
    }
    
    public static boolean onBoxTest(final ClippingHelper helper, final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ)
    {
        return true;
    }
    
    public static boolean onLightGrid(final int[][] grid, final int x1, final int z1, final int x2, final int z2, final boolean qual, final boolean opt)
    {
        return false;
    }
    
    public static boolean onRenderersDirty(final RenderGlobal global, final int x1, final int y1, final int z1, final int x2, final int y2, final int z2)
    {
        return false;
    }
    
    // ---- end of client hooks ----
    
    
    
    // ---- chunk-renderer culling (issue 7) ----
    
    /**
     * Block to chunk coordinates: x >> chunkShift.
     */
    public static final int chunkShift = 4;
    /**
     * [debug] switch: an EntityLiving showing its name gets the box tests too.
     */
    public static final boolean livingShortcutDisabled = MathUtil.getOptionFlag("livingShortcutDisabled");
    public static int visibleCount;
    public static Future asyncCullingTask;
    public static final Map refByRenderGlobal = new WeakHashMap();
    public static final Map renderGlobalsByWorld = new WeakHashMap();
    public static final List emptyRenderGlobals = new ArrayList();
    /**
     * Counts the rebuilds; the counter is shared through the launch blackboard.
     */
    public static final java.util.concurrent.atomic.AtomicLong rebuildTicket = InjectionPatch.getCounter("miteren.rebuilds");
    /**
     * Dirty marks held for endPass: RenderGlobal to a List of int[6] block ranges.
     */
    private static final Map pendingMarks = new WeakHashMap();
    private static int passDepth;
    private static Thread rendererThread;
    
    // counters that ChunkCuller.renderWorld fills
    public static int entityListSize;
    public static int totalEntities;
    public static int renderedEntities;
    public static int tileEntityCount;
    public static int totalBlockEntities;
    public static int renderedBlockEntities;
    public static int totalEntitiesPass1;
    public static int renderedEntitiesPass1;
    public static int totalBlockEntitiesPass1;
    public static int renderedBlockEntitiesPass1;
    
    /**
     * With debugChecks, fails when the renderers are touched from another thread than the first
     * one that did (async culling is off then).
     */
    public static void checkRenderer()
    {
        if (MiteRenCore.debugChecks)
        {
            if (rendererThread == null)
            {
                rendererThread = Thread.currentThread();
            }
            else if (rendererThread != Thread.currentThread())
            {
                throw new IllegalStateException("renderer touched from " + Thread.currentThread().getName());
            }
        }
    }
    
    /**
     * A column's sizeY renderers lie next to each other; columns go x first, then z.
     */
    public static int rendererIndex(final int x, final int y, final int z, final int sizeXZ, final int sizeY)
    {
        return (z * sizeXZ + x) * sizeY + y;
    }
    
    /**
     * x in bits 40..63, z in 16..39, y in 4..15 (all signed), the face in 0..3.
     */
    public static long encodeEntry(final int x, final int y, final int z, final int face)
    {
        return ((long)x << 40) | (((long)z & 0xffffffL) << 16) | (((long)y & 0xfffL) << 4) | face;
    }
    
    public static int decodeX(final long entry)
    {
        return (int)(entry >> 40);
    }
    
    public static int decodeY(final long entry)
    {
        return (int)(entry << 48 >> 52);
    }
    
    public static int decodeZ(final long entry)
    {
        return (int)(entry << 24 >> 40);
    }
    
    public static int decodeFace(final long entry)
    {
        return (int)(entry & 15);
    }
    
    /**
     * The exits from the renderer the camera is in: every face that some entry face leads to.
     */
    public static long visibilityBits(final WorldRenderer wr)
    {
        long ret = 0;
        for (int face = 0; face < 6; ++face)
        {
            ret |= (wr.FCe >>> face * 6) & 63;
        }
        return ret;
    }
    
    /**
     * Waits for the async culling walk, if one was started.
     */
    public static void awaitAsync()
    {
        final Future task = asyncCullingTask;
        if (task != null)
        {
            asyncCullingTask = null;
            com.google.common.util.concurrent.Futures.getUnchecked(task);
        }
    }
    
    public static void beginPass()
    {
        ++passDepth;
    }
    
    /**
     * Ends a pass; after the outermost one, the held marks of every RenderGlobal that has its
     * renderers now are replayed.
     */
    public static void endPass()
    {
        if (--passDepth > 0 || pendingMarks.isEmpty())
        {
            return;
        }
        final List ready = new ArrayList();
        for (final Object o : pendingMarks.keySet())
        {
            if (((RenderGlobal)o).field_72765_l != null)
            {
                ready.add(o);
            }
        }
        for (final Object o : ready)
        {
            for (final Object mark : (List)pendingMarks.remove(o))
            {
                final int[] m = (int[])mark;
                ChunkCuller.markRenderersDirty((RenderGlobal)o, m[0], m[1], m[2], m[3], m[4], m[5]);
            }
        }
    }
    
    /**
     * Holds the mark for endPass and returns true during a pass or before the renderers exist.
     */
    public static boolean tryMarkDirty(final RenderGlobal global, final int x1, final int y1, final int z1, final int x2, final int y2, final int z2)
    {
        if (passDepth == 0 && global.field_72765_l != null)
        {
            return false;
        }
        List marks = (List)pendingMarks.get(global);
        if (marks == null)
        {
            marks = new ArrayList();
            pendingMarks.put(global, marks);
        }
        marks.add(new int[] {x1, y1, z1, x2, y2, z2});
        return true;
    }
    
    public static void trackRebuild(final java.util.concurrent.atomic.AtomicLong ticket)
    {
        ticket.incrementAndGet();
    }
    
    /**
     * What ChunkCuller.renderEntities does, for the tile entities: those of the pass in range and
     * not culled are rendered; the total goes in the high 32 bits, the rendered ones in the low.
     */
    public static long renderTileEntities(final RenderGlobal renderGlobal, final ICamera camera, final double x, final double y, final double z, final int pass, final float tick)
    {
        int total = 0;
        int rendered = 0;
        for (final Object o : renderGlobal.field_147598_a)
        {
            final net.minecraft.tileentity.TileEntity tile = (net.minecraft.tileentity.TileEntity)o;
            if (tile.shouldRenderInPass(pass))
            {
                ++total;
                if (tile.func_145835_a(x, y, z) < tile.func_145833_n() && !ChunkCuller.isBoxRenderable(tile.getRenderBoundingBox(), renderGlobal, camera))
                {
                    net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher.field_147556_a.func_147544_a(tile, tick);
                    ++rendered;
                }
            }
        }
        return ((long)total << 32) | rendered;
    }
}

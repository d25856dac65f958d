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
    public static boolean livingShortcutDisabled;
    public static int visibleCount;
    public static Future asyncCullingTask;
    public static final Map refByRenderGlobal = new WeakHashMap();
    public static final Map renderGlobalsByWorld = new WeakHashMap();
    public static final List emptyRenderGlobals = new ArrayList();
    public static Object rebuildTicket;
    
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
    
    public static void checkRenderer()
    {
    }
    
    public static int rendererIndex(final int x, final int y, final int z, final int sizeXZ, final int sizeY)
    {
        return 0;
    }
    
    public static long encodeEntry(final int x, final int y, final int z, final int face)
    {
        return 0;
    }
    
    public static int decodeX(final long entry)
    {
        return 0;
    }
    
    public static int decodeY(final long entry)
    {
        return 0;
    }
    
    public static int decodeZ(final long entry)
    {
        return 0;
    }
    
    public static int decodeFace(final long entry)
    {
        return 0;
    }
    
    public static long visibilityBits(final WorldRenderer wr)
    {
        return 0;
    }
    
    public static void awaitAsync()
    {
    }
    
    public static void beginPass()
    {
    }
    
    public static void endPass()
    {
    }
    
    public static boolean tryMarkDirty(final RenderGlobal global, final int x1, final int y1, final int z1, final int x2, final int y2, final int z2)
    {
        return false;
    }
    
    public static void trackRebuild(final Object ticket)
    {
    }
    
    public static long renderTileEntities(final RenderGlobal renderGlobal, final ICamera camera, final double x, final double y, final double z, final int pass, final float tick)
    {
        return 0;
    }
}

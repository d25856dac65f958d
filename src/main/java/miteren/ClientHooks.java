/*
 * Static entry points for injected client rendering and texture code, each forwarding to
 * ClientImpl, ChunkCuller, CullImpl or a new FontImpl, often dropping parameters the
 * implementation does not use. Methods shaped as receiver, parameters, MutableObject and returning
 * boolean fit the descriptor MethodWrapper builds for a clipped wrapper. They store a result in
 * the box and return true, which in that wrapper makes the patched method return the boxed value
 * instead of running on. The other boolean methods that always return true would make such a
 * wrapped method return at once.
 */
package miteren;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.culling.ClippingHelperImpl;
import net.minecraft.client.renderer.culling.Frustrum;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.TesselatorVertexState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.ResourceLocation;

import org.apache.commons.lang3.mutable.MutableObject;

public class ClientHooks
{
    public static void onTextureMap(final TextureMap map)
    {
        ClientImpl.onTextureMap(map);
    }
    
    public static void onStitch(final Stitcher stitcher, final TextureMap map)
    {
        ClientImpl.onStitch(stitcher, map);
    }
    
    /**
     * The map argument is not passed on; only the name and the sprite reach ClientImpl.
     */
    public static void onSpriteRegister(final TextureMap map, final String name, final TextureAtlasSprite sprite)
    {
        ClientImpl.onSpriteRegister(name, sprite);
    }
    
    /**
     * The sprite goes to ClientImpl before func_110934_a is called on the stitcher with it, so the
     * hook sees each sprite ahead of that call.
     */
    public static void onSpriteUpload(final Stitcher stitcher, final TextureAtlasSprite sprite)
    {
        ClientImpl.onSpriteUpload(sprite);
        stitcher.func_110934_a(sprite);
    }
    
    public static void onAbstractTexture(final AbstractTexture texture)
    {
        ClientImpl.onAbstractTexture(texture);
    }
    
    public static void onDynamicTexture(final DynamicTexture texture)
    {
        ClientImpl.onDynamicTexture(texture);
    }
    
    public static TesselatorVertexState onTessellatorState(final Tessellator t, final float x, final float y, final float z)
    {
        return ClientImpl.onTessellatorState(t, x, y, z);
    }
    
    public static void onClippingHelper(final ClippingHelperImpl helper)
    {
        ClientImpl.onClippingHelper(helper);
    }
    
    /**
     * Puts ClientImpl's client flag into out and returns true, so a clipped wrapper returns that
     * flag in place of the method's own result.
     */
    public static boolean captureClientFlag(final RenderGlobal renderer, final MutableObject out)
    {
        out.setValue(ClientImpl.getClientFlag());
        return true;
    }
    
    public static int onPackedColor(final int packed, final int mul, final int r, final int g, final boolean flag)
    {
        return ClientImpl.onPackedColor(packed, mul, r, g, flag);
    }
    
    public static boolean onBoxTest(final ClippingHelper helper, final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ)
    {
        return ClientImpl.onBoxTest(helper, minX, minY, minZ, maxX, maxY, maxZ);
    }
    
    public static boolean onLightGrid(final int[][] grid, final int x1, final int z1, final int x2, final int z2, final boolean qual, final boolean opt)
    {
        return ClientImpl.onLightGrid(grid, x1, z1, x2, z2, qual, opt);
    }
    
    public static boolean onRenderersDirty(final RenderGlobal global, final int x1, final int y1, final int z1, final int x2, final int y2, final int z2)
    {
        return ClientImpl.onRenderersDirty(global, x1, y1, z1, x2, y2, z2);
    }
    
    /**
     * Same pattern as captureClientFlag, but the boxed value is the debug string from ChunkCuller.
     */
    public static boolean captureDebugString(final RenderGlobal renderer, final MutableObject out)
    {
        out.setValue(ChunkCuller.getDebugString(renderer));
        return true;
    }
    
    public static boolean cullEntities(final RenderGlobal renderer, final EntityLivingBase camera, final boolean itemFrame)
    {
        return CullImpl.cullEntities(renderer, camera, itemFrame);
    }
    
    /**
     * Takes the four constructor arguments and returns a FontImpl typed as FontRenderer, the
     * static shape that ConstructorRewriter turns a NEW, DUP and constructor call into.
     */
    public static FontRenderer createFontRenderer(final GameSettings setting, final ResourceLocation location, final TextureManager manager, final boolean bool)
    {
        return new FontImpl(setting, location, manager, bool);
    }
    
    /**
     * Delegates and then returns true, whatever ChunkCuller did.
     */
    public static boolean rebuildRenderers(final RenderGlobal global)
    {
        ChunkCuller.rebuildRenderers(global);
        return true;
    }
    
    public static boolean markRenderersDirty(final RenderGlobal global, final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ)
    {
        ChunkCuller.markRenderersDirty(global, minX, minY, minZ, maxX, maxY, maxZ);
        return true;
    }
    
    /**
     * The partial-tick argument p is dropped; this method and updateFrustrumFlags differ only in
     * camera type and send it to the same ChunkCuller method.
     */
    public static void updateCullingFlags(final RenderGlobal global, final ICamera camera, final float p)
    {
        ChunkCuller.updateCullingFlags(global, camera);
    }
    
    public static void updateFrustrumFlags(final RenderGlobal global, final Frustrum camera, final float p)
    {
        ChunkCuller.updateCullingFlags(global, camera);
    }
    
    public static boolean renderWorld(final RenderGlobal global, final EntityLivingBase camera, final ICamera frustum, final float time)
    {
        ChunkCuller.renderWorld(global, camera, frustum, time);
        return true;
    }
    
    /**
     * Only p1 and p3 reach ChunkCuller; p2 is dropped.
     */
    public static void shiftRenderers(final RenderGlobal global, final int p1, final int p2, final int p3)
    {
        ChunkCuller.shiftRenderers(global, p1, p3);
    }
}

/*
 * Checks the ClientHooks entry points outside the culling walk, each on stub objects built within
 * the test: texture and sprite bookkeeping, tessellator sorting, mip colour blending, frustum box
 * tests, dirty marking, the debug line, the queued renderer update and font creation. Several
 * tests read or write static ClientImpl state, including the sprite and texture maps and the
 * entity counters, which ChunkCullerTest also uses.
 */
package miteren;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ClippingHelperImpl;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.Test;

public class ClientHooksTest
{
    @Test
    public void texturesKeepMapsSpritesAndKinds()
    {
        final TextureMap map = new TextureMap();
        final DynamicTexture dynamic = new DynamicTexture();
        // Each texture passes through onAbstractTexture before its specific hook; the texture map
        // then names it "map" or "dynamic".
        ClientHooks.onAbstractTexture(map);
        ClientHooks.onTextureMap(map);
        ClientHooks.onAbstractTexture(dynamic);
        ClientHooks.onDynamicTexture(dynamic);
        final TextureAtlasSprite a = new TextureAtlasSprite();
        final TextureAtlasSprite b = new TextureAtlasSprite();
        ClientHooks.onSpriteRegister(map, "a", a);
        ClientHooks.onSpriteRegister(map, "b", b);
        final Stitcher stitcher = new Stitcher();
        // a twice and a sprite never registered: both still go to the stitcher
        for(final TextureAtlasSprite s : new TextureAtlasSprite[] {a, b, a, new TextureAtlasSprite()})
        {
            ClientHooks.onSpriteUpload(stitcher, s);
        }
        ClientHooks.onStitch(stitcher, map);
        assertEquals(4, stitcher.stitched);
        // The map keeps only the registered sprites, once each, in registration order.
        assertEquals(Arrays.asList(a, b), new ArrayList(((Map)ClientImpl.mapSprites.get(map)).values()));
        // onStitch drains the pending uploads.
        assertTrue(ClientImpl.pendingSprites.isEmpty());
        assertEquals("map", ClientImpl.textures.get(map));
        assertEquals("dynamic", ClientImpl.textures.get(dynamic));
    }
    
    @Test
    public void tessellatorSortsQuadsFarthestFirstAndMipmapsBlend()
    {
        final Tessellator t = new Tessellator();
        final int[] buf = new int[101];
        final float[] xs = {1, 5, 3};
        // Quads are 32 ints of four 8-int vertices. Each vertex gets the x of its quad (1, 5, 3
        // for quads 0..2) in slot 0 and the quad's number in slot 3.
        for(int i = 0; i < 96; i += 8)
        {
            buf[i] = Float.floatToIntBits(xs[i / 32]);
            buf[i + 3] = i / 32;
        }
        // a trailing partial quad stays where it is
        Arrays.fill(buf, 96, 101, 99);
        t.field_78405_h = buf;
        // 101 ints, so three full quads plus five trailing ints.
        t.field_147569_p = 101;
        t.field_78408_v = 1;
        // With the viewer at x 4, quad 0 (x 1) comes first, then quad 2 (x 3), then quad 1 (x 5),
        // as the slot-3 checks show.
        final int[] out = ClientHooks.onTessellatorState(t, 4, 0, 0).func_147572_a();
        assertEquals(0, out[3]);
        assertEquals(2, out[35]);
        assertEquals(1, out[67]);
        assertEquals(99, out[100]);
        // The sort works in place: the returned array equals buf.
        assertArrayEquals(out, buf);
        // black and white in linear light; with flag the transparent white gives no colour
        assertEquals(0xffbababa, ClientHooks.onPackedColor(0xff000000, 0xffffffff, 0xff000000, 0xffffffff, false));
        assertEquals(0xe0000000, ClientHooks.onPackedColor(0x00ffffff, 0xff000000, 0xff000000, 0xff000000, true));
        // Without the flag, the transparent white texel adds to the colour, giving 0x88.
        assertEquals(0xe0888888, ClientHooks.onPackedColor(0x00ffffff, 0xff000000, 0xff000000, 0xff000000, false));
    }
    
    @Test
    public void boxTestUsesTheFrustumPlanes()
    {
        final ClippingHelperImpl h = new ClippingHelperImpl();
        for(int i = 0; i < 6; ++i)
        {
            h.field_78557_a[i] = new float[] {0, 0, 0, 10};
            // Plane i has ±1 on axis i / 2 and offset 10, so each pair bounds one axis to -10..10:
            // x + 10 >= 0 and -x + 10 >= 0.
            h.field_78557_a[i][i / 2] = i % 2 == 0 ? 1 : -1;
        }
        ClientHooks.onClippingHelper(h);
        assertTrue(ClientHooks.onBoxTest(h, -1, -1, -1, 1, 1, 1));
        // A box reaching x 5 overlaps the cube; one starting at x 11, or ending at y -11, lies
        // wholly outside.
        assertTrue(ClientHooks.onBoxTest(h, 5, 0, 0, 20, 1, 1));
        assertFalse(ClientHooks.onBoxTest(h, 11, 0, 0, 20, 1, 1));
        assertFalse(ClientHooks.onBoxTest(h, 0, -30, 0, 1, -11, 1));
        // min and max swapped
        assertTrue(ClientHooks.onBoxTest(h, 20, 1, 1, 5, 0, 0));
    }
    
    @Test
    public void dirtyRenderersAndMipmapUpload()
    {
        final RenderGlobal g = new RenderGlobal();
        // With no renderers the call returns false.
        assertFalse(ClientHooks.onRenderersDirty(g, 0, 0, 0, 1, 1, 1));
        // A 3 * 3 grid of columns, each two sections tall.
        g.field_72766_m = g.field_72764_o = 3;
        g.field_72763_n = 2;
        g.field_72765_l = new WorldRenderer[18];
        for(int z = 4; z < 7; ++z)
        {
            for(int y = 0; y < 2; ++y)
            {
                for(int x = 4; x < 7; ++x)
                {
                    final WorldRenderer wr = new WorldRenderer(null, null, x << 4, y << 4, z << 4, 0);
                    wr.field_78939_q = x == 5;
                    // Slot (z % 3 * 2 + y) * 3 + x % 3 wraps chunk coordinates modulo 3, so chunk
                    // 7 shares a slot with chunk 4.
                    g.field_72765_l[(z % 3 * 2 + y) * 3 + x % 3] = wr;
                }
            }
        }
        // chunk 7 wraps onto chunk 4's renderer, y below the grid is clamped
        assertTrue(ClientHooks.onRenderersDirty(g, 79, -20, 80, 127, 15, 80));
        assertEquals(Arrays.asList(g.field_72765_l[13], g.field_72765_l[12]), g.field_72767_j);
        assertTrue(g.field_72765_l[13].field_78939_q && g.field_72765_l[12].field_78939_q);
        // Returns false when the row holds values and true when the row is empty.
        assertFalse(ClientHooks.onLightGrid(new int[][] {null, {1, 2}}, 1, 2, 0, 0, false, false));
        assertTrue(ClientHooks.onLightGrid(new int[][] {null, {}}, 0, 0, 0, 0, false, false));
    }
    
    @Test
    public void debugLineCountsBothPasses()
    {
        ClientImpl.renderedEntities = 3;
        ClientImpl.totalEntities = 5;
        ClientImpl.renderedEntitiesPass1 = 1;
        ClientImpl.totalEntitiesPass1 = 2;
        ClientImpl.entityListSize = 9;
        ClientImpl.renderedBlockEntities = 4;
        ClientImpl.totalBlockEntities = 6;
        ClientImpl.renderedBlockEntitiesPass1 = 0;
        ClientImpl.totalBlockEntitiesPass1 = 1;
        ClientImpl.tileEntityCount = 7;
        final MutableObject out = new MutableObject();
        assertTrue(ClientHooks.captureClientFlag(new RenderGlobal(), out));
        // Each part reads pass-0 rendered/total, then pass-1 rendered/total, then the list size,
        // for entities and then block entities.
        assertEquals("E: 3/5+1/2 of 9, B: 4/6+0/1 of 7", out.getValue());
    }
    
    @Test
    public void cullEntitiesRunsTheRendererUpdate()
    {
        final RenderGlobal g = new RenderGlobal();
        final WorldRenderer a = new WorldRenderer(null, null, 0, 0, 0, 0);
        final WorldRenderer b = new WorldRenderer(null, null, 16, 0, 0, 3);
        // a's section is split by a wall at x = 8; b's is open
        a.FCc = new Chunk(null, 0, 0);
        a.FCc.field_76652_q[0] = new ExtendedBlockStorage();
        // i starts at 8 and steps 16, so every cell with local x 8 becomes solid: a full wall
        // across y and z.
        for(int i = 8; i < 4096; i += 16)
        {
            a.FCc.field_76652_q[0].blocks[i] = 1;
        }
        b.FCc = new Chunk(null, 1, 0);
        g.field_72767_j.addAll(Arrays.asList(a, b));
        // The queue is emptied and both renderers are unflagged.
        assertTrue(ClientHooks.cullEntities(g, new EntityLivingBase(), false));
        assertTrue(g.field_72767_j.isEmpty() && !a.field_78939_q && !b.field_78939_q);
        // The open section gets all 36 mask bits set; the walled one clears one bit in each of the
        // two lowest six-bit groups.
        assertEquals(0b111101L | 0b111110L << 6 | ((1L << 24) - 1) << 12, a.FCe);
        assertEquals((1L << 36) - 1, b.FCe);
        // nothing queued
        assertTrue(ClientHooks.cullEntities(g, new EntityLivingBase(), false));
    }
    
    @Test
    public void fontRendererIsTheModsOwn()
    {
        assertTrue(ClientHooks.createFontRenderer(new GameSettings(), new ResourceLocation("textures/font/ascii.png"), new TextureManager(), false) instanceof FontImpl);
    }
}

package miteren;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntitySorter;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.Frustrum;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.client.MinecraftForgeClient;

import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.Test;

public class ChunkCullerTest
{
    static class TestWorld extends World
    {
        Runnable onLoad;
        
        @Override
        public Chunk func_72964_e(final int x, final int z)
        {
            final Runnable r = onLoad;
            onLoad = null;
            if (r != null)
            {
                r.run();
            }
            return super.func_72964_e(x, z);
        }
    }
    
    private static RenderGlobal grid(final int distance, final double x, final double y, final double z)
    {
        final Minecraft mc = Minecraft.func_71410_x();
        final TestWorld world = new TestWorld();
        world.field_72995_K = true;
        mc.field_71474_y.field_151451_c = distance;
        mc.field_71451_h = new EntityLivingBase();
        mc.field_71451_h.field_70165_t = x;
        mc.field_71451_h.field_70163_u = y;
        mc.field_71451_h.field_70161_v = z;
        mc.field_71441_e = world;
        mc.field_71439_g = new Entity();
        MinecraftForgeClient.renderPass = 0;
        final RenderGlobal rg = new RenderGlobal();
        rg.field_72769_h = world;
        ClientHooks.rebuildRenderers(rg);
        return rg;
    }
    
    /** The renderer of chunk (x, y, z). */
    private static WorldRenderer at(final RenderGlobal rg, final int x, final int y, final int z)
    {
        final WorldRenderer first = rg.field_72765_l[0];
        return rg.field_72765_l[ClientImpl.rendererIndex(x - (first.field_78923_c >> 4), y, z - (first.field_78921_e >> 4), rg.field_72766_m, 16)];
    }
    
    /** Renderer positions from the grid's corner chunk, and display lists 3 apart by build order. */
    private static void assertGrid(final RenderGlobal rg, final int baseX, final int baseZ)
    {
        final int m = rg.field_72766_m;
        for (int i = 0; i < rg.field_72765_l.length; ++i)
        {
            final WorldRenderer wr = rg.field_72765_l[i];
            assertEquals((i / 16 % m + baseX) * 16 + " " + i % 16 * 16 + " " + (i / 16 / m + baseZ) * 16, wr.field_78923_c + " " + wr.field_78920_d + " " + wr.field_78921_e);
            assertEquals(rg.field_72778_p + 3 * wr.field_78937_s, wr.field_78931_t);
        }
    }
    
    private static Frustrum camera(final double x, final double y, final double z)
    {
        final Frustrum ret = new Frustrum();
        ret.func_78547_a(x, y, z);
        return ret;
    }
    
    /** The camera's renderer (0, 5, 0) leads only up; (0, 7, 0) leads nowhere. */
    private static RenderGlobal occluded()
    {
        final RenderGlobal rg = grid(1, 8, 88, 8);
        at(rg, 0, 5, 0).field_78928_n[0] = false;
        at(rg, 0, 5, 0).FCe = 1L << (2 * 6 + 3);
        at(rg, 0, 7, 0).field_78928_n[0] = false;
        return rg;
    }
    
    private static boolean[] marks(final RenderGlobal rg)
    {
        final boolean[] ret = new boolean[rg.field_72765_l.length];
        for (int i = 0; i < ret.length; ++i)
        {
            ret[i] = rg.field_72765_l[i].field_78927_l;
        }
        return ret;
    }
    
    private static int count(final boolean[] marks)
    {
        int ret = 0;
        for (final boolean b : marks)
        {
            ret += b ? 1 : 0;
        }
        return ret;
    }
    
    private static void clearDirty(final RenderGlobal rg)
    {
        for (final WorldRenderer wr : rg.field_72765_l)
        {
            wr.field_78939_q = false;
        }
        rg.field_72767_j.clear();
    }
    
    @Test
    public void indexAndPacking()
    {
        assertEquals(ClientImpl.rendererIndex(2, 3, 4, 5, 16) + 1, ClientImpl.rendererIndex(2, 4, 4, 5, 16));
        assertEquals(ClientImpl.rendererIndex(2, 0, 4, 5, 16) + 16, ClientImpl.rendererIndex(3, 0, 4, 5, 16));
        assertEquals(ClientImpl.rendererIndex(4, 15, 4, 5, 16), 5 * 5 * 16 - 1);
        final int[][] cases = {{-1875000, -3, 1875000, 6}, {7, 15, -1, 0}};
        for (final int[] c : cases)
        {
            final long l = ClientImpl.encodeEntry(c[0], c[1], c[2], c[3]);
            assertArrayEquals(c, new int[] {ClientImpl.decodeX(l), ClientImpl.decodeY(l), ClientImpl.decodeZ(l), ClientImpl.decodeFace(l)});
        }
    }
    
    @Test
    public void rebuildAtTwoDistances()
    {
        final long rebuilds = ClientImpl.rebuildTicket.get();
        final RenderGlobal rg = grid(2, 100, 70, -24);
        assertEquals(400, rg.field_72765_l.length);
        // centred on chunk (6, -2)
        assertGrid(rg, 4, -4);
        assertSame(at(rg, 6, 4, -2), rg.field_72768_k[0]);
        final EntitySorter sorter = new EntitySorter(Minecraft.func_71410_x().field_71451_h);
        for (int i = 1; i < 400; ++i)
        {
            assertTrue(sorter.compare(rg.field_72768_k[i - 1], rg.field_72768_k[i]) <= 0);
        }
        final MutableObject debug = new MutableObject();
        assertTrue(ClientHooks.captureDebugString(rg, debug));
        assertEquals("C: 0/0. F: 0, O: 0, E: 0, Q: 400", debug.getValue());
        final int lists = rg.field_72778_p;
        Minecraft.func_71410_x().field_71474_y.field_151451_c = 1;
        ClientHooks.rebuildRenderers(rg);
        assertEquals(144, rg.field_72765_l.length);
        assertEquals(lists, rg.field_72778_p);
        assertGrid(rg, 5, -3);
        Minecraft.func_71410_x().field_71474_y.field_151451_c = 3;
        ClientHooks.rebuildRenderers(rg);
        assertEquals(784, rg.field_72765_l.length);
        assertTrue(rg.field_72778_p >= lists + 400 * 3);
        assertGrid(rg, 3, -5);
        // no world: nothing is built or counted
        final RenderGlobal none = new RenderGlobal();
        ClientHooks.rebuildRenderers(none);
        assertNull(none.field_72765_l);
        assertEquals(rebuilds + 3, ClientImpl.rebuildTicket.get());
    }
    
    @Test
    public void cullingWalkInsideAboveOutside()
    {
        final RenderGlobal rg = occluded();
        ClientHooks.updateFrustrumFlags(rg, camera(8, 88, 8), 0);
        // every layer above the camera less the column above (0, 7, 0), and the camera's renderer
        assertEquals(3 * 3 * 10 - 8 + 1, count(marks(rg)));
        assertTrue(at(rg, 0, 7, 0).field_78927_l && at(rg, 1, 9, 0).field_78927_l);
        assertFalse(at(rg, 0, 8, 0).field_78927_l || at(rg, 1, 4, 0).field_78927_l);
        // from above, down every column but (0, 0..6, 0)
        ClientHooks.updateCullingFlags(rg, camera(8, 300, 8), 0);
        assertEquals(144 - 7, count(marks(rg)));
        assertFalse(at(rg, 0, 6, 0).field_78927_l);
        ClientHooks.updateCullingFlags(rg, camera(8 + 160, 88, 8), 0);
        assertEquals(0, count(marks(rg)));
    }
    
    @Test
    public void asyncWalkMarksTheSameRenderers() throws Exception
    {
        final RenderGlobal rg = occluded();
        ClientHooks.updateCullingFlags(rg, camera(8, 88, 8), 0);
        final boolean[] sync = marks(rg);
        final File ini = new File("config/miteren.ini");
        ini.getParentFile().mkdirs();
        Files.write(ini.toPath(), "[extra tweaks]\nasyncCulling = true\n".getBytes("UTF-8"));
        try
        {
            // a fresh ChunkCuller, ClientImpl and Logging that read the file; the host is shared
            final ClassLoader loader = new URLClassLoader(new URL[] {ChunkCuller.class.getProtectionDomain().getCodeSource().getLocation()}, getClass().getClassLoader())
            {
                @Override
                protected Class loadClass(final String name, final boolean resolve) throws ClassNotFoundException
                {
                    synchronized (getClassLoadingLock(name))
                    {
                        final Class c = findLoadedClass(name);
                        return c != null ? c : name.startsWith("miteren.") ? findClass(name) : super.loadClass(name, resolve);
                    }
                }
            };
            final Method update = loader.loadClass("miteren.ClientHooks").getMethod("updateCullingFlags", RenderGlobal.class, ICamera.class, float.class);
            update.invoke(null, rg, camera(8, 88, 8), 0f);
            assertEquals(0, count(marks(rg)));
            update.invoke(null, rg, camera(8, 88, 8), 0f);
            loader.loadClass("miteren.ClientImpl").getMethod("awaitAsync").invoke(null);
            assertArrayEquals(sync, marks(rg));
        }
        finally
        {
            ini.delete();
        }
    }
    
    @Test
    public void shiftRenderersEitherWay()
    {
        final RenderGlobal rg = grid(1, 8, 88, 8);
        final Chunk chunk = new Chunk(rg.field_72769_h, 2, 0);
        rg.field_72769_h.chunks.put(2L << 32, chunk);
        clearDirty(rg);
        // to chunk (1, -1): column x 2 and row z -2 are new
        ClientHooks.shiftRenderers(rg, 24, 0, -8);
        assertGrid(rg, 0, -2);
        assertEquals(5 * 16, rg.field_72767_j.size());
        assertTrue(at(rg, 0, 3, -1).FCc == null && at(rg, 2, 3, 0).FCc == chunk);
        assertFalse(at(rg, 0, 3, -1).field_78939_q);
        assertTrue(at(rg, 2, 3, 0).field_78939_q);
        // back to chunk (-1, 0): seven columns move, five of them already queued
        for (int i = 0; i < 2; ++i)
        {
            ClientHooks.shiftRenderers(rg, -8, 0, 8);
            assertGrid(rg, -2, -1);
            assertEquals(7 * 16, rg.field_72767_j.size());
        }
    }
    
    @Test
    public void markRenderersDirtyInAndOutOfRangeAndHeld()
    {
        // no renderers yet: held, not failed
        assertTrue(ClientHooks.markRenderersDirty(new RenderGlobal(), 0, 0, 0, 1, 1, 1));
        final RenderGlobal rg = grid(1, 8, 88, 8);
        clearDirty(rg);
        for (int i = 0; i < 2; ++i)
        {
            ClientHooks.markRenderersDirty(rg, 0, 96, 0, 20, 100, 5);
        }
        assertEquals(2, rg.field_72767_j.size());
        assertTrue(at(rg, 0, 6, 0).field_78939_q && at(rg, 1, 6, 0).field_78939_q);
        ClientHooks.markRenderersDirty(rg, 500, 0, 500, 510, 10, 510);
        ClientHooks.markRenderersDirty(rg, 0, -40, 0, 0, -20, 0);
        assertEquals(2, rg.field_72767_j.size());
        // a mark made while shiftRenderers moves the renderers waits for the end of the pass
        final boolean[] during = new boolean[1];
        ((TestWorld)rg.field_72769_h).onLoad = new Runnable()
        {
            @Override
            public void run()
            {
                ClientHooks.markRenderersDirty(rg, 0, 48, 0, 0, 48, 0);
                during[0] = at(rg, 0, 3, 0).field_78939_q;
            }
        };
        ClientHooks.shiftRenderers(rg, 24, 0, 8);
        assertFalse(during[0]);
        assertTrue(at(rg, 0, 3, 0).field_78939_q);
        assertEquals(2 + 3 * 16 + 1, rg.field_72767_j.size());
    }
    
    @Test
    public void onChunkChangedSetsTheColumn()
    {
        final RenderGlobal rg = grid(1, 8, 88, 8);
        final Chunk a = new Chunk(rg.field_72769_h, 1, -1);
        final Chunk b = new Chunk(rg.field_72769_h, -1, 1);
        ChunkCuller.onChunkChanged(a, false);
        ChunkCuller.onChunkChanged(b, false);
        ChunkCuller.onChunkChanged(new Chunk(rg.field_72769_h, 5, 5), false);
        for (int y = 0; y < 16; ++y)
        {
            assertTrue(at(rg, 1, y, -1).FCc == a && at(rg, -1, y, 1).FCc == b && at(rg, 0, y, 0).FCc == null);
        }
        ChunkCuller.onChunkChanged(a, true);
        assertNull(at(rg, 1, 9, -1).FCc);
        // a server world or one without renderers is left alone
        rg.field_72769_h.field_72995_K = false;
        ChunkCuller.onChunkChanged(b, true);
        final World other = new World();
        other.field_72995_K = true;
        ChunkCuller.onChunkChanged(new Chunk(other, -1, 1), true);
        assertSame(b, at(rg, -1, 2, 1).FCc);
    }
    
    @Test
    public void renderWorldCounts()
    {
        final RenderGlobal rg = grid(1, 8, 88, 8);
        final World world = rg.field_72769_h;
        world.chunks.put(0L, new Chunk(world, 0, 0));
        ClientHooks.updateCullingFlags(rg, camera(8, 88, 8), 0);
        final Entity[] entities = new Entity[4];
        final double[] xs = {10, 1000, -10, 8};
        for (int i = 0; i < 4; ++i)
        {
            entities[i] = new Entity();
            entities[i].field_70165_t = xs[i];
            entities[i].field_70163_u = 90;
            entities[i].field_70161_v = 10;
            entities[i].field_70121_D = AxisAlignedBB.func_72330_a(xs[i] - 0.3, 90, 9.7, xs[i] + 0.3, 91.8, 10.3);
            (i < 3 ? world.field_72996_f : world.field_73007_j).add(entities[i]);
        }
        // rendering the first entity adds one; the list takes it after the iteration
        RenderManager.field_78727_a = new RenderManager()
        {
            @Override
            public boolean func_147937_a(final Entity entity, final float tick)
            {
                if (entity == entities[0])
                {
                    world.func_72910_y().add(new Entity());
                }
                return super.func_147937_a(entity, tick);
            }
        };
        TileEntityRendererDispatcher.field_147556_a = new TileEntityRendererDispatcher();
        for (int i = 0; i < 2; ++i)
        {
            final TileEntity tile = new TileEntity();
            tile.field_145851_c = 5 + 5000 * i;
            tile.field_145848_d = 90;
            rg.field_147598_a.add(tile);
        }
        final EntityLivingBase view = Minecraft.func_71410_x().field_71451_h;
        for (int i = 0; i < 3; ++i)
        {
            ClientHooks.renderWorld(rg, view, camera(8, 88, 8), 1f);
            assertEquals(i < 2, RenderManager.field_78727_a.rendered.isEmpty());
        }
        assertArrayEquals(new int[] {4, 4, 2, 2, 2, 1}, new int[] {ClientImpl.entityListSize, ClientImpl.totalEntities, ClientImpl.renderedEntities, ClientImpl.tileEntityCount, ClientImpl.totalBlockEntities, ClientImpl.renderedBlockEntities});
        assertSame(entities[3], RenderManager.field_78727_a.rendered.get(0));
        assertSame(rg.field_147598_a.get(0), TileEntityRendererDispatcher.field_147556_a.rendered.get(0));
        MinecraftForgeClient.renderPass = 1;
        ClientHooks.renderWorld(rg, view, camera(8, 88, 8), 1f);
        assertEquals(0, ClientImpl.totalEntitiesPass1 + ClientImpl.totalBlockEntitiesPass1);
        MinecraftForgeClient.renderPass = 2;
        try
        {
            ClientHooks.renderWorld(rg, view, camera(8, 88, 8), 1f);
            fail();
        }
        catch (final IllegalStateException e)
        {
            MinecraftForgeClient.renderPass = 0;
        }
    }
    
    @Test
    public void isBoxRenderable()
    {
        final RenderGlobal rg = occluded();
        final Frustrum camera = camera(8, 88, 8);
        ClientHooks.updateCullingFlags(rg, camera, 0);
        ClientImpl.visibleCount = 0;
        // a box in marked renderers is rendered, also a broken one and one below the grid
        assertFalse(ChunkCuller.isBoxRenderable(AxisAlignedBB.func_72330_a(1, 100, 14, 2, 101, 18), rg, camera));
        assertFalse(ChunkCuller.isBoxRenderable(AxisAlignedBB.func_72330_a(1, Double.NaN, 1, 2, 101, 2), rg, camera));
        assertFalse(ChunkCuller.isBoxRenderable(AxisAlignedBB.func_72330_a(1, -20, 1, 2, -19, 2), rg, camera));
        assertEquals(0, ClientImpl.visibleCount);
        // unmarked renderers, past the grid, outside the camera: culled
        assertTrue(ChunkCuller.isBoxRenderable(AxisAlignedBB.func_72330_a(1, 170, 1, 2, 171, 2), rg, camera));
        assertTrue(ChunkCuller.isBoxRenderable(AxisAlignedBB.func_72330_a(200, 100, 1, 201, 101, 2), rg, camera));
        assertTrue(ChunkCuller.isBoxRenderable(AxisAlignedBB.func_72330_a(1, 100, 14, 2, 101, 18), rg, new Frustrum()
        {
            @Override
            public boolean func_78546_a(final AxisAlignedBB box)
            {
                return false;
            }
        }));
        assertEquals(1, ClientImpl.visibleCount);
    }
}

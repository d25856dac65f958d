/*
 * Drives the chunk renderer hooks in ClientHooks, ClientImpl and ChunkCuller against a stub client
 * and world, then checks the renderer grid they build and the flags they set. Most tests start
 * from grid(), which puts a TestWorld and a viewing entity at (8, 88, 8) on the shared Minecraft
 * instance and rebuilds at distance 1. occluded() adds solid sections on top of that and runs
 * cullEntities. The helpers at, assertGrid, marks and count read results back through
 * ClientImpl.rendererIndex, so the tests' expectations hold only while that index layout does.
 */
package miteren;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntitySorter;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.Frustrum;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.client.MinecraftForgeClient;

import org.apache.commons.lang3.mutable.MutableObject;
import org.junit.Test;

public class ChunkCullerTest
{
    /**
     * One client instance shared by every test; grid() overwrites the fields it assigns each time,
     * so no test relies on what an earlier one left there.
     */
    private static final Minecraft mc = Minecraft.func_71410_x();
    
    /**
     * World whose chunk lookup can call markRenderersDirty in the middle of a hook, so a test can
     * see whether the mark takes effect at once or is held until the hook ends.
     */
    static class TestWorld extends World
    {
        /** Marks chunk (0, 3, 0) at each lookup. */
        RenderGlobal mark;
        /**
         * Latches true if any lookup finds chunk (0, 3, 0) already flagged right after marking it;
         * it stays false when marks made during the caller are deferred.
         */
        boolean during;
        
        @Override
        public Chunk func_72964_e(final int x, final int z)
        {
            if(mark != null)
            {
                // The block range 0..0, 48..48, 0..0 lies in section 48 >> 4 = 3 of chunk (0, 0),
                // the renderer read on the next line.
                ClientHooks.markRenderersDirty(mark, 0, 48, 0, 0, 48, 0);
                during |= at(mark, 0, 3, 0).field_78939_q;
            }
            return super.func_72964_e(x, z);
        }
    }
    
    /** Distance 1 around (8, 88, 8): chunks -1..1. */
    private static RenderGlobal grid()
    {
        TestWorld world = new TestWorld();
        // onChunkChanged acts only while this flag is true, as onChunkChangedSetsTheColumn checks
        // by clearing it.
        world.field_72995_K = true;
        // Block (8, 88, 8) is in chunk (0, 0), section 88 >> 4 = 5, so at distance 1 the grid
        // spans chunks -1..1 on both axes.
        mc.field_71451_h = entity(8, 88, 8);
        mc.field_71441_e = world;
        mc.field_71439_g = new Entity();
        // renderWorld rejects pass 2, and renderWorldCounts resets this to 0 when it ends; other
        // tests need pass 0.
        MinecraftForgeClient.renderPass = 0;
        RenderGlobal rg = new RenderGlobal();
        rg.field_72769_h = world;
        rebuild(rg, 1);
        return rg;
    }
    
    private static EntityLivingBase entity(final double x, final double y, final double z)
    {
        // Bounding box 0.6 wide and 1.8 tall, centred on x and z and rising from the feet at y.
        EntityLivingBase ret = new EntityLivingBase();
        ret.field_70165_t = x;
        ret.field_70163_u = y;
        ret.field_70161_v = z;
        ret.field_70121_D = AxisAlignedBB.func_72330_a(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
        return ret;
    }
    
    private static WorldRenderer at(final RenderGlobal rg, final int x, final int y, final int z)
    {
        // The first renderer's block position >> 4 gives the grid's corner chunk, so world chunk
        // coordinates become grid offsets. For grid() the corner is -1, so at(rg, 0, 3, 0) looks
        // up offsets (1, 3, 1).
        WorldRenderer first = rg.field_72765_l[0];
        return rg.field_72765_l[ClientImpl.rendererIndex(x - (first.field_78923_c >> 4), y, z - (first.field_78921_e >> 4), rg.field_72766_m, 16)];
    }
    
    /** Size, positions from the corner chunk, lists 3 apart in build order. */
    private static void assertGrid(final RenderGlobal rg, final int baseX, final int baseZ)
    {
        // Index i decodes as y = i % 16, x = i / 16 % m and z = i / 16 / m. With m = 3 and base
        // (-1, -1), i = 20 gives y 4, x 1 - 1 = 0 and z 0 - 1 = -1, so position 0 64 -16.
        int m = rg.field_72766_m;
        // Sixteen sections for each of the m * m columns.
        assertEquals(m * m * 16, rg.field_72765_l.length);
        for(int i = 0; i < rg.field_72765_l.length; ++i)
        {
            WorldRenderer wr = rg.field_72765_l[i];
            assertEquals((i / 16 % m + baseX) * 16 + " " + i % 16 * 16 + " " + (i / 16 / m + baseZ) * 16, wr.field_78923_c + " " + wr.field_78920_d + " " + wr.field_78921_e);
            assertEquals(rg.field_72778_p + 3 * wr.field_78937_s, wr.field_78931_t);
        }
    }
    
    private static Frustrum camera(final double x, final double y, final double z)
    {
        // Frustrum placed at the given point through func_78547_a, the position the culling walk
        // starts from.
        Frustrum ret = new Frustrum();
        ret.func_78547_a(x, y, z);
        return ret;
    }
    
    /** Sections 5 and 7 of chunk (0, 0) are solid but for one cell at the top of 5: the camera's renderer (0, 5, 0) leads only up; (0, 7, 0) leads nowhere. */
    private static RenderGlobal occluded()
    {
        RenderGlobal rg = grid();
        Chunk chunk = new Chunk(rg.field_72769_h, 0, 0);
        for(int y : new int[] {5, 7})
        {
            chunk.field_76652_q[y] = new ExtendedBlockStorage();
            // Every cell of both sections becomes block 1.
            Arrays.fill(chunk.field_76652_q[y].blocks, 1);
        }
        // Blocks are indexed y << 8 | z << 4 | x, so this opens local cell (8, 15, 8): the top
        // layer of section 5, straight above the camera at y 88 = 5 * 16 + 8.
        chunk.field_76652_q[5].blocks[15 << 8 | 8 << 4 | 8] = 0;
        // Key 0 is the long key of chunk (0, 0), with x in the high 32 bits and z in the low.
        rg.field_72769_h.chunks.put(0L, chunk);
        // Rebuilt so the renderers of column (0, 0) pick up the chunk that was just stored.
        rebuild(rg, 1);
        at(rg, 0, 5, 0).field_78928_n[0] = false;
        at(rg, 0, 7, 0).field_78928_n[0] = false;
        // Runs the queued renderer update, as cullEntitiesRunsTheRendererUpdate shows, so the
        // solid sections are processed before any walk.
        ClientHooks.cullEntities(rg, entity(8, 88, 8), false);
        return rg;
    }
    
    private static String marks(final RenderGlobal rg)
    {
        // One digit per renderer, in array order: 1 where field_78927_l is set, otherwise 0.
        StringBuilder ret = new StringBuilder();
        for(WorldRenderer wr : rg.field_72765_l)
        {
            ret.append(wr.field_78927_l ? 1 : 0);
        }
        return ret.toString();
    }
    
    private static int count(final RenderGlobal rg)
    {
        return marks(rg).replace("0", "").length();
    }
    
    /**
     * The six coordinates are min x, y, z, then max x, y, z. The tests read a true result from
     * isBoxRenderable as "culled".
     */
    private static boolean culled(final RenderGlobal rg, final ICamera camera, final double... c)
    {
        return ChunkCuller.isBoxRenderable(AxisAlignedBB.func_72330_a(c[0], c[1], c[2], c[3], c[4], c[5]), rg, camera);
    }
    
    private static void rebuild(final RenderGlobal rg, final int distance)
    {
        // The grid then spans 2 * distance + 1 columns per side; distance 2 gives 5 * 5 * 16 = 400
        // renderers.
        mc.field_71474_y.field_151451_c = distance;
        ClientHooks.rebuildRenderers(rg);
    }
    
    private static void clearDirty(final RenderGlobal rg)
    {
        for(WorldRenderer wr : rg.field_72765_l)
        {
            // Clears every flag and the queue so that later size checks count only new marks.
            wr.field_78939_q = false;
        }
        rg.field_72767_j.clear();
    }
    
    @Test
    public void indexAndPacking()
    {
        // Within a column, y is the fastest index; with 16 sections per column, one step in x
        // moves the index by 16.
        assertEquals(ClientImpl.rendererIndex(2, 3, 4, 5, 16) + 1, ClientImpl.rendererIndex(2, 4, 4, 5, 16));
        assertEquals(ClientImpl.rendererIndex(2, 0, 4, 5, 16) + 16, ClientImpl.rendererIndex(3, 0, 4, 5, 16));
        // Round trips through encodeEntry for negative, large, zero and mixed values, including
        // the face field.
        for(int[] c : new int[][] {{-1875000, -3, 1875000, 6}, {7, 15, -1, 0}})
        {
            long l = ClientImpl.encodeEntry(c[0], c[1], c[2], c[3]);
            assertArrayEquals(c, new int[] {ClientImpl.decodeX(l), ClientImpl.decodeY(l), ClientImpl.decodeZ(l), ClientImpl.decodeFace(l)});
        }
    }
    
    @Test
    public void rebuildAtTwoDistances()
    {
        // Read as a baseline because the counter is static. grid() plus three rebuilds add four;
        // the call with no world adds none.
        long rebuilds = ClientImpl.rebuildTicket.get();
        RenderGlobal rg = grid();
        // The entity moves to chunk (100 >> 4, -24 >> 4) = (6, -2), so distance 2 puts the grid
        // corner at (4, -4).
        mc.field_71451_h = entity(100, 70, -24);
        rebuild(rg, 2);
        assertGrid(rg, 4, -4);
        // The sorted array starts with the viewer's own renderer, section 70 >> 4 = 4 of chunk (6,
        // -2).
        assertSame(at(rg, 6, 4, -2), rg.field_72768_k[0]);
        EntitySorter sorter = new EntitySorter(mc.field_71451_h);
        // All 399 neighbouring pairs must be in non-decreasing order under EntitySorter.
        for(int i = 1; i < 400; ++i)
        {
            assertTrue(sorter.compare(rg.field_72768_k[i - 1], rg.field_72768_k[i]) <= 0);
        }
        MutableObject debug = new MutableObject();
        assertTrue(ClientHooks.captureDebugString(rg, debug));
        assertEquals("C: 0/0. F: 0, O: 0, E: 0, Q: 400", debug.getValue());
        int lists = rg.field_72778_p;
        rebuild(rg, 1);
        // Shrinking to distance 1 allocates no new lists, and the corner moves in to (5, -3).
        assertEquals(lists, rg.field_72778_p);
        assertGrid(rg, 5, -3);
        rebuild(rg, 3);
        // Growing to distance 3 (7 * 7 columns) allocates past the old block, at least three lists
        // for each of 400 renderers.
        assertTrue(rg.field_72778_p >= lists + 400 * 3);
        assertGrid(rg, 3, -5);
        // no world: no rebuild
        RenderGlobal none = new RenderGlobal();
        ClientHooks.rebuildRenderers(none);
        assertNull(none.field_72765_l);
        assertEquals(rebuilds + 4, ClientImpl.rebuildTicket.get());
    }
    
    @Test
    public void cullingWalkInsideAboveOutside()
    {
        RenderGlobal rg = occluded();
        // The camera sits inside renderer (0, 5, 0), whose only exit is the hole at its top.
        ClientHooks.updateFrustrumFlags(rg, camera(8, 88, 8), 0);
        // layers above but the column over (0, 7, 0), and the camera's
        assertEquals(3 * 3 * 10 - 8 + 1, count(rg));
        assertFalse(at(rg, 0, 8, 0).field_78927_l || at(rg, 1, 4, 0).field_78927_l);
        // from above, down every column but (0, 0..6, 0)
        ClientHooks.updateCullingFlags(rg, camera(8, 300, 8), 0);
        assertEquals(144 - 7, count(rg));
        // Block x 168 is in chunk 10, outside the grid, so nothing is marked.
        ClientHooks.updateCullingFlags(rg, camera(8 + 160, 88, 8), 0);
        assertEquals(0, count(rg));
    }
    
    @Test
    public void asyncWalkMarksTheSameRenderers() throws Exception
    {
        RenderGlobal rg = occluded();
        ClientHooks.updateCullingFlags(rg, camera(8, 88, 8), 0);
        // The synchronous result becomes the reference for the asynchronous walk.
        String sync = marks(rg);
        TestLoader.config("[extra tweaks]\nasyncCulling = true\n");
        try
        {
            // fresh mod classes read it; the host is shared
            ClassLoader loader = new TestLoader();
            // The method is looked up through the new loader so that its class reads the config
            // just set, while RenderGlobal and ICamera stay the shared ones.
            Method update = loader.loadClass("miteren.ClientHooks").getMethod("updateCullingFlags", RenderGlobal.class, ICamera.class, float.class);
            update.invoke(null, rg, camera(8, 88, 8), 0f);
            // The first asynchronous call returns with no renderer marked yet.
            assertEquals(0, count(rg));
            update.invoke(null, rg, camera(8, 88, 8), 0f);
            // The marks appear only after a second call followed by awaitAsync, and must then
            // equal the synchronous ones.
            loader.loadClass("miteren.ClientImpl").getMethod("awaitAsync").invoke(null);
            assertEquals(sync, marks(rg));
        }
        finally
        {
            // Reset in finally so that later tests load the default config even if an assertion
            // fails.
            TestLoader.config(null);
        }
    }
    
    @Test
    public void shiftRenderersEitherWay()
    {
        RenderGlobal rg = grid();
        Chunk chunk = new Chunk(rg.field_72769_h, 2, 0);
        // Long key of chunk (2, 0): 2 in the high half, 0 in the low.
        rg.field_72769_h.chunks.put(2L << 32, chunk);
        clearDirty(rg);
        // to chunk (1, -1): column x 2 and row z -2 are new
        ClientHooks.shiftRenderers(rg, 24, 0, -8);
        assertGrid(rg, 0, -2);
        // New column x 2 (three z values) and new row z -2 (three x values) share one corner, so
        // five columns, 80 renderers, are queued.
        assertEquals(5 * 16, rg.field_72767_j.size());
        // Column (0, -1) was already inside the old grid, so it keeps its empty state and is not
        // queued.
        assertTrue(at(rg, 0, 3, -1).FCc == null && !at(rg, 0, 3, -1).field_78939_q);
        assertTrue(at(rg, 2, 3, 0).FCc == chunk && at(rg, 2, 3, 0).field_78939_q);
        // back to chunk (-1, 0): seven columns move, five of them already queued
        for(int i = 0; i < 2; ++i)
        {
            ClientHooks.shiftRenderers(rg, -8, 0, 8);
            assertGrid(rg, -2, -1);
            // The grid at corner (-2, -1) shares only columns (0, -1) and (0, 0) with the previous
            // one, so seven move. Five of those were among the 80 already queued, so the queue
            // grows to 112, not 192: each renderer is queued at most once. The second shift to the
            // same spot changes nothing.
            assertEquals(7 * 16, rg.field_72767_j.size());
        }
    }
    
    @Test
    public void markRenderersDirtyInAndOutOfRangeAndHeld()
    {
        // held till there are renderers
        assertTrue(ClientHooks.markRenderersDirty(new RenderGlobal(), 0, 0, 0, 1, 1, 1));
        RenderGlobal rg = grid();
        clearDirty(rg);
        for(int i = 0; i < 2; ++i)
        {
            // The range x 0..20, y 96..100, z 0..5 covers chunks x 0 and 1, section 6, z 0: two
            // renderers. Repeating the mark adds nothing.
            ClientHooks.markRenderersDirty(rg, 0, 96, 0, 20, 100, 5);
        }
        assertEquals(2, rg.field_72767_j.size());
        assertTrue(at(rg, 0, 6, 0).field_78939_q && at(rg, 1, 6, 0).field_78939_q);
        // Far outside the grid, so nothing is queued.
        ClientHooks.markRenderersDirty(rg, 500, 0, 500, 510, 10, 510);
        assertEquals(2, rg.field_72767_j.size());
        // a mark made while shiftRenderers runs waits for its end
        TestWorld world = (TestWorld)rg.field_72769_h;
        world.mark = rg;
        // The shift to chunk (1, 0) adds column x 2 for z -1..1: three columns, 48 renderers.
        ClientHooks.shiftRenderers(rg, 24, 0, 8);
        // No lookup saw the mark take effect during the shift, so it was held until the end.
        assertFalse(world.during);
        assertTrue(at(rg, 0, 3, 0).field_78939_q);
        // The two earlier marks, 48 shifted renderers and the held mark on (0, 3, 0), which stays
        // in the grid, make 51.
        assertEquals(2 + 3 * 16 + 1, rg.field_72767_j.size());
        // the marks of two RenderGlobals held in one pass are both replayed at its end
        RenderGlobal a = grid();
        RenderGlobal b = grid();
        clearDirty(a);
        clearDirty(b);
        // Between beginPass and endPass, marks on every RenderGlobal are held rather than queued.
        ClientImpl.beginPass();
        ClientHooks.markRenderersDirty(a, 0, 96, 0, 20, 100, 5);
        ClientHooks.markRenderersDirty(b, 0, 96, 0, 20, 100, 5);
        assertTrue(a.field_72767_j.isEmpty());
        ClientImpl.endPass();
        assertEquals(2, a.field_72767_j.size());
        assertEquals(2, b.field_72767_j.size());
    }
    
    @Test
    public void onChunkChangedSetsTheColumn()
    {
        RenderGlobal rg = grid();
        Chunk a = new Chunk(rg.field_72769_h, 1, -1);
        Chunk b = new Chunk(rg.field_72769_h, -1, 1);
        // Chunks (1, -1) and (-1, 1) are inside the grid; chunk (5, 5) is outside and is ignored.
        ChunkCuller.onChunkChanged(a, false);
        ChunkCuller.onChunkChanged(b, false);
        ChunkCuller.onChunkChanged(new Chunk(rg.field_72769_h, 5, 5), false);
        for(int y = 0; y < 16; ++y)
        {
            // Every section of the column receives the chunk, and column (0, 0), never changed,
            // keeps null.
            assertTrue(at(rg, 1, y, -1).FCc == a && at(rg, -1, y, 1).FCc == b && at(rg, 0, y, 0).FCc == null);
        }
        // Passing true clears the column again.
        ChunkCuller.onChunkChanged(a, true);
        assertNull(at(rg, 1, 9, -1).FCc);
        // a server world or one without renderers is left alone
        rg.field_72769_h.field_72995_K = false;
        ChunkCuller.onChunkChanged(b, true);
        World other = new World();
        other.field_72995_K = true;
        ChunkCuller.onChunkChanged(new Chunk(other, -1, 1), true);
        // Neither call changed rg: the first came while the flag was false, and the second came
        // from a world that no renderer grid holds.
        assertSame(b, at(rg, -1, 2, 1).FCc);
    }
    
    @Test
    public void renderWorldCounts()
    {
        RenderGlobal rg = grid();
        World world = rg.field_72769_h;
        world.chunks.put(0L, new Chunk(world, 0, 0));
        ClientHooks.updateCullingFlags(rg, camera(8, 88, 8), 0);
        // The first entity is in chunk (0, 0), the second far past the grid and the third in chunk
        // (-1, 0); the fourth goes only into field_73007_j.
        Entity[] entities = {entity(10, 90, 10), entity(1000, 90, 10), entity(-10, 90, 10), entity(8, 90, 10)};
        world.field_72996_f.addAll(Arrays.asList(entities).subList(0, 3));
        world.field_73007_j.add(entities[3]);
        // rendering the first adds one, taken after the loop
        RenderManager.field_78727_a = new RenderManager()
        {
            @Override
            public boolean func_147937_a(final Entity entity, final float tick)
            {
                if(entity == entities[0])
                {
                    world.func_72910_y().add(new Entity());
                }
                return super.func_147937_a(entity, tick);
            }
        };
        // Block entities at x 5, inside chunk (0, 0), and x 5005, far past the grid.
        for(int i = 0; i < 2; ++i)
        {
            TileEntity tile = new TileEntity();
            tile.field_145851_c = 5 + 5000 * i;
            tile.field_145848_d = 90;
            rg.field_147598_a.add(tile);
        }
        for(int i = 0; i < 3; ++i)
        {
            ClientHooks.renderWorld(rg, mc.field_71451_h, camera(8, 88, 8), 1f);
            // The rendered list stays empty on the first two frames and is filled on the third.
            assertEquals(i < 2, RenderManager.field_78727_a.rendered.isEmpty());
        }
        // After three frames the counters read 4 listed, 4 total and 2 rendered entities, and 2
        // block entities counted with 1 rendered.
        assertArrayEquals(new int[] {4, 4, 2, 2, 2, 1}, new int[] {ClientImpl.entityListSize, ClientImpl.totalEntities, ClientImpl.renderedEntities, ClientImpl.tileEntityCount, ClientImpl.totalBlockEntities, ClientImpl.renderedBlockEntities});
        MinecraftForgeClient.renderPass = 1;
        ClientHooks.renderWorld(rg, mc.field_71451_h, camera(8, 88, 8), 1f);
        // Pass 1 counts nothing for this scene.
        assertEquals(0, ClientImpl.totalEntitiesPass1 + ClientImpl.totalBlockEntitiesPass1);
        MinecraftForgeClient.renderPass = 2;
        try
        {
            ClientHooks.renderWorld(rg, mc.field_71451_h, camera(8, 88, 8), 1f);
            fail();
        }
        catch(IllegalStateException e)
        {
            assertEquals("invalid render pass: 2", e.getMessage());
        }
        // Restores pass 0 for the tests that follow.
        MinecraftForgeClient.renderPass = 0;
    }
    
    @Test
    public void isBoxRenderable()
    {
        RenderGlobal rg = occluded();
        Frustrum camera = camera(8, 88, 8);
        ClientHooks.updateCullingFlags(rg, camera, 0);
        // Reset because the counter is static and accumulates across calls.
        ClientImpl.visibleCount = 0;
        // rendered: in a marked renderer, broken, below the grid
        assertFalse(culled(rg, camera, 1, 100, 14, 2, 101, 18));
        // A NaN coordinate is treated as rendered rather than culled.
        assertFalse(culled(rg, camera, 1, Double.NaN, 1, 2, 101, 2));
        // y -20 lies below the grid and is still rendered. None of these three cases changes
        // visibleCount.
        assertFalse(culled(rg, camera, 1, -20, 1, 2, -19, 2));
        assertEquals(0, ClientImpl.visibleCount);
        // culled: unmarked, past the grid, outside the camera
        assertTrue(culled(rg, camera, 1, 170, 1, 2, 171, 2));
        // x 200 is in chunk 12, past the grid.
        assertTrue(culled(rg, camera, 200, 100, 1, 201, 101, 2));
        // A frustum that rejects every box culls a box that would otherwise render.
        assertTrue(culled(rg, new Frustrum()
        {
            @Override
            public boolean func_78546_a(final AxisAlignedBB box)
            {
                return false;
            }
        }, 1, 100, 14, 2, 101, 18));
        // Exactly one of the three culled cases increments visibleCount.
        assertEquals(1, ClientImpl.visibleCount);
    }
}

/*
 * Tests the common and server-side CoreHooks against stub worlds, chunks and servers. The areas
 * covered include maths, hash maps, chunk heights and light, tile entity lists and packets,
 * dimensions and forced chunks, block update batching, logging, the decorator monitor, the tick
 * loop, streams and UUIDs. Two helpers prepare what several tests read: capture attaches a
 * WARN-level appender to a log4j core logger and returns the list it fills, and loadChunk stores a
 * chunk under the world map's long key.
 */
package miteren;

import static org.junit.Assert.*;

import com.google.common.collect.ImmutableSetMultimap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IntHashMap;
import net.minecraft.util.LongHashMap;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.ForgeChunkManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.junit.Test;

public class CoreHooksTest
{
    /** What the logger writes from now on; "+trace" marks a throwable. */
    private static List capture(final Logger logger)
    {
        final List ret = new ArrayList();
        // The cast needs the log4j core implementation behind LogManager.
        final org.apache.logging.log4j.core.Logger core = (org.apache.logging.log4j.core.Logger)logger;
        final AbstractAppender appender = new AbstractAppender("capture", null, null)
        {
            @Override
            public void append(final LogEvent event)
            {
                ret.add(event.getMessage().getFormattedMessage() + (event.getThrown() != null ? " +trace" : ""));
            }
        };
        appender.start();
        core.addAppender(appender);
        // Only WARN and more severe events are captured.
        core.setLevel(Level.WARN);
        return ret;
    }

    private static Chunk loadChunk(final World world, final int x, final int z)
    {
        final Chunk ret = new Chunk(world, x, z);
        // x goes in the high 32 bits and z in the low 32. The mask stops a negative z from
        // sign-extending over x, so (1, 2) becomes 0x0000000100000002.
        world.chunks.put(Long.valueOf(((long)x << 32) ^ (z & 0xffffffffL)), ret);
        return ret;
    }

    @Test
    public void maths()
    {
        // Zero, both signs, fractions and a large magnitude, with every pair tried for atan2. The
        // tolerance is 1.2e-5 radians.
        final double[] v = {0, 1, -1, 0.5, -0.3, 7, -1e6};
        for(final double y : v)
        {
            assertEquals(Math.atan(y), CoreHooks.fastAtan(y), 1.2e-5);
            for(final double x : v)
            {
                assertEquals(Math.atan2(y, x), CoreHooks.fastAtan2(y, x), 1.2e-5);
            }
        }
        assertTrue(Double.isNaN(CoreHooks.fastAtan2(Double.NaN, 1)));
    }

    @Test
    public void maps()
    {
        final LongHashMap longs = CoreHooks.createLongMap();
        final IntHashMap ints = CoreHooks.createIntMap();
        final Map expected = new HashMap();
        // The fixed seed makes the 20000 operations repeat on every run.
        final Random random = new Random(5);
        for(int n = 0; n < 20000; n++)
        {
            // keys sharing low bits; removals of missing keys included
            final int i = random.nextInt(300);
            final Integer key = Integer.valueOf(i);
            // Operations: 0 puts, 1 removes, 2 only reads. Every iteration then compares both maps
            // with the HashMap.
            final int op = random.nextInt(3);
            if(op == 0)
            {
                expected.put(key, "v" + n);
                longs.func_76163_a(i * 0x100000001L, "v" + n);
                ints.func_76038_a(i << 16, "v" + n);
            }
            else if(op == 1)
            {
                final Object old = expected.remove(key);
                // A remove returns the old value, or null when the key was absent.
                assertEquals(old, longs.func_76159_d(i * 0x100000001L));
                assertEquals(old, ints.func_76049_d(i << 16));
            }
            assertEquals(expected.get(key), longs.func_76164_a(i * 0x100000001L));
            assertEquals(expected.get(key), ints.func_76041_a(i << 16));
            assertEquals(expected.containsKey(key), longs.func_76161_b(i * 0x100000001L));
            assertEquals(expected.containsKey(key), ints.func_76037_b(i << 16));
        }
        assertEquals(expected.size(), longs.func_76162_a());
        // After clearing, a key that was present before is gone.
        ints.func_76046_c();
        assertFalse(ints.func_76037_b(((Integer)expected.keySet().iterator().next()).intValue() << 16));
    }

    @Test
    public void chunksAndLight()
    {
        final World world = new World();
        final Chunk chunk = loadChunk(world, 1, 2);
        final ExtendedBlockStorage storage = new ExtendedBlockStorage();
        chunk.field_76652_q[0] = storage;
        // Blocks are indexed y << 8 | z << 4 | x: two blocks at x 2, z 3, at heights 5 and 9.
        storage.blocks[5 << 8 | 3 << 4 | 2] = 1;
        storage.blocks[9 << 8 | 3 << 4 | 2] = 1;
        CoreHooks.recomputeLightCounts(storage);
        // A null storage is accepted.
        CoreHooks.recomputeLightCounts(null);
        assertEquals(2, storage.blockRefCount);
        CoreHooks.initLightingChunk(chunk);
        // The height map is indexed z << 4 | x, and 10 is one above the top block at y 9.
        assertEquals(10, chunk.field_76634_f[3 << 4 | 2]);
        assertTrue(chunk.field_76646_k && chunk.field_150814_l);
        // One unsettled step followed by nine settled ones leaves the chunk settled; after the
        // first step alone it is not.
        CoreHooks.incrementSettle(chunk, false);
        assertFalse(CoreHooks.isChunkSettled(chunk));
        for(int i = 0; i < 9; i++)
        {
            CoreHooks.incrementSettle(chunk, true);
        }
        assertTrue(CoreHooks.isChunkSettled(chunk));
        // top block gone: height 10 -> 6, light redone over 6..9
        storage.blocks[9 << 8 | 3 << 4 | 2] = 0;
        // Arguments are x, y, z. The column now tops out at y 5, so its height becomes 6 and the
        // four levels 6..9 are relit.
        CoreHooks.updateHeight(chunk, 2, 9, 3);
        assertEquals(6, chunk.field_76634_f[3 << 4 | 2]);
        assertEquals(4, world.lightUpdates);
        // Relighting with true clears the settled state.
        CoreHooks.relightChunk(chunk, true);
        assertFalse(CoreHooks.isChunkSettled(chunk));
        // Block (20, 40) is in loaded chunk (1, 2) and is relit; (100, 100) is in chunk (6, 6),
        // not loaded, so nothing happens and only one light update is added.
        assertTrue(CoreHooks.relightAt(world, 20, 5, 40));
        assertFalse(CoreHooks.relightAt(world, 100, 5, 100));
        assertEquals(5, world.lightUpdates);
    }

    @Test
    public void tileEntities()
    {
        final WorldServer world = new WorldServer();
        loadChunk(world, 0, 0);
        final Packet packet = new Packet();
        final TileEntity a = new TileEntity()
        {
            @Override
            public Packet func_145844_m()
            {
                return packet;
            }
        };
        final TileEntity far = new TileEntity();
        final TileEntity dead = new TileEntity();
        // a sits at (1, 2, 3) in loaded chunk (0, 0); far is at x 40, in chunk 2, which is not
        // loaded; dead has field_145846_f set.
        a.field_145851_c = 1;
        a.field_145848_d = 2;
        a.field_145849_e = 3;
        far.field_145851_c = 40;
        far.field_145850_b = world;
        dead.field_145846_f = true;
        world.field_147482_g.add(a);
        final List added = new ArrayList(Arrays.asList(a, far, dead));
        CoreHooks.refreshTileEntities(world, added);
        // The second call, with the list already drained, changes nothing. a is not added twice
        // and dead is dropped.
        CoreHooks.refreshTileEntities(world, added);
        assertEquals(Arrays.asList(a, far), world.field_147482_g);
        assertTrue(added.isEmpty());
        assertSame(a, world.func_147438_o(1, 2, 3));
        // Only a, alive and in a loaded chunk, passes.
        assertTrue(CoreHooks.checkTileEntity(a));
        assertFalse(CoreHooks.checkTileEntity(far));
        assertFalse(CoreHooks.checkTileEntity(dead));
        assertFalse(CoreHooks.checkTileEntity(null));

        final PlayerManager.PlayerInstance watcher = world.func_73040_p().func_72690_a(0, 0, true);
        // Only the tile entity at (1, 2, 3) sends its packet. An empty position and a World that
        // is not a WorldServer send nothing.
        CoreHooks.sendTileEntityUpdate(world, 1, 2, 3);
        CoreHooks.sendTileEntityUpdate(world, 5, 5, 5);
        CoreHooks.sendTileEntityUpdate(new World(), 1, 2, 3);
        assertEquals(Arrays.asList(packet), watcher.sentPackets);
        // A tile entity packet leaves the block change count at zero.
        assertEquals(0, watcher.field_73262_e);

        // Returns true when it removed something and false for an empty list.
        assertTrue(CoreHooks.removeAllSafe(world.field_147482_g, Arrays.asList(far, dead)));
        assertFalse(CoreHooks.removeAllSafe(world.field_147482_g, new ArrayList()));
        assertEquals(Arrays.asList(a), world.field_147482_g);
    }

    @Test
    public void worldsAndDimensions()
    {
        final WorldServer overworld = new WorldServer();
        final WorldServer nether = new WorldServer();
        // the patched DimensionManager.setWorld
        CoreHooks.removeWorldMap(0, overworld);
        DimensionManager.setWorld(0, overworld);
        CoreHooks.removeWorldMap(-1, nether);
        DimensionManager.setWorld(-1, nether);
        final Integer[] ids = CoreHooks.getDimensionIds(true);
        Arrays.sort(ids);
        assertArrayEquals(new Integer[] {-1, 0}, ids);
        // false returns the cached array instance itself.
        assertSame(ids, CoreHooks.getDimensionIds(false));
        CoreHooks.removeWorldMap(-1, null);
        DimensionManager.setWorld(-1, null);
        // Removing dimension -1 drops it from the next uncached read.
        assertArrayEquals(new Integer[] {0}, CoreHooks.getDimensionIds(false));

        final ImmutableSetMultimap first = ImmutableSetMultimap.of("chunk 0, 0", "ticket");
        final ImmutableSetMultimap second = ImmutableSetMultimap.of("chunk 1, 0", "ticket", "chunk 2, 0", "ticket");
        ForgeChunkManager.forcedChunks.put(overworld, first);
        assertSame(first, CoreHooks.getPersistentChunks(overworld));
        ForgeChunkManager.forcedChunks.put(overworld, second);
        // The forced-chunk map stays cached until totalWorldTime advances.
        assertSame(first, CoreHooks.getPersistentChunks(overworld));
        overworld.totalWorldTime++;
        assertSame(second, CoreHooks.getPersistentChunks(overworld));
        // A null world yields an empty map.
        assertTrue(CoreHooks.getPersistentChunks(null).isEmpty());

        final PlayerManager manager = overworld.func_73040_p();
        // Blocks (17, -3) and (18, -16) both fall in chunk (1, -1); (100, 100) does not.
        final PlayerManager.PlayerInstance watcher = manager.func_72690_a(1, -1, true);
        CoreHooks.sendBlockUpdate(manager, 17, 64, -3);
        CoreHooks.sendBlockUpdate(manager, 18, 65, -16);
        CoreHooks.sendBlockUpdate(manager, 17, 64, -3);
        CoreHooks.sendBlockUpdate(manager, 100, 64, 100);
        // The repeated (17, 64, -3) counts once, so two changes are recorded.
        assertEquals(2, watcher.field_73262_e);
        // Packs local x 17 & 15 = 1 into bits 12..15, local z -3 & 15 = 13 into bits 8..11, and y
        // 64 into the low byte.
        assertEquals((short)(1 << 12 | 13 << 8 | 64), watcher.field_151254_d[0]);
    }

    @Test
    public void logsAndTraces()
    {
        final Logger logger = LogManager.getLogger("CoreHooksTest");
        final List lines = capture(logger);
        final Exception one = new IllegalStateException("one");
        final Exception two = new IllegalStateException("two");
        CoreHooks.logError(logger, "first", one);
        CoreHooks.logError(logger, "second", two);
        CoreHooks.logError(logger, "again", one);
        CoreHooks.logError(logger, "again", one);
        CoreHooks.logError(logger, "plain", null);
        // A throwable seen for the first time is logged with its trace. Repeats of it log one
        // summary line that counts every logging so far, 2 and then 3. null logs the plain
        // message.
        assertEquals(Arrays.asList("first +trace", "second +trace", "again (" + one + ", same trace as before, logged 2 times)",
            "again (" + one + ", same trace as before, logged 3 times)", "plain"), lines);

        final StackTraceElement[] stack = CoreHooks.threadStack(Thread.currentThread());
        // The top frame is this test method, so the frames of threadStack itself are left out.
        assertEquals(getClass().getName() + ".logsAndTraces", stack[0].getClassName() + "." + stack[0].getMethodName());
        // A thread that was never started has an empty stack.
        assertEquals(0, CoreHooks.threadStack(new Thread()).length);

        final Throwable cause = new Throwable();
        cause.setStackTrace(new StackTraceElement[] {frame("miteren.CoreHooks"), frame("net.minecraft.world.World")});
        final Throwable top = new Throwable(cause);
        top.setStackTrace(new StackTraceElement[] {frame("miteren.ClientHooks"), frame("net.minecraft.client.Minecraft"), frame("miteren.MiteRenCore")});
        CoreHooks.trimTrace(null, "name", top);
        CoreHooks.trimTrace(null, "name", null);
        // trimTrace removes frames of miteren classes at every level of the cause chain and keeps
        // the others. A null throwable is accepted.
        assertArrayEquals(new StackTraceElement[] {frame("net.minecraft.client.Minecraft")}, top.getStackTrace());
        assertArrayEquals(new StackTraceElement[] {frame("net.minecraft.world.World")}, cause.getStackTrace());
    }

    private static StackTraceElement frame(final String cls)
    {
        return new StackTraceElement(cls, "run", null, 1);
    }

    @Test
    public void decorationMonitor()
    {
        final List lines = capture(Logging.logger());
        CoreHooks.pushChunkMark(null, null, null, 3, -4);
        // Block (48, -64) is chunk (3, -4), the one marked above.
        CoreHooks.enterDecorator(null, null, null, null, 48, -64);
        CoreHooks.exitDecorator(null, null, null, null, 48, -64);
        CoreHooks.pushChunkMark(null, null, null, 5, 6);
        CoreHooks.enterDecorator(null, null, null, null, 80, 96);
        // Block (80, 96) is chunk (5, 6). This test expects the nested enter for the same chunk to
        // produce the warning naming chunk 5, 6.
        CoreHooks.enterDecorator(null, null, null, null, 80, 96);
        CoreHooks.exitDecorator(null, null, null, null, 80, 96);
        CoreHooks.exitDecorator(null, null, null, null, 80, 96);
        CoreHooks.popChunkMark(null, null, null, 5, 6);
        CoreHooks.popChunkMark(null, null, null, 3, -4);
        // Popping (3, -4) a second time produces the "without having started" warning.
        CoreHooks.popChunkMark(null, null, null, 3, -4);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).toString().contains("populating chunk 5, 6"));
        assertTrue(lines.get(1).toString().contains("without having started"));
    }

    @Test
    public void tickLoop()
    {
        final MinecraftServer server = new MinecraftServer()
        {
            @Override
            public void func_71217_p()
            {
                super.func_71217_p();
                // Keeps running only while fewer than four ticks have passed.
                field_71317_u = field_71315_w < 4;
            }
        };
        final long start = System.nanoTime();
        CoreHooks.runTickLoop(server);
        // ticks 50 ms apart
        assertTrue(System.nanoTime() - start >= 150000000L);
        assertEquals(4, server.field_71315_w);
        // field_71296_Q is set once the loop ends.
        assertTrue(server.field_71296_Q);
        final MinecraftServer stopped = new MinecraftServer();
        stopped.field_71317_u = false;
        // A server that is already stopped runs no tick.
        CoreHooks.runTickLoop(stopped);
        assertEquals(0, stopped.field_71315_w);
    }

    @Test
    public void streamsAndUuids() throws Exception
    {
        final ByteArrayOutputStream backing = new ByteArrayOutputStream();
        final DataOutputStream out = CoreHooks.bufferedData(backing);
        out.writeInt(42);
        out.writeUTF("chunk");
        // Nothing reaches the backing stream before close.
        assertEquals(0, backing.size());
        out.close();
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(backing.toByteArray()));
        assertEquals(42, in.readInt());
        assertEquals("chunk", in.readUTF());

        final UUID a = CoreHooks.newRandomUuid();
        final UUID b = CoreHooks.newRandomUuid();
        assertNotEquals(a, b);
        for(final UUID u : new UUID[] {a, b})
        {
            // Random UUIDs: version 4 and variant 2.
            assertEquals(4, u.version());
            assertEquals(2, u.variant());
        }
    }
}

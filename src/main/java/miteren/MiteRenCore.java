package miteren;

import com.google.common.collect.ImmutableSetMultimap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.ForgeChunkManager;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Logger;

/**
 * The mod's own logic behind CoreHooks.
 */
public final class MiteRenCore
{
    /**
     * [debug] switch of the config.
     */
    public static final boolean debugChecks = Util.getOptionFlag("debugChecks");
    
    // ---- server hooks ----
    
    /**
     * Ticks a chunk must have had before it counts as settled.
     */
    private static final int SETTLE_TICKS = 4;
    /**
     * Twenty ticks a second.
     */
    private static final long TICK_NANOS = 50000000L;
    /**
     * The most the tick loop catches up after a lag.
     */
    private static final long MAX_LAG_NANOS = 2000000000L;
    
    /**
     * Chunks being populated as x << 32 | z, the top last.
     */
    private static final List chunkMarks = new ArrayList();
    /**
     * This is the nesting count of the decorator; exitDecorator never takes it below zero.
     */
    private static int decoratorDepth;
    /**
     * Each trace logError has logged to the times it was logged.
     */
    private static final Map loggedTraces = new HashMap();
    /**
     * Per world: its total time when its FCpc was fetched.
     */
    private static final Map persistentFetched = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Volatile so the cached array is seen across threads; two threads may both fetch, and the
     * last write stays.
     */
    private static volatile Integer[] dimensionIds;
    
    /**
     * Largest error 1.2e-5 rad, as fastAtan.
     */
    public static double fastAtan2(final double y, final double x)
    {
        final double ax = Math.abs(x);
        final double ay = Math.abs(y);
        double ret;
        if(ay <= ax)
        {
            // When both are zero this gives 0, and the sign steps below turn it into ±0 or ±pi as
            // Math.atan2 does.
            ret = (ax == 0) ? 0 : atanUnit(ay / ax);
        }
        else
        {
            ret = Math.PI / 2 - atanUnit(ax / ay);
        }
        // the sign bit, so that x = -0.0 counts as negative as in Math.atan2
        if(Double.doubleToRawLongBits(x) < 0)
        {
            ret = Math.PI - ret;
        }
        // copySign also keeps y = -0.0 negative, for example -0.0 with x = -1 gives -pi.
        return Math.copySign(ret, y);
    }
    
    /**
     * Largest error 1.2e-5 rad: the polynomial on [0, 1], atan(x) = pi/2 - atan(1/x) beyond.
     */
    public static double fastAtan(final double x)
    {
        final double a = Math.abs(x);
        return Math.copySign((a <= 1) ? atanUnit(a) : Math.PI / 2 - atanUnit(1 / a), x);
    }
    
    /**
     * atan on [0, 1] by Abramowitz and Stegun 4.4.49.
     */
    private static double atanUnit(final double t)
    {
        final double t2 = t * t;
        return t * (0.9998660 + t2 * (-0.3302995 + t2 * (0.1801410 + t2 * (-0.0851330 + t2 * 0.0208351))));
    }
    
    public static void pushChunkMark(final int x, final int z)
    {
        // The mask stops a negative z from sign-extending over x. For example, x = 1 and z = -1
        // gives 0x00000001FFFFFFFF, which decodes back to 1 and -1.
        chunkMarks.add(Long.valueOf(((long)x << 32) | (z & 0xffffffffL)));
    }
    
    public static void popChunkMark()
    {
        // An unmatched pop only warns and changes nothing.
        if(chunkMarks.isEmpty())
        {
            Logging.logger().warn("Chunk population ended without having started.");
            return;
        }
        chunkMarks.remove(chunkMarks.size() - 1);
    }
    
    public static void enterDecorator()
    {
        // This compares the count before the increment, so the first entry is silent; the depth
        // still rises when it warns.
        if(decoratorDepth++ > 0)
        {
            String chunk = "no chunk being populated";
            if(!chunkMarks.isEmpty())
            {
                final long mark = ((Long)chunkMarks.get(chunkMarks.size() - 1)).longValue();
                chunk = "populating chunk " + (int)(mark >> 32) + ", " + (int)mark;
            }
            Logging.logger().warn("Biome decorator entered while already decorating (" + chunk + ").");
        }
    }
    
    public static void exitDecorator()
    {
        if(decoratorDepth > 0)
        {
            decoratorDepth--;
        }
    }
    
    /**
     * Flags the block in its chunk's watcher, which sends it to the watching players.
     */
    public static void sendBlockUpdate(final PlayerManager manager, final int x, final int y, final int z)
    {
        // With false no watcher is created, so chunks nobody watches send nothing. Example: x = -1
        // gives chunk -1 and local x 15.
        final PlayerManager.PlayerInstance watcher = manager.func_72690_a(x >> 4, z >> 4, false);
        if(watcher != null)
        {
            watcher.func_151253_a(x & 15, y, z & 15);
        }
    }
    
    /**
     * Sends only the tile entity's packet; on a client world nothing is done.
     */
    public static void sendTileEntityUpdate(final World world, final int x, final int y, final int z)
    {
        if(!(world instanceof WorldServer))
        {
            return;
        }
        final TileEntity te = world.func_147438_o(x, y, z);
        // There is no packet when no tile entity is there or it gives none.
        final Packet packet = (te != null) ? te.func_145844_m() : null;
        final PlayerManager.PlayerInstance watcher = ((WorldServer)world).func_73040_p().func_72690_a(x >> 4, z >> 4, false);
        if(packet != null && watcher != null)
        {
            watcher.func_151251_a(packet);
        }
    }
    
    /**
     * A trace logged before is logged again as one line with its count.
     */
    public static void logError(final Logger logger, final String format, final Throwable e)
    {
        if(e == null)
        {
            logger.error(format);
            return;
        }
        // The whole trace text is the key, so the same error from another call path counts
        // separately.
        final String trace = ExceptionUtils.getStackTrace(e);
        final int count;
        // The count is read and stored under one lock, so each thread sees its own number.
        synchronized(loggedTraces)
        {
            final Integer n = (Integer)loggedTraces.get(trace);
            count = (n == null) ? 1 : n.intValue() + 1;
            loggedTraces.put(trace, Integer.valueOf(count));
        }
        if(count == 1)
        {
            logger.error(format, e);
        }
        else
        {
            logger.error(format + " (" + e + ", same trace as before, logged " + count + " times)");
        }
    }
    
    /**
     * For the current thread, from a new Throwable less the hook's own leading frames.
     */
    public static StackTraceElement[] threadStack(final Thread thread)
    {
        if(thread != Thread.currentThread())
        {
            return thread.getStackTrace();
        }
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = 0;
        // Only the leading hook frames are dropped; hook frames deeper in the stack stay.
        while(i < stack.length && isHookFrame(stack[i]))
        {
            i++;
        }
        return Arrays.copyOfRange(stack, i, stack.length);
    }
    
    /**
     * Drops what is kept for the world and the dimension ids; world may be null.
     */
    public static void removeWorldMap(final WorldServer world)
    {
        // The id cache is dropped on every call, even with a null world.
        dimensionIds = null;
        if(world != null)
        {
            persistentFetched.remove(world);
            world.FCpc = null;
        }
    }
    
    /**
     * Fetched from Forge again once the world's total time has moved on.
     */
    public static ImmutableSetMultimap getPersistentChunks(final World world)
    {
        if(world == null)
        {
            // A null world gets an empty multimap, never null.
            return ImmutableSetMultimap.of();
        }
        final Long time = Long.valueOf(world.func_82737_E());
        ImmutableSetMultimap ret = world.FCpc;
        // The cache holds for one world time value; any change of total time fetches again.
        if(ret == null || !time.equals(persistentFetched.get(world)))
        {
            ret = ForgeChunkManager.getPersistentChunksFor(world);
            world.FCpc = ret;
            persistentFetched.put(world, time);
        }
        return ret;
    }
    
    /**
     * One pass over the list, looking each element up in a hash set of values.
     */
    public static boolean removeAllSafe(final List list, final Collection values)
    {
        // With nothing to remove the list is left as it is.
        if(values.isEmpty())
        {
            return false;
        }
        // Lookup goes by equals and hashCode, and all copies of a removed value go.
        final Set remove = new HashSet(values);
        final int size = list.size();
        int kept = 0;
        for(int i = 0; i < size; i++)
        {
            final Object o = list.get(i);
            if(!remove.contains(o))
            {
                // This compacts in place. Example: [a, b, a, c] less {a} becomes [b, c] with kept
                // 2, and the call returns true. The list must support set and subList clear.
                list.set(kept++, o);
            }
        }
        list.subList(kept, size).clear();
        return kept != size;
    }
    
    public static DataOutputStream bufferedData(final OutputStream backing)
    {
        return new DataOutputStream(new BufferedOutputStream(backing));
    }
    
    /**
     * Heights (and sky light with skyLight) again; the light is populated again and the chunk
     * settles again on its next ticks.
     */
    public static void relightChunk(final Chunk chunk, final boolean skyLight)
    {
        if(skyLight)
        {
            // Only one of the two recomputes runs; sky light is done only when asked.
            chunk.func_76603_b();
        }
        else
        {
            chunk.func_76590_a();
        }
        // Both fields are reset so isChunkSettled is false until the chunk has settled again.
        chunk.field_150814_l = false;
        chunk.FCtt = 0;
    }
    
    /**
     * Heights and sky light afresh, then the chunk's light population as the call did.
     */
    public static void initLightingChunk(final Chunk chunk)
    {
        chunk.func_76603_b();
        chunk.func_150809_p();
    }
    
    /**
     * While the server runs: a tick every 50 ms, ticks back to back after a lag of at most
     * MAX_LAG_NANOS (more is skipped), sleeps in between.
     */
    public static void runTickLoop(final MinecraftServer server)
    {
        long next = System.nanoTime();
        while(server.func_71278_l())
        {
            final long behind = System.nanoTime() - next;
            if(behind < 0)
            {
                try
                {
                    // The nanos argument must be within 0 to 999999; since behind is negative,
                    // -behind % 1000000 is always in that range.
                    Thread.sleep(-behind / 1000000L, (int)(-behind % 1000000L));
                }
                catch(final InterruptedException e)
                {
                    // The interrupt flag is restored and the loop ends, not skipping the sleep.
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }
            if(behind > MAX_LAG_NANOS)
            {
                Logging.logger().warn("Can't keep up! Running {}ms behind, skipping {} tick(s)", behind / 1000000L, (behind - MAX_LAG_NANOS) / TICK_NANOS);
                // This keeps exactly MAX_LAG_NANOS of backlog. Example: 5 s behind logs 60 skipped
                // ticks, then 40 ticks run back to back.
                next += behind - MAX_LAG_NANOS;
            }
            server.func_71217_p();
            server.field_71296_Q = true;
            // Stepping from the planned time, not the current one, keeps the rate at 20 per second
            // over time.
            next += TICK_NANOS;
        }
    }
    
    public static void recomputeLightCounts(final ExtendedBlockStorage storage)
    {
        if(storage != null)
        {
            storage.func_76672_e();
        }
    }
    
    /**
     * The column's height after a change at y (or below), then the light over the span it moved.
     */
    public static void updateHeight(final Chunk chunk, final int x, final int y, final int z)
    {
        // x and z are local, 0 to 15; for example, z = 2 and x = 3 give column 35.
        final int column = (z << 4) | x;
        final int old = chunk.field_76634_f[column];
        // The height never starts below the old one, and a change at y can raise it to y + 1.
        int height = Math.max(y + 1, old);
        while(height > 0 && chunk.func_150808_b(x, height - 1, z) == 0)
        {
            height--;
        }
        chunk.field_76634_f[column] = height;
        // This relights each y between the old and new heights. Example: old 64 and new 71
        // relights 64 to 70.
        for(int i = Math.min(height, old); i < Math.max(height, old); i++)
        {
            chunk.field_76637_e.func_147451_t(chunk.field_76635_g * 16 + x, i, chunk.field_76647_h * 16 + z);
        }
    }
    
    public static boolean isChunkSettled(final Chunk chunk)
    {
        return chunk.FCtt >= SETTLE_TICKS && chunk.field_76646_k && chunk.field_150814_l;
    }
    
    public static void incrementSettle(final Chunk chunk)
    {
        // FCtt is capped at SETTLE_TICKS, so it never grows past the check.
        if(chunk.FCtt < SETTLE_TICKS)
        {
            chunk.FCtt++;
        }
    }
    
    /**
     * Only where the block's chunk is loaded.
     */
    public static boolean relightAt(final World world, final int x, final int y, final int z)
    {
        // With the chunk not loaded, nothing is relit and the result is false.
        return world.func_72899_e(x, y, z) && world.func_147451_t(x, y, z);
    }
    
    public static void refreshTileEntities(final World world, final List added)
    {
        if(added.isEmpty())
        {
            return;
        }
        // The set gives a fast duplicate check, so a tile entity already loaded is not added twice
        // to the world list.
        final Set loaded = new HashSet(world.field_147482_g);
        for(int i = 0; i < added.size(); i++)
        {
            final TileEntity te = (TileEntity)added.get(i);
            // Invalid ones are skipped, yet they are still dropped from added by the clear below.
            if(te.func_145837_r())
            {
                continue;
            }
            if(loaded.add(te))
            {
                world.field_147482_g.add(te);
            }
            // The chunk is only set when the block's chunk is loaded; world coordinates become
            // chunk (>> 4) and local (& 15) ones.
            if(world.func_72899_e(te.field_145851_c, te.field_145848_d, te.field_145849_e))
            {
                world.func_72964_e(te.field_145851_c >> 4, te.field_145849_e >> 4).func_150812_a(te.field_145851_c & 15, te.field_145848_d, te.field_145849_e & 15, te);
            }
        }
        // added is emptied on every run, whether or not each entry was placed.
        added.clear();
    }
    
    /**
     * Kept until a world is set or removed (removeWorldMap).
     */
    public static Integer[] getDimensionIds()
    {
        // The cached array itself is returned, not a copy.
        Integer[] ret = dimensionIds;
        if(ret == null)
        {
            ret = DimensionManager.getIDs();
            dimensionIds = ret;
        }
        return ret;
    }
    
    /**
     * Version 4, variant 2, from the thread's own fast generator.
     */
    public static UUID newRandomUuid()
    {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        // This clears and sets the version nibble (bits 12 to 15 of the high word) to 4, and sets
        // the top two bits of the low word to 10.
        return new UUID((random.nextLong() & ~0xf000L) | 0x4000L, (random.nextLong() & 0x3fffffffffffffffL) | 0x8000000000000000L);
    }
    
    public static void trimTrace(final Throwable e)
    {
        // This covers every throwable in the cause chain, and drops hook frames anywhere in each
        // trace, not only at the top.
        for(final Object o : ExceptionUtils.getThrowableList(e))
        {
            final Throwable t = (Throwable)o;
            final List kept = new ArrayList();
            for(final StackTraceElement frame : t.getStackTrace())
            {
                if(!isHookFrame(frame))
                {
                    kept.add(frame);
                }
            }
            t.setStackTrace((StackTraceElement[])kept.toArray(new StackTraceElement[kept.size()]));
        }
    }
    
    /**
     * A frame of the hook classes or of this one.
     */
    private static boolean isHookFrame(final StackTraceElement frame)
    {
        final String name = frame.getClassName();
        return name.equals(CoreHooks.class.getName()) || name.equals(ClientHooks.class.getName()) || name.equals(MiteRenCore.class.getName());
    }
    
    // ---- culling helpers ----
    
    public static void pushLong(final LongQueue queue, final long value)
    {
        queue.push(value);
    }
    
    public static long popLong(final LongQueue queue)
    {
        return queue.pop();
    }
    
    public static boolean isLongQueueEmpty(final LongQueue queue)
    {
        return queue.isEmpty();
    }
    
    public static void lockList(final EntityListWrapper list)
    {
        list.lock();
    }
    
    /**
     * Does the adds and removes held while the list was locked.
     */
    public static void unlockList(final EntityListWrapper list)
    {
        list.unlock();
    }
}

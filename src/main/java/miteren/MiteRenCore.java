package miteren;

import com.google.common.collect.ImmutableSetMultimap;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerManager;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

import org.apache.logging.log4j.Logger;

/**
 * The mod's own logic behind CoreHooks.
 */
public final class MiteRenCore
{
    /**
     * [debug] switches of the config.
     */
    public static final boolean debugChecks = MathUtil.getOptionFlag("debugChecks");
    public static final boolean lightingDebug = MathUtil.getOptionFlag("lightingDebug");
    public static final boolean collectDebug = MathUtil.getOptionFlag("collectDebug");
    
    // ---- server hooks (issue 5) ----
    
    public static double fastAtan2(final double y, final double x)
    {
        throw new UnsupportedOperationException("TODO");
    }
    
    public static double fastAtan(final double x)
    {
        throw new UnsupportedOperationException("TODO");
    }
    
    public static void pushChunkMark(final int x, final int z)
    {
    }
    
    public static void popChunkMark()
    {
    }
    
    public static void enterDecorator()
    {
    }
    
    public static void exitDecorator()
    {
    }
    
    public static void sendBlockUpdate(final PlayerManager manager, final int x, final int y, final int z)
    {
    }
    
    public static void sendTileEntityUpdate(final World world, final int x, final int y, final int z)
    {
    }
    
    public static void logError(final Logger logger, final String format, final Throwable e)
    {
    }
    
    public static StackTraceElement[] threadStack(final Thread thread)
    {
        return null;
    }
    
    public static void removeWorldMap(final WorldServer world)
    {
    }
    
    public static ImmutableSetMultimap getPersistentChunks(final World world)
    {
        return null;
    }
    
    public static boolean removeAllSafe(final List list, final Collection values)
    {
        return false;
    }
    
    public static DataOutputStream bufferedData(final OutputStream backing)
    {
        return null;
    }
    
    public static void relightChunk(final Chunk chunk, final boolean skyLight)
    {
    }
    
    public static void initLightingChunk(final Chunk chunk)
    {
    }
    
    public static void runTickLoop(final MinecraftServer server)
    {
    }
    
    public static void recomputeLightCounts(final ExtendedBlockStorage storage)
    {
    }
    
    public static void updateHeight(final Chunk chunk, final int x, final int y, final int z)
    {
    }
    
    public static boolean isChunkSettled(final Chunk chunk)
    {
        return false;
    }
    
    public static void incrementSettle(final Chunk chunk)
    {
    }
    
    public static boolean relightAt(final World world, final int x, final int y, final int z)
    {
        return false;
    }
    
    public static void refreshTileEntities(final World world, final List added)
    {
    }
    
    public static Integer[] getDimensionIds()
    {
        return null;
    }
    
    public static UUID newRandomUuid()
    {
        return null;
    }
    
    public static void trimTrace(final Throwable e)
    {
    }
    
    // ---- culling helpers (issue 7) ----
    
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

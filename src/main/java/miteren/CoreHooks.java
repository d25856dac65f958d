/*
 * Static bridge methods for injected game code, each forwarding to MiteRenCore, TileImpl or a
 * replacement map class. Many take the full argument list of the code they stand in for and pass
 * on only part of it, or none of it. The factories return LongMapImpl and IntMapImpl typed as the
 * game's map classes, matching the static factory shape ConstructorRewriter produces for a
 * no-argument constructor. The push/pop pair and the enter/exit pair each share one parameter
 * list, fitting a HEAD and a TAIL wrapper built by MethodWrapper over the same method.
 */
package miteren;

import com.google.common.collect.ImmutableSetMultimap;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.crash.CrashReport;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.IntHashMap;
import net.minecraft.util.LongHashMap;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.BiomeDecorator;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

import org.apache.logging.log4j.Logger;

public class CoreHooks
{
    /**
     * Returns a fresh LongMapImpl on each call.
     */
    public static LongHashMap createLongMap()
    {
        return new LongMapImpl();
    }
    
    public static IntHashMap createIntMap()
    {
        return new IntMapImpl();
    }
    
    public static double fastAtan2(final double y, final double x)
    {
        return MiteRenCore.fastAtan2(y, x);
    }
    
    /**
     * Only x and z reach MiteRenCore; the chunk and both providers are dropped.
     */
    public static void pushChunkMark(final Chunk chunk, final IChunkProvider terrain, final IChunkProvider chunkSrc, final int x, final int z)
    {
        MiteRenCore.pushChunkMark(x, z);
    }
    
    /**
     * All five arguments are dropped; only the matching pushChunkMark call passes x and z on.
     */
    public static void popChunkMark(final Chunk chunk, final IChunkProvider terrain, final IChunkProvider chunkSrc, final int x, final int z)
    {
        MiteRenCore.popChunkMark();
    }
    
    /**
     * Neither decorator hook passes on any argument; MiteRenCore is told only that decoration
     * starts or ends.
     */
    public static void enterDecorator(final BiomeDecorator decorator, final World world, final Random random, final BiomeGenBase biome, final int chunkX, final int chunkZ)
    {
        MiteRenCore.enterDecorator();
    }
    
    public static void exitDecorator(final BiomeDecorator decorator, final World world, final Random random, final BiomeGenBase biome, final int chunkX, final int chunkZ)
    {
        MiteRenCore.exitDecorator();
    }
    
    public static void sendBlockUpdate(final PlayerManager manager, final int x, final int y, final int z)
    {
        MiteRenCore.sendBlockUpdate(manager, x, y, z);
    }
    
    public static void sendTileEntityUpdate(final World world, final int x, final int y, final int z)
    {
        MiteRenCore.sendTileEntityUpdate(world, x, y, z);
    }
    
    public static void logError(final Logger logger, final String format, final Throwable e)
    {
        MiteRenCore.logError(logger, format, e);
    }
    
    public static StackTraceElement[] threadStack(final Thread thread)
    {
        return MiteRenCore.threadStack(thread);
    }
    
    /**
     * The dimension id is dropped, and MiteRenCore gets only the world.
     */
    public static void removeWorldMap(final int dim, final WorldServer world)
    {
        MiteRenCore.removeWorldMap(world);
    }
    
    public static ImmutableSetMultimap getPersistentChunks(final World world)
    {
        return MiteRenCore.getPersistentChunks(world);
    }
    
    public static boolean removeAllSafe(final List list, final Collection values)
    {
        return MiteRenCore.removeAllSafe(list, values);
    }
    
    public static DataOutputStream bufferedData(final OutputStream backing)
    {
        return MiteRenCore.bufferedData(backing);
    }
    
    public static void relightChunk(final Chunk chunk, final boolean skyLight)
    {
        MiteRenCore.relightChunk(chunk, skyLight);
    }
    
    public static void initLightingChunk(final Chunk chunk)
    {
        MiteRenCore.initLightingChunk(chunk);
    }
    
    public static void runTickLoop(final MinecraftServer server)
    {
        MiteRenCore.runTickLoop(server);
    }
    
    public static void recomputeLightCounts(final ExtendedBlockStorage o)
    {
        MiteRenCore.recomputeLightCounts(o);
    }
    
    public static void updateHeight(final Chunk chunk, final int x, final int y, final int z)
    {
        MiteRenCore.updateHeight(chunk, x, y, z);
    }
    
    public static boolean isChunkSettled(final Chunk chunk)
    {
        return MiteRenCore.isChunkSettled(chunk);
    }
    
    /**
     * The noPass flag is ignored.
     */
    public static void incrementSettle(final Chunk chunk, final boolean noPass)
    {
        MiteRenCore.incrementSettle(chunk);
    }
    
    public static boolean relightAt(final World world, final int x, final int y, final int z)
    {
        return MiteRenCore.relightAt(world, x, y, z);
    }
    
    public static void refreshTileEntities(final World world, final List in)
    {
        MiteRenCore.refreshTileEntities(world, in);
    }
    
    /**
     * Tile entity checks go to TileImpl rather than to MiteRenCore.
     */
    public static boolean checkTileEntity(final TileEntity e)
    {
        return TileImpl.checkTileEntity(e);
    }
    
    /**
     * isServer is ignored, so both of its values lead to the same MiteRenCore call.
     */
    public static Integer[] getDimensionIds(final boolean isServer)
    {
        return MiteRenCore.getDimensionIds();
    }
    
    public static UUID newRandomUuid()
    {
        return MiteRenCore.newRandomUuid();
    }
    
    public static double fastAtan(final double x)
    {
        return MiteRenCore.fastAtan(x);
    }
    
    /**
     * Only the throwable reaches MiteRenCore; the crash report and the name are dropped.
     */
    public static void trimTrace(final CrashReport report, final String name, final Throwable e)
    {
        MiteRenCore.trimTrace(e);
    }
}

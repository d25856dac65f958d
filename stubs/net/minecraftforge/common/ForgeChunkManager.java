/* Stand-in for Forge's ForgeChunkManager (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraftforge.common;

import com.google.common.collect.ImmutableSetMultimap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.World;

public class ForgeChunkManager
{
    /** Per world: its forced chunks to the tickets forcing them. */
    public static final Map forcedChunks = new WeakHashMap();

    public static ImmutableSetMultimap getPersistentChunksFor(final World world)
    {
        // Forge also gives empty for remote worlds.
        final ImmutableSetMultimap ret = (ImmutableSetMultimap)forcedChunks.get(world);
        return ret != null ? ret : ImmutableSetMultimap.of();
    }
}

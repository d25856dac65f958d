/* Stand-in for the game's World (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world;

import com.google.common.collect.ImmutableSetMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.profiler.Profiler;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;

public class World
{
    public boolean field_72995_K;
    public List field_72996_f = new ArrayList();
    public List field_73007_j = new ArrayList();
    public final Profiler field_72984_F = new Profiler();
    public ImmutableSetMultimap FCpc;
    /** Loaded chunks by chunk coordinates; a missing one reads as an EmptyChunk. */
    public final Map<Long, Chunk> chunks = new HashMap<Long, Chunk>();

    public List func_72910_y()
    {
        return field_72996_f;
    }

    public Chunk func_72964_e(final int x, final int z)
    {
        final Chunk chunk = chunks.get(Long.valueOf(((long)x << 32) ^ (z & 0xffffffffL)));
        return chunk != null ? chunk : new EmptyChunk(this, x, z);
    }

    /**
     * The y value is ignored here; the game answers false outside 0 to 255.
     */
    public boolean func_72899_e(final int x, final int y, final int z)
    {
        return !(func_72964_e(x >> 4, z >> 4) instanceof EmptyChunk);
    }

    public List field_147482_g = new ArrayList();
    public long totalWorldTime;
    /** Light updates asked for; this stand-in keeps no light values. */
    public int lightUpdates;

    public long func_82737_E()
    {
        return totalWorldTime;
    }

    public TileEntity func_147438_o(final int x, final int y, final int z)
    {
        return (TileEntity)func_72964_e(x >> 4, z >> 4).field_150816_i.get(Integer.valueOf(y << 8 | (z & 15) << 4 | (x & 15)));
    }

    public boolean func_147451_t(final int x, final int y, final int z)
    {
        lightUpdates++;
        return true;
    }
}

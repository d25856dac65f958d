/* Stand-in for the game's Chunk (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class Chunk
{
    public World field_76637_e;
    public final int field_76635_g;
    public final int field_76647_h;
    public int FCtt;

    public Chunk(final World world, final int x, final int z)
    {
        field_76637_e = world;
        field_76635_g = x;
        field_76647_h = z;
    }

    public boolean field_76646_k;
    public boolean field_150814_l;
    /** Per column z << 4 | x: the lowest y above which light passes unhindered. */
    public final int[] field_76634_f = new int[256];
    public final ExtendedBlockStorage[] field_76652_q = new ExtendedBlockStorage[16];
    /** Tile entities by y << 8 | z << 4 | x within the chunk. */
    public final Map field_150816_i = new HashMap();

    /** 255 where a block stands, 0 in air. */
    public int func_150808_b(final int x, final int y, final int z)
    {
        final ExtendedBlockStorage s = (y >= 0 && y < 256) ? field_76652_q[y >> 4] : null;
        return (s != null && s.blocks[(y & 15) << 8 | z << 4 | x] != 0) ? 255 : 0;
    }

    public void func_76590_a()
    {
        for(int i = 0; i < 256; i++)
        {
            int y = 256;
            while(y > 0 && func_150808_b(i & 15, y - 1, i >> 4) == 0)
            {
                y--;
            }
            field_76634_f[i] = y;
        }
    }

    /** Heights and sky light; this stand-in keeps no light values. */
    public void func_76603_b()
    {
        func_76590_a();
    }

    public void func_150809_p()
    {
        field_76646_k = true;
        field_150814_l = true;
    }

    /**
     * Stores without the game's checks: no block test, no validate, and an old entry is replaced
     * as is.
     */
    public void func_150812_a(final int x, final int y, final int z, final TileEntity te)
    {
        te.field_145850_b = field_76637_e;
        te.field_145851_c = field_76635_g * 16 + x;
        te.field_145848_d = y;
        te.field_145849_e = field_76647_h * 16 + z;
        field_150816_i.put(Integer.valueOf(y << 8 | z << 4 | x), te);
    }
}

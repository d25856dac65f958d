/* Stand-in for the game's WorldRenderer (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer;

import java.util.List;

import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

public class WorldRenderer
{
    public int field_78923_c;
    public int field_78920_d;
    public int field_78921_e;
    public int field_78931_t;
    public boolean field_78927_l;
    public boolean field_78915_A = true;
    public boolean field_78939_q;
    public boolean field_78935_u;
    public boolean field_78936_t;
    public int field_78934_v;
    public int field_78937_s;
    public AxisAlignedBB field_78938_r;
    public boolean[] field_78928_n = new boolean[2];
    public Chunk FCc;
    public byte FCv;
    public long FCe;

    /**
     * This ignores the world and tile-entity list, which the game's renderer keeps.
     */
    public WorldRenderer(final World world, final List tileEntities, final int x, final int y, final int z, final int glList)
    {
        field_78931_t = glList;
        func_78913_a(x, y, z);
    }

    public void func_78913_a(final int x, final int y, final int z)
    {
        if(x == field_78923_c && y == field_78920_d && z == field_78921_e && field_78938_r != null)
        {
            return;
        }
        func_78911_c();
        field_78923_c = x;
        field_78920_d = y;
        field_78921_e = z;
        field_78938_r = AxisAlignedBB.func_72330_a(x - 6, y - 6, z - 6, x + 22, y + 22, z + 22);
        func_78914_f();
    }

    public void func_78911_c()
    {
        field_78928_n[0] = true;
        field_78928_n[1] = true;
        field_78927_l = false;
    }

    public void func_78914_f()
    {
        field_78939_q = true;
    }

    public boolean func_78906_e()
    {
        return field_78928_n[0] && field_78928_n[1];
    }
}

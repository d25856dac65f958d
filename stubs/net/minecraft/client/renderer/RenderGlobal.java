/* Stand-in for the game's RenderGlobal (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class RenderGlobal
{
    public World field_72769_h;
    public WorldRenderer[] field_72765_l;
    public WorldRenderer[] field_72768_k;
    public int field_72766_m;
    public int field_72763_n;
    public int field_72764_o;
    public int field_72739_F = -1;
    public List field_72767_j = new ArrayList();
    public List field_147598_a = new ArrayList();
    public int field_72778_p;
    public boolean field_72774_t;
    public IntBuffer field_72775_s;
    public int field_72740_G;
    public int field_72746_N;
    public int field_72751_K;
    public int field_72744_L;
    public int field_72745_M;
    public int field_72747_O;

    public void func_147584_b()
    {
    }

    /** Builds the queued renderers; true when none is left. */
    public boolean func_72716_a(final EntityLivingBase view, final boolean force)
    {
        for(final Object o : field_72767_j)
        {
            ((WorldRenderer)o).field_78939_q = false;
        }
        field_72767_j.clear();
        return true;
    }
}

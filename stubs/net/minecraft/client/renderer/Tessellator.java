/* Stand-in for the game's Tessellator (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer;

public class Tessellator
{
    public int[] field_78405_h = new int[0];
    public int field_147569_p;
    public int field_78406_i;
    public boolean field_78400_o;
    public boolean field_78414_p;
    public boolean field_78413_q;
    public boolean field_78399_n;
    public double field_78408_v;
    public double field_78407_w;
    public double field_78417_x;
}

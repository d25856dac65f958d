/* Stand-in for the game's MinecraftServer (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.server;

public class MinecraftServer
{
    /** Running; the server stops once this is false. */
    public volatile boolean field_71317_u = true;
    /** Set once the main loop has ticked. */
    public boolean field_71296_Q;
    public int field_71315_w;

    public boolean func_71278_l()
    {
        return field_71317_u;
    }

    public void func_71217_p()
    {
        field_71315_w++;
    }
}

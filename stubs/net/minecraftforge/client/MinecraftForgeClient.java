/* Stand-in for the game's MinecraftForgeClient (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraftforge.client;

public class MinecraftForgeClient
{
    public static int renderPass;

    public static int getRenderPass()
    {
        return renderPass;
    }
}

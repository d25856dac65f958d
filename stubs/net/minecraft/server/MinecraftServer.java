/* Stand-in for the game's MinecraftServer (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.server;

public class MinecraftServer
{
}

/* Stand-in for the game's WorldServer (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world;

public class WorldServer extends World
{
}

/* Stand-in for the game's PlayerManager (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.server.management;

public class PlayerManager
{
}

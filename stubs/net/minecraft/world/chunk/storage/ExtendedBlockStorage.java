/* Stand-in for the game's ExtendedBlockStorage (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world.chunk.storage;

public class ExtendedBlockStorage
{
}

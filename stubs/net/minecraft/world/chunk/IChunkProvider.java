/* Stand-in for the game's IChunkProvider (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world.chunk;

/**
 * Declares no methods, unlike the game's interface.
 */
public interface IChunkProvider
{
}

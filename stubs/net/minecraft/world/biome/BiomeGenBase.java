/* Stand-in for the game's BiomeGenBase (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world.biome;

public class BiomeGenBase
{
}

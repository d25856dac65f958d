/* Stand-in for the game's BiomeDecorator (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world.biome;

public class BiomeDecorator
{
}

/* Stand-in for the game's LongHashMap (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.util;

public class LongHashMap
{
}

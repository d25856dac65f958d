/* Stand-in for the game's IntHashMap (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.util;

public class IntHashMap
{
}

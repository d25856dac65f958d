/* Stand-in for the game's Tessellator (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer;

public class Tessellator
{
}

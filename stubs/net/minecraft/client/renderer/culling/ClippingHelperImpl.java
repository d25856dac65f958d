/* Stand-in for the game's ClippingHelperImpl (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.culling;

public class ClippingHelperImpl extends ClippingHelper
{
}

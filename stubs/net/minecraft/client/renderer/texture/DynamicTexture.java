/* Stand-in for the game's DynamicTexture (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture
{
}

/* Stand-in for the game's TextureMap (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.texture;

public class TextureMap extends AbstractTexture
{
}

/* Stand-in for the game's TextureManager (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.texture;

public class TextureManager
{
}

/* Stand-in for the game's FontRenderer (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.gui;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

public class FontRenderer
{
    public FontRenderer(final GameSettings settings, final ResourceLocation location, final TextureManager manager, final boolean unicode)
    {
    }
}

/*
 * A FontRenderer subclass that adds no behaviour of its own: its one constructor passes all four
 * arguments straight to the game's.
 */
package miteren;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

final class FontImpl extends FontRenderer
{
    public FontImpl(final GameSettings settings, final ResourceLocation location, final TextureManager manager, final boolean unicode)
    {
        super(settings, location, manager, unicode);
    }
}

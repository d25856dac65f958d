/* Stand-in for the game's Stitcher (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.List;

public class Stitcher
{
    public final List<TextureAtlasSprite> sprites = new ArrayList<TextureAtlasSprite>();

    public void func_110934_a(final TextureAtlasSprite sprite)
    {
        sprites.add(sprite);
    }

    public int stitched;

    /**
     * Only counts the sprites; the game lays them out.
     */
    public void func_94305_f()
    {
        stitched = sprites.size();
    }
}

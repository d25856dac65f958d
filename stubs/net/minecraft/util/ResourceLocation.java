/* Stand-in for the game's ResourceLocation (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.util;

public class ResourceLocation
{
    private final String path;

    public ResourceLocation(final String pathArg)
    {
        path = pathArg;
    }

    @Override
    public String toString()
    {
        return path;
    }
}

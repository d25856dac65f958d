/* Stand-in for the game's EntityRenderer (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer;

public class EntityRenderer
{
    public void func_78463_b(final float tick)
    {
    }
}

/* Stand-in for the game's Profiler (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.profiler;

public class Profiler
{
    public void func_76320_a(final String name)
    {
    }

    public void func_76318_c(final String name)
    {
    }

    public void func_76319_b()
    {
    }
}

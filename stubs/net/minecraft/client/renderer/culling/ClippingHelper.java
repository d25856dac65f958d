/* Stand-in for the game's ClippingHelper (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer.culling;

public class ClippingHelper
{
    public float[][] field_78557_a = new float[16][16];
    public double FCa0;
    public double FCa1;
    public double FCa2;
    public double FCa3;
    public double FCa4;
    public double FCa5;
}

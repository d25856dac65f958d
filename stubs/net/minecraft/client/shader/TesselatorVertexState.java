/* Stand-in for the game's TesselatorVertexState (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.shader;

public class TesselatorVertexState
{
    private final int[] rawBuffer;

    public TesselatorVertexState(final int[] rawBuffer, final int rawBufferIndex, final int vertexCount, final boolean hasTexture, final boolean hasBrightness, final boolean hasNormals, final boolean hasColor)
    {
        this.rawBuffer = rawBuffer;
    }

    public int[] func_147572_a()
    {
        return rawBuffer;
    }
}

/* Stand-in for the game's TesselatorVertexState (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.shader;

public class TesselatorVertexState
{
    private final int[] rawBuffer;
    private final int rawBufferIndex;
    private final int vertexCount;
    private final boolean hasTexture;
    private final boolean hasBrightness;
    private final boolean hasNormals;
    private final boolean hasColor;

    public TesselatorVertexState(final int[] rawBuffer, final int rawBufferIndex, final int vertexCount, final boolean hasTexture, final boolean hasBrightness, final boolean hasNormals, final boolean hasColor)
    {
        this.rawBuffer = rawBuffer;
        this.rawBufferIndex = rawBufferIndex;
        this.vertexCount = vertexCount;
        this.hasTexture = hasTexture;
        this.hasBrightness = hasBrightness;
        this.hasNormals = hasNormals;
        this.hasColor = hasColor;
    }

    public int[] func_147572_a()
    {
        return rawBuffer;
    }
}

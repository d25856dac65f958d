/* Stand-in for the game's TesselatorVertexState (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.shader;

public class TesselatorVertexState
{
}

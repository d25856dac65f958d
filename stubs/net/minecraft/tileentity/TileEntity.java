/* Stand-in for the game's TileEntity (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.tileentity;

public class TileEntity
{
}

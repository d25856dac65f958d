package miteren;

import net.minecraft.tileentity.TileEntity;

final class TileImpl
{
    public static boolean checkTileEntity(final TileEntity e)
    {
        return true;
    }
}

package miteren;

import net.minecraft.tileentity.TileEntity;

final class TileImpl
{
    /**
     * Valid, in a world and with its block's chunk loaded; false for null.
     */
    public static boolean checkTileEntity(final TileEntity e)
    {
        // The && order matters: the world field is only read after the in-a-world check passes.
        return e != null && !e.func_145837_r() && e.func_145830_o() && e.field_145850_b.func_72899_e(e.field_145851_c, e.field_145848_d, e.field_145849_e);
    }
}

/* Stand-in for Forge's DimensionManager (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraftforge.common;

import java.util.Hashtable;

import net.minecraft.world.WorldServer;

public class DimensionManager
{
    private static final Hashtable worlds = new Hashtable();

    public static Integer[] getIDs()
    {
        return (Integer[])worlds.keySet().toArray(new Integer[0]);
    }

    /** A null world unloads the dimension. */
    public static void setWorld(final int id, final WorldServer world)
    {
        if(world != null)
        {
            worlds.put(Integer.valueOf(id), world);
        }
        else
        {
            worlds.remove(Integer.valueOf(id));
        }
    }
}

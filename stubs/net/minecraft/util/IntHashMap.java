/* Stand-in for the game's IntHashMap (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.util;

import java.util.HashMap;

public class IntHashMap
{
    private final HashMap map = new HashMap();

    public Object func_76041_a(final int key)
    {
        return map.get(Integer.valueOf(key));
    }

    public boolean func_76037_b(final int key)
    {
        return map.containsKey(Integer.valueOf(key));
    }

    public void func_76038_a(final int key, final Object value)
    {
        map.put(Integer.valueOf(key), value);
    }

    public Object func_76049_d(final int key)
    {
        return map.remove(Integer.valueOf(key));
    }

    public void func_76046_c()
    {
        map.clear();
    }
}

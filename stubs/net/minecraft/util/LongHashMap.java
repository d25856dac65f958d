/* Stand-in for the game's LongHashMap (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.util;

import java.util.HashMap;

public class LongHashMap
{
    private final HashMap map = new HashMap();

    public Object func_76164_a(final long key)
    {
        return map.get(Long.valueOf(key));
    }

    public boolean func_76161_b(final long key)
    {
        return map.containsKey(Long.valueOf(key));
    }

    public void func_76163_a(final long key, final Object value)
    {
        map.put(Long.valueOf(key), value);
    }

    public Object func_76159_d(final long key)
    {
        return map.remove(Long.valueOf(key));
    }

    public int func_76162_a()
    {
        return map.size();
    }
}

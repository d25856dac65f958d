package miteren;

import net.minecraft.util.IntHashMap;

/**
 * The game's IntHashMap, replaced by CoreHooks.createIntMap: its entries sit in a LongMapImpl's
 * table on the widened primitive key, no boxing.
 */
final class IntMapImpl extends IntHashMap
{
    private LongMapImpl map = new LongMapImpl();
    
    @Override
    public Object func_76041_a(final int key)
    {
        // The int key widens to long, so negative keys stay distinct from positive ones.
        return map.func_76164_a(key);
    }
    
    @Override
    public boolean func_76037_b(final int key)
    {
        return map.func_76161_b(key);
    }
    
    @Override
    public void func_76038_a(final int key, final Object value)
    {
        map.func_76163_a(key, value);
    }
    
    @Override
    public Object func_76049_d(final int key)
    {
        return map.func_76159_d(key);
    }
    
    @Override
    public void func_76046_c()
    {
        // Clearing swaps in a fresh map rather than emptying the old one.
        map = new LongMapImpl();
    }
}

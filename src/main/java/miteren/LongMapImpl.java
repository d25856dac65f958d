package miteren;

import net.minecraft.util.LongHashMap;

/**
 * The game's LongHashMap, replaced by CoreHooks.createLongMap: open addressing with
 * linear probing on the primitive key, no boxing.
 */
final class LongMapImpl extends LongHashMap
{
    /**
     * All three arrays always share one length, a power of two, so hash & mask picks a slot.
     */
    private long[] keys = new long[16];
    private Object[] values = new Object[16];
    private boolean[] used = new boolean[16];
    private int size;
    
    private static int hash(final long key)
    {
        // The mask keeps only low bits, so the product's high half is folded in to spread nearby
        // keys across slots.
        final long h = key * 0x9E3779B97F4A7C15L;
        return (int)(h ^ (h >>> 32));
    }
    
    /**
     * The slot holding key, or the free slot where it would go.
     */
    private int slot(final long key)
    {
        final int mask = keys.length - 1;
        int i = hash(key) & mask;
        // This ends because put keeps a quarter of the slots free; a full table would probe
        // forever.
        while(used[i] && keys[i] != key)
        {
            i = (i + 1) & mask;
        }
        return i;
    }
    
    @Override
    public Object func_76164_a(final long key)
    {
        final int i = slot(key);
        return used[i] ? values[i] : null;
    }
    
    @Override
    public boolean func_76161_b(final long key)
    {
        return used[slot(key)];
    }
    
    @Override
    public void func_76163_a(final long key, final Object value)
    {
        int i = slot(key);
        if(!used[i])
        {
            // keep at least a quarter of the slots free
            if((size + 1) * 4 > keys.length * 3)
            {
                grow();
                // Slots move when the table grows, so the free slot is looked up again.
                i = slot(key);
            }
            used[i] = true;
            keys[i] = key;
            size++;
        }
        values[i] = value;
    }
    
    @Override
    public Object func_76159_d(final long key)
    {
        int i = slot(key);
        if(!used[i])
        {
            return null;
        }
        final Object ret = values[i];
        final int mask = keys.length - 1;
        // shift back the entries of the run after i whose home slot is not in (i, j]
        for(int j = (i + 1) & mask; used[j]; j = (j + 1) & mask)
        {
            final int home = hash(keys[j]) & mask;
            // The second form is for a run that wraps past the array's end, where (i, j] covers
            // both ends.
            if((i <= j) ? (i < home && home <= j) : (i < home || home <= j))
            {
                continue;
            }
            keys[i] = keys[j];
            values[i] = values[j];
            i = j;
        }
        // Only the last slot moved from is freed, so no run gets a hole that would stop a later
        // probe early.
        used[i] = false;
        values[i] = null;
        size--;
        return ret;
    }
    
    @Override
    public int func_76162_a()
    {
        return size;
    }
    
    private void grow()
    {
        final long[] oldKeys = keys;
        final Object[] oldValues = values;
        final boolean[] oldUsed = used;
        keys = new long[oldKeys.length * 2];
        values = new Object[oldKeys.length * 2];
        used = new boolean[oldKeys.length * 2];
        for(int i = 0; i < oldKeys.length; i++)
        {
            if(oldUsed[i])
            {
                // slot() already sees the new arrays here, so each old key lands at its first free
                // slot in them.
                final int j = slot(oldKeys[i]);
                used[j] = true;
                keys[j] = oldKeys[i];
                values[j] = oldValues[i];
            }
        }
    }
}

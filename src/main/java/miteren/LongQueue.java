/*
 * Stores longs in a circular array and pops them in push order; head is the oldest slot and size
 * the count.
 */
package miteren;

/**
 * A growable FIFO queue of longs, for the culling walk.
 */
final class LongQueue
{
    private long[] items = new long[256];
    private int head;
    private int size;
    
    public void push(final long value)
    {
        if(size == items.length)
        {
            // Doubling keeps the length a power of two so the mask stays valid; items are copied
            // oldest first, which is why head restarts at 0.
            final long[] grown = new long[items.length << 1];
            for(int i = 0; i < size; i++)
            {
                grown[i] = items[(head + i) & (items.length - 1)];
            }
            items = grown;
            head = 0;
        }
        items[(head + size) & (items.length - 1)] = value;
        size++;
    }
    
    public long pop()
    {
        final long ret = items[head];
        head = (head + 1) & (items.length - 1);
        size--;
        return ret;
    }
    
    public boolean isEmpty()
    {
        return size == 0;
    }
}

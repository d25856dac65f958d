/* Stand-in for the game's GLAllocation; display lists are plain numbers here (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class GLAllocation
{
    private static int nextList = 1;

    public static synchronized int func_74526_a(final int count)
    {
        final int base = nextList;
        nextList += count;
        return base;
    }

    /**
     * Frees nothing here, unlike the game.
     */
    public static void func_74523_b(final int base)
    {
    }

    public static IntBuffer func_74527_f(final int size)
    {
        return ByteBuffer.allocateDirect(size << 2).order(ByteOrder.nativeOrder()).asIntBuffer();
    }
}

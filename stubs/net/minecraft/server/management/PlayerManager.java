/* Stand-in for the game's PlayerManager (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.Packet;

public class PlayerManager
{
    private final Map watchers = new HashMap();

    /** The watcher of chunk x, z; with create, a new one when there is none, else null. */
    public PlayerInstance func_72690_a(final int x, final int z, final boolean create)
    {
        final Long key = Long.valueOf(((long)x << 32) ^ (z & 0xffffffffL));
        PlayerInstance ret = (PlayerInstance)watchers.get(key);
        if(ret == null && create)
        {
            ret = new PlayerInstance();
            watchers.put(key, ret);
        }
        return ret;
    }

    /** The players watching one chunk. */
    public class PlayerInstance
    {
        /** Changed blocks as x << 12 | z << 8 | y, sent with the next update. */
        public final short[] field_151254_d = new short[64];
        public int field_73262_e;
        /** What this stand-in has sent to the watching players. */
        public final List sentPackets = new ArrayList();

        /**
         * Only records the change here; the game also queues the watcher for its next update.
         */
        public void func_151253_a(final int x, final int y, final int z)
        {
            final short pos = (short)(x << 12 | z << 8 | y);
            for(int i = 0; i < field_73262_e; i++)
            {
                if(field_151254_d[i] == pos)
                {
                    return;
                }
            }
            if(field_73262_e < field_151254_d.length)
            {
                field_151254_d[field_73262_e++] = pos;
            }
        }

        public void func_151251_a(final Packet packet)
        {
            sentPackets.add(packet);
        }
    }
}

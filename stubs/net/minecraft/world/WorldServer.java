/* Stand-in for the game's WorldServer (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.world;

import net.minecraft.server.management.PlayerManager;

public class WorldServer extends World
{
    private final PlayerManager playerManager = new PlayerManager();

    public PlayerManager func_73040_p()
    {
        return playerManager;
    }
}

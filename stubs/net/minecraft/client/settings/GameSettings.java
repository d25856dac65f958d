/* Stand-in for the game's GameSettings (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.client.settings;

public class GameSettings
{
    public boolean field_74347_j = true;
    public int field_151451_c = 8;
    public int field_74320_O;
}

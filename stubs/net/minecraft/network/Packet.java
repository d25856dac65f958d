/* Stand-in for the game's Packet (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.network;

public class Packet
{
}

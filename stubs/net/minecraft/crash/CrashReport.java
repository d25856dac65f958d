/* Stand-in for the game's CrashReport (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.crash;

public class CrashReport
{
}

/* Stand-in for the host's launcher interface (stubs/): only what MiteRen uses; never part of the mod jar. */
package net.minecraft.launchwrapper;

public interface IClassTransformer
{
    byte[] transform(String name, String transformedName, byte[] basicClass);
}

/* Stand-in for the host's FML remapper; the stand-in classes already carry the names it yields, so it returns names unchanged (stubs/): only what MiteRen uses; never part of the mod jar. */
package cpw.mods.fml.common.asm.transformers.deobf;

public class FMLDeobfuscatingRemapper
{
    public static final FMLDeobfuscatingRemapper INSTANCE = new FMLDeobfuscatingRemapper();

    public String map(final String typeName)
    {
        return typeName;
    }

    public String mapMethodName(final String owner, final String name, final String desc)
    {
        return name;
    }

    public String mapFieldName(final String owner, final String name, final String desc)
    {
        return name;
    }

    public String unmap(final String typeName)
    {
        return typeName;
    }
}

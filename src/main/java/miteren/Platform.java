package miteren;

/**
 * Platforms the patch table tells apart, each known by one of its classes.
 */
enum Platform
{
    /**
     * The names are in the JVM's slash-separated internal form, not dotted.
     */
    Bukkit("org/bukkit/Bukkit"), OptiFine("optifine/OptiFineClassTransformer"), ShadersMod("shadersmod/client/Shaders");
    
    public final String className;
    
    private Platform(final String classNameArg)
    {
        className = classNameArg;
    }
}

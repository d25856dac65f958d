package miteren;

/**
 * Feature switches, read once from the config's [features] section; each is on unless set to
 * something other than true.
 */
final class Flags
{
    /**
     * Read when Flags is first loaded; later edits to the config are not seen.
     */
    public static final boolean BASE = get("base");
    public static final boolean WORLD = get("world");
    public static final boolean CLIENT = get("client");
    public static final boolean RENDER = get("render");
    public static final boolean LEGACY = get("legacy");
    public static final boolean SERVER = get("server");
    
    private static boolean get(final String key)
    {
        final ConfigEntry entry = Util.entry(Logging.config(), "features", key);
        // A missing key or section means on; for a present value, Util.asBoolean decides.
        return (entry == null) || Util.asBoolean(entry);
    }
}

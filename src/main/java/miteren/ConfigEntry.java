package miteren;

/**
 * One "key = value" line of the config.
 */
final class ConfigEntry
{
    public final String key;
    public final String value;
    
    /**
     * Both parts arrive trimmed from Logging.readConfig; either may be empty.
     */
    public ConfigEntry(final String keyArg, final String valueArg)
    {
        key = keyArg;
        value = valueArg;
    }
}

package miteren;

/**
 * The value is a key of the config's [debug] section, read as by getOptionFlag.
 */
final class OptionKeys
{
    /**
     * The [debug] switch that shows the raw render flags instead of the culling walk.
     */
    public static final String cullingKey = "occlusionDebug";
}

package miteren;

/**
 * This holds static state only; cipherKey stays null until lookupName first runs.
 */
final class LookupKey
{
    /**
     * The key that lookupName mixes into every name; set on its first call.
     */
    public static byte[] cipherKey;
}

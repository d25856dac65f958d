package miteren;

/**
 * Where MethodWrapper inserts its call: at the head (after this()/super() in a constructor), or
 * before each return. The table names HEAD as AFTER and TAIL as BEFORE.
 */
final class InsertMode
{
    public static final int HEAD = 1;
    public static final int TAIL = 2;
    /**
     * These are aliases with the same values, not separate modes.
     */
    public static final int AFTER = HEAD;
    public static final int BEFORE = TAIL;
}

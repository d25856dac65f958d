package miteren;

/**
 * The states of InjectionPatch.state.
 */
final class InitState
{
    /**
     * Plain ints, ordered IDLE < INITIALIZING < DONE.
     */
    public static final int IDLE = 0;
    public static final int INITIALIZING = 1;
    public static final int DONE = 2;
}

package miteren;

/**
 * How many values one instruction pops and pushes, one per value whatever its width.
 */
final class StackEffect
{
    public final int pops;
    public final int pushes;
    
    /**
     * Callers that need JVM stack slots must count a long or double twice themselves.
     */
    public StackEffect(final int popsArg, final int pushesArg)
    {
        pops = popsArg;
        pushes = pushesArg;
    }
}

/*
 * Changes the access flags of the method it is keyed to: SetPatch.modify turns the current flags
 * and the AccessChange set into new ones, and each call adds to the count that isComplete checks.
 */
package miteren;

import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Gives the method it is keyed to the access changes in modifiers.
 */
final class FlagPatch implements PatchStep
{
    private Set modifiers;
    private int applied;
    
    @Override
    public final void reset()
    {
        applied = 0;
    }
    
    @Override
    public final boolean isComplete()
    {
        return InjectionPatch.countMatches(applied, 1);
    }
    
    @Override
    public final boolean apply(final ClassNode cls, final MethodNode meth)
    {
        meth.access = SetPatch.modify(meth.access, modifiers);
        applied++;
        return false;
    }
    
    @Override
    public final String toString()
    {
        // Prints as f, then the modifier set and the count.
        return "f " + modifiers + " " + applied;
    }
    
    public FlagPatch(final Set modifiersArg)
    {
        modifiers = modifiersArg;
    }
}

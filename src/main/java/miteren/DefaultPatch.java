/*
 * Stubs out a method: apply swaps its whole body for a push of the return type's zero value and a
 * return, and counts each use so that isComplete can check it against one expected match; reset
 * zeroes that count.
 */
package miteren;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Replaces the body of the method it is keyed to: it returns its return type's default value.
 */
final class DefaultPatch implements PatchStep
{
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
        final String retDesc = InjectionPatch.getReturnDesc(meth.desc);
        final InsnList body = new InsnList();
        // Example: a return descriptor J pushes LCONST_0; the default branch covers I, Z, B, C and
        // S, which all share ICONST_0.
        switch(retDesc.charAt(0))
        {
            case 'V':
                break;
            case 'J':
                body.add(new InsnNode(Opcodes.LCONST_0));
                break;
            case 'F':
                body.add(new InsnNode(Opcodes.FCONST_0));
                break;
            case 'D':
                body.add(new InsnNode(Opcodes.DCONST_0));
                break;
            case 'L':
            case '[':
                body.add(new InsnNode(Opcodes.ACONST_NULL));
                break;
            default:
                body.add(new InsnNode(Opcodes.ICONST_0));
                break;
        }
        body.add(InjectionPatch.returnInsn(retDesc));
        meth.instructions.clear();
        meth.instructions.add(body);
        // Handlers and debug variables point at labels in the cleared list, so they are dropped
        // with it.
        meth.tryCatchBlocks.clear();
        if(meth.localVariables != null)
        {
            meth.localVariables.clear();
        }
        // A long or double zero takes two stack slots.
        meth.maxStack = Math.max(meth.maxStack, 2);
        applied++;
        return true;
    }
    
    @Override
    public final String toString()
    {
        return "d " + applied;
    }
}

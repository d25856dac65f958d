package miteren;

import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Removes every call that matches target from each method it is applied to. Only calls returning
 * void qualify, and each removed call is replaced by POPs for its arguments and receiver.
 */
final class CallStripper implements PatchStep
{
    private String target;
    private int removed;
    private int expected;
    
    @Override
    public final void reset()
    {
        // Clears the count so the next class starts from zero; the transformer calls this after
        // checking every step.
        removed = 0;
    }
    
    @Override
    public final boolean isComplete()
    {
        return InjectionPatch.countMatches(removed, expected);
    }
    
    @Override
    public final boolean apply(final ClassNode cls, final MethodNode meth)
    {
        final ListIterator<AbstractInsnNode> it = meth.instructions.iterator();
        while(it.hasNext())
        {
            final AbstractInsnNode in = it.next();
            if(in instanceof MethodInsnNode)
            {
                final MethodInsnNode min = (MethodInsnNode)in;
                final String fullOwner = InjectionPatch.mapClassName(min.owner);
                final String fullName = InjectionPatch.mapMethodName(min.owner, min.name, min.desc);
                final String fullDesc = InjectionPatch.remapDesc(min.desc);
                
                // The target may be given in four forms: bare name, name plus descriptor,
                // owner/name, or owner/name plus descriptor. All are built from remapped names,
                // and any one match selects the call.
                if(!target.equals(InjectionPatch.lookupName(fullName)) && !target.equals(InjectionPatch.lookupName(fullName + fullDesc)) &&
                   !target.equals(InjectionPatch.lookupName(fullOwner + "/" + fullName)) && !target.equals(InjectionPatch.lookupName(fullOwner + "/" + fullName + fullDesc)))
                {
                    continue;
                }
                
                // A non-void call would leave its result expected on the stack with nothing to
                // supply it, so it is rejected.
                if(!InjectionPatch.getReturnDesc(min.desc).equals("V"))
                {
                    throw new RuntimeException("can't strip non-void call");
                }
                
                // The iterator's add inserts at the removed call's position, so the POPs take its
                // exact place.
                it.remove();
                
                // one POP per argument, last first (POP2 for a long or double), and one for the
                // receiver of a non-static call, in place of the removed call
                final Type[] args = Type.getArgumentTypes(min.desc);
                for(int i = args.length - 1; i >= 0; i--)
                {
                    it.add(new InsnNode((args[i].getSize() == 2) ? Opcodes.POP2 : Opcodes.POP));
                }
                if(min.getOpcode() != Opcodes.INVOKESTATIC)
                {
                    it.add(new InsnNode(Opcodes.POP));
                }
                
                removed++;
            }
        }
        
        // Always returns false.
        return false;
    }
    
    @Override
    public final String toString()
    {
        return "dr " + InjectionPatch.classHash(target) + " " + removed + " " + expected;
    }
    
    public CallStripper(final String targetArg)
    {
        target = targetArg;
        expected = -1;
    }
}

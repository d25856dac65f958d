/*
 * Rewrites matching calls in a method into static calls on another owner and name, and can pass
 * the enclosing instance as a trailing argument. Each call's owner, name and descriptor are mapped
 * and then tried against target in four forms. Matches are counted so that isComplete can compare
 * the total with the expected count, until reset clears it.
 */
package miteren;

import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

final class CallRedirector implements PatchStep
{
    private String target;
    private String newOwner;
    private String newName;
    /**
     * Number of redirections the step should make, compared with redirected through
     * InjectionPatch.countMatches.
     */
    private int expected;
    /**
     * When true, local 0 is pushed after the call's own arguments, and the class type is added as
     * the call's last parameter.
     */
    private boolean pass;
    private int redirected;
    
    @Override
    public final void reset()
    {
        redirected = 0;
    }
    
    @Override
    public final boolean isComplete()
    {
        return InjectionPatch.countMatches(redirected, expected);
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
                
                // A call matches if target equals the looked-up form of the name, the name plus
                // descriptor, owner/name, or owner/name plus descriptor.
                if(!target.equals(InjectionPatch.lookupName(fullName)) && !target.equals(InjectionPatch.lookupName(fullName + fullDesc)) &&
                   !target.equals(InjectionPatch.lookupName(fullOwner + "/" + fullName)) && !target.equals(InjectionPatch.lookupName(fullOwner + "/" + fullName + fullDesc)))
                {
                    continue;
                }
                
                InjectionPatch.toStaticCall(min, newOwner, newName);
                
                if(pass)
                {
                    meth.instructions.insertBefore(min, new VarInsnNode(Opcodes.ALOAD, 0));
                    // The pushed reference is the last argument, so the class type goes just
                    // before the closing parenthesis: in class a/B, (I)V becomes (ILa/B;)V.
                    min.desc = min.desc.replace(")", "L" + cls.name + ";)");
                    // The pushed instance may take the method past its stack size.
                    meth.maxStack++;
                }
                
                redirected++;
            }
        }
        
        // Returns false in every case.
        return false;
    }
    
    @Override
    public final String toString()
    {
        return "dr " + InjectionPatch.classHash(target) + " " + redirected + " " + expected;
    }
    
    public CallRedirector(final String targetArg, final String newOwnerArg, final String newNameArg, final int expectedArg, final boolean passArg)
    {
        target = targetArg;
        newName = newNameArg;
        newOwner = newOwnerArg;
        expected = expectedArg;
        pass = passArg;
    }
}

/*
 * Replaces each construction of a target class within a method with a call to a static factory
 * that takes the same arguments and returns the new object. On a NEW whose mapped type matches
 * target, it scans forward to the matching constructor call and turns it into an INVOKESTATIC on
 * newOwner.newName. It then deletes the NEW and DUP, so the factory's return value stands where
 * the duplicated reference was.
 */
package miteren;

import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

final class ConstructorRewriter implements PatchStep
{
    private String target;
    private String newName;
    private String newOwner;
    private String altTarget;
    private int expected;
    /**
     * Number of rewrites since reset, compared with expected through InjectionPatch.countMatches.
     */
    private int applied;
    
    @Override
    public final void reset()
    {
        applied = 0;
    }
    
    @Override
    public final boolean isComplete()
    {
        return InjectionPatch.countMatches(applied, expected);
    }
    
    @Override
    public final boolean apply(final ClassNode cls, final MethodNode meth)
    {
        final ListIterator<AbstractInsnNode> it = meth.instructions.iterator();
        while(it.hasNext())
        {
            final AbstractInsnNode in = it.next();
            if(in.getOpcode() == Opcodes.NEW)
            {
                final TypeInsnNode tin = (TypeInsnNode)in;
                
                final String fullOwner = InjectionPatch.mapClassName(tin.desc);
                if(target.equals(InjectionPatch.lookupName(fullOwner)))
                {
                    // previousIndex is the index of the NEW just returned by next; it is used
                    // below to reach the NEW and the instruction after it.
                    final int prevIndex = it.previousIndex();
                    
                    AbstractInsnNode ui;
                    MethodInsnNode min;
                    
                    do
                    {
                        ui = it.next();
                    }
                    while(!((ui.getOpcode() == Opcodes.INVOKESPECIAL) && (min = (MethodInsnNode)ui).owner.equals(tin.desc) && min.name.equals("<init>")));
                    
                    min.setOpcode(Opcodes.INVOKESTATIC);
                    min.owner = newOwner;
                    min.name = newName;
                    // Drops the trailing V and appends the constructed type as the return type.
                    // For NEW Foo; DUP; ILOAD 1; INVOKESPECIAL Foo.<init>(I)V, the result is ILOAD
                    // 1; INVOKESTATIC newOwner.newName(I)LFoo;, which leaves one Foo reference as
                    // before.
                    min.desc = min.desc.substring(0, min.desc.length() - 1) + "L" + fullOwner + ";";
                    
                    // drop the NEW and DUP that preceded the constructor call
                    final ListIterator<AbstractInsnNode> it2 = meth.instructions.iterator(prevIndex);
                    it2.next();
                    it2.remove();
                    it2.next();
                    it2.remove();
                    
                    applied++;
                }
            }
        }
        
        // Returns false in every case.
        return false;
    }
    
    @Override
    public final String toString()
    {
        return "if " + InjectionPatch.classHash(target) + " " + InjectionPatch.classHash(null) + " " + applied + " " + expected;
    }
    
    public ConstructorRewriter(final String targetArg, final String newOwnerArg, final String newNameArg, final int expectedArg)
    {
        target = targetArg;
        altTarget = null;
        newOwner = newOwnerArg;
        newName = newNameArg;
        expected = expectedArg;
    }
}

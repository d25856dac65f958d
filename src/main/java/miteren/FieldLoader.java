/*
 * Builds the instructions that read a named instance field of the class being patched: ALOAD 0
 * then GETFIELD, for the first field whose raw name or looked-up mapped name equals target. It
 * throws when no field matches. getFieldDesc reuses that list and reads the descriptor from its
 * last node, which is the GETFIELD.
 */
package miteren;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

final class FieldLoader implements PatchStep
{
    private String target;
    
    @Override
    public final InsnList findFieldLoad(final ClassNode cls)
    {
        for(final FieldNode fn : cls.fields)
        {
            final String fullName = InjectionPatch.mapFieldName(cls.name, fn.name, fn.desc);
            if(target.equals(fn.name) || target.equals(InjectionPatch.lookupName(fullName)))
            {
                final InsnList list = new InsnList();
                // Local 0 is taken to be this, so the list fits only instance methods.
                list.add(new VarInsnNode(Opcodes.ALOAD, 0));
                list.add(new FieldInsnNode(Opcodes.GETFIELD, cls.name, fn.name, fn.desc));
                return list;
            }
        }
        
        throw new RuntimeException("fnf: " + target);
    }
    
    @Override
    public final String getFieldDesc(final ClassNode cls)
    {
        return ((FieldInsnNode)findFieldLoad(cls).getLast()).desc;
    }
    
    public FieldLoader(final String targetArg)
    {
        target = targetArg;
    }
}

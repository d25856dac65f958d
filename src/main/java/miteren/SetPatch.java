/*
 * Changes field access flags during class patching: apply scans every field of the class, rewrites
 * the flags of each one whose raw name or looked-up mapped name equals target, and counts the hits
 * in applied, which reset zeroes and isComplete checks. It never touches method code, so apply
 * always returns false.
 */
package miteren;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Runs class-wide: gives the field whose mapped name matches target the access changes in
 * modifiers.
 */
final class SetPatch implements PatchStep
{
    private String target;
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
        for(final FieldNode fn : cls.fields)
        {
            // Every match counts, so two matching fields leave applied at 2.
            if(target.equals(fn.name) || target.equals(InjectionPatch.lookupName(InjectionPatch.mapFieldName(cls.name, fn.name, fn.desc))))
            {
                fn.access = modify(fn.access, modifiers);
                applied++;
            }
        }
        return false;
    }
    
    /**
     * Public and Protected replace the visibility bits; UnFinal clears ACC_FINAL.
     */
    static int modify(final int accessArg, final Set modifiers)
    {
        int access = accessArg;
        if(modifiers.contains(AccessChange.Public))
        {
            access = (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
        }
        // Run after Public, so a set holding both leaves the field protected.
        if(modifiers.contains(AccessChange.Protected))
        {
            access = (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PUBLIC)) | Opcodes.ACC_PROTECTED;
        }
        if(modifiers.contains(AccessChange.UnFinal))
        {
            // Example: private final, 0x12, with Public and UnFinal becomes 0x11 above and then
            // 0x01 here.
            access &= ~Opcodes.ACC_FINAL;
        }
        return access;
    }
    
    @Override
    public final String toString()
    {
        return "s " + InjectionPatch.classHash(target) + " " + applied;
    }
    
    public SetPatch(final String targetArg, final Set modifiersArg)
    {
        target = targetArg;
        modifiers = modifiersArg;
    }
}

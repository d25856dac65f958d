/*
 * Adds one public field to the class being patched; apply works class-wide, ignores meth, and
 * matches an existing field by name alone, so a same-named field with another descriptor is left
 * as it is.
 */
package miteren;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Runs class-wide: adds a public field of that name and descriptor, unless the class declares it.
 */
final class FieldPatch implements PatchStep
{
    private String name;
    private String desc;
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
            if(fn.name.equals(name))
            {
                // An existing field counts as applied, just as an added one does.
                applied++;
                return false;
            }
        }
        cls.fields.add(new FieldNode(Opcodes.ACC_PUBLIC, name, desc, null, null));
        applied++;
        return false;
    }
    
    @Override
    public final String toString()
    {
        // Prints as w, then the field's name, its descriptor and the count.
        return "w " + name + " " + desc + " " + applied;
    }
    
    public FieldPatch(final String nameArg, final String descArg)
    {
        name = nameArg;
        desc = descArg;
    }
}

package miteren;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;

/**
 * One entry of a class's patch table. A step rewrites a method (or, with a null method, the class)
 * and counts what it did until reset; an argument source such as FieldLoader only supplies the
 * instructions and descriptor of one hook argument.
 */
interface PatchStep
{
    default void reset()
    {
    }
    
    default boolean isComplete()
    {
        // Steps that count nothing always pass the completeness check.
        return true;
    }
    
    /**
     * Returns true when the method's code changed, so that its stack map frames are dropped.
     */
    default boolean apply(final ClassNode cls, final MethodNode meth)
    {
        // Returning false here keeps the method's stack map frames.
        return false;
    }
    
    default InsnList findFieldLoad(final ClassNode cls)
    {
        // Only argument sources override these two; a rewriting step fails here and names itself.
        throw new UnsupportedOperationException(toString());
    }
    
    default String getFieldDesc(final ClassNode cls)
    {
        throw new UnsupportedOperationException(toString());
    }
}

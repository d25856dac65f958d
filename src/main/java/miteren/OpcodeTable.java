package miteren;

import org.objectweb.asm.Opcodes;

/**
 * Code that indexes TRACKED relies on this order: index 6 is ATHROW.
 */
final class OpcodeTable
{
    /**
     * The opcodes that end a method's straight run: the six returns first, then ATHROW.
     */
    public static final int[] TRACKED = {Opcodes.IRETURN, Opcodes.LRETURN, Opcodes.FRETURN, Opcodes.DRETURN, Opcodes.ARETURN, Opcodes.RETURN, Opcodes.ATHROW};
}

/*
 * Injects a call to a static wrapper method into a target method, passing this for instance
 * methods and then every argument. In HEAD mode one copy goes at the start, or right after a
 * constructor's own super or this call. In TAIL mode a copy goes before each tracked opcode. A
 * clipped wrapper returns boolean and, when it returns true, makes the method return at once. For
 * non-void methods it also gets a MutableObject held in a new local, and the value left in that
 * box becomes the return value.
 */
package miteren;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class MethodWrapper implements PatchStep
{
    /**
     * Compared with InsertMode.HEAD and InsertMode.TAIL; any other value takes the TAIL path in
     * apply.
     */
    private int mode;
    private String wrapperOwner;
    private String wrapperName;
    private boolean isClipped;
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
    public final String toString()
    {
        return "h " + (mode - 1) + " " + applied;
    }
    
    @Override
    public final boolean apply(final ClassNode cls, final MethodNode meth)
    {
        final boolean isStatic = (meth.access & Opcodes.ACC_STATIC) != 0;
        final boolean isInstance = !isStatic;
        final int baseIndex = isStatic ? 0 : 1;
        
        // The wrapper descriptor is the receiver type, then the text from getParamDesc, then a
        // MutableObject for a clipped non-void method; it returns Z when clipped and V otherwise.
        String desc = "(";
        if(isInstance)
        {
            desc += "L" + cls.name + ";";
        }
        desc += InjectionPatch.getParamDesc(meth.desc);
        
        final String retDesc = InjectionPatch.getReturnDesc(meth.desc);
        
        if(isClipped && !retDesc.equals("V"))
        {
            desc += "Lorg/apache/commons/lang3/mutable/MutableObject;";
        }
        
        if(isClipped)
        {
            desc += ")Z";
        }
        else
        {
            desc += ")V";
        }
        
        final List<String> argDescs = InjectionPatch.getArgTypes(meth.desc);
        // Local slots the arguments take; a long or double takes two.
        final int argSlots = (Type.getArgumentsAndReturnSizes(meth.desc) >> 2) - 1;
        final boolean isWide = retDesc.equals("J") || retDesc.equals("D");
        
        // At TAIL the method's return value is already on the stack beneath the injected code,
        // taking 2 slots for long or double and 1 otherwise.
        int expectStack = 0;
        if((mode == InsertMode.TAIL) && !retDesc.equals("V"))
        {
            expectStack += (isWide ? 2 : 1);
        }
        
        int maxStack = expectStack;
        int localBox = -1;
        final InsnList pre = new InsnList();
        if(isClipped && !retDesc.equals("V"))
        {
            // The box gets local argSlots + baseIndex. maxLocals grows by one below to cover it.
            InjectionPatch.shiftLocals(meth.instructions, argSlots + baseIndex);
            localBox = argSlots + baseIndex;
            
            final int initStack = expectStack;
            
            // At HEAD there is no result yet, so the box starts empty, and its NEW and DUP peak at
            // two slots.
            if(mode == InsertMode.HEAD)
            {
                pre.add(new TypeInsnNode(Opcodes.NEW, "org/apache/commons/lang3/mutable/MutableObject"));
                pre.add(new InsnNode(Opcodes.DUP));
                pre.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "org/apache/commons/lang3/mutable/MutableObject", "<init>", "()V"));
                pre.add(new VarInsnNode(Opcodes.ASTORE, localBox));
                
                expectStack += 2;
            }
            else
            {
                if(isWide)
                {
                    // Wide case, starting from [v]: DUP2 gives [v v]; NEW and DUP give [v v b b];
                    // DUP2_X2 gives [v b b v b b], 8 slots, which is the 2 for v plus the 6
                    // counted. POP2 leaves [v b b v], v is boxed, the constructor consumes b and
                    // the boxed value, and ASTORE leaves [v].
                    pre.add(new InsnNode(Opcodes.DUP2));
                    pre.add(new TypeInsnNode(Opcodes.NEW, "org/apache/commons/lang3/mutable/MutableObject"));
                    pre.add(new InsnNode(Opcodes.DUP));
                    pre.add(new InsnNode(Opcodes.DUP2_X2));
                    pre.add(new InsnNode(Opcodes.POP2));
                    pre.add(InjectionPatch.boxInsns(retDesc));
                    pre.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "org/apache/commons/lang3/mutable/MutableObject", "<init>", "(Ljava/lang/Object;)V"));
                    pre.add(new VarInsnNode(Opcodes.ASTORE, localBox));
                    
                    expectStack += 6;
                }
                else
                {
                    // One-slot case, starting from [v]: NEW gives [v b], DUP2 gives [v b v b],
                    // SWAP gives [v b b v], v is boxed, the constructor takes b and the boxed
                    // value, and ASTORE leaves [v], with a peak of 4 slots.
                    pre.add(new TypeInsnNode(Opcodes.NEW, "org/apache/commons/lang3/mutable/MutableObject"));
                    pre.add(new InsnNode(Opcodes.DUP2));
                    pre.add(new InsnNode(Opcodes.SWAP));
                    pre.add(InjectionPatch.boxInsns(retDesc));
                    pre.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "org/apache/commons/lang3/mutable/MutableObject", "<init>", "(Ljava/lang/Object;)V"));
                    pre.add(new VarInsnNode(Opcodes.ASTORE, localBox));
                    
                    expectStack += 3;
                }
            }
            
            // The box code leaves the stack as it found it, so only its peak is kept and
            // expectStack returns to its earlier value.
            maxStack = Math.max(maxStack, expectStack);
            expectStack = initStack;
            
            meth.maxLocals++;
        }
        
        final int preStack = expectStack;
        
        if(isInstance)
        {
            pre.add(new VarInsnNode(Opcodes.ALOAD, 0));
            expectStack++;
        }
        
        // Arguments load from slot 1 for instance methods and slot 0 for static ones, each with
        // its type's load opcode and advancing by its size: static (IJ) gives ILOAD 0 then LLOAD
        // 1.
        int slot = baseIndex;
        for(int i = 0; i < argDescs.size(); i++)
        {
            pre.add(new VarInsnNode(InjectionPatch.loadOpcode(argDescs.get(i)), slot));
            slot += Type.getType(argDescs.get(i)).getSize();
        }
        expectStack += argSlots;
        
        if(localBox != -1)
        {
            pre.add(new VarInsnNode(Opcodes.ALOAD, localBox));
            expectStack++;
        }
        
        maxStack = Math.max(maxStack, expectStack);
        // The INVOKESTATIC consumes every loaded value, so the count drops back; a clipped
        // wrapper's boolean is then consumed by the IFEQ below.
        expectStack = preStack;
        
        pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, wrapperOwner, wrapperName, desc));
        
        if(isClipped)
        {
            final LabelNode continueLabel = new LabelNode();
            
            // A false result (zero) jumps past the early return, and the method's own code runs
            // on.
            pre.add(new JumpInsnNode(Opcodes.IFEQ, continueLabel));
            
            if(localBox != -1)
            {
                pre.add(new VarInsnNode(Opcodes.ALOAD, localBox));
                pre.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "org/apache/commons/lang3/mutable/MutableObject", "getValue", "()Ljava/lang/Object;"));
                // The boxed value is read back, cast and unboxed to the return type, and then
                // returned.
                pre.add(InjectionPatch.castAndUnbox(retDesc));
                
                expectStack++;
            }
            
            pre.add(InjectionPatch.returnInsn(retDesc));
            pre.add(continueLabel);
        }
        
        maxStack = Math.max(maxStack, expectStack);
        meth.maxStack = Math.max(meth.maxStack, maxStack);
        
        if(mode == InsertMode.HEAD)
        {
            AbstractInsnNode target = null;
            
            // In a constructor, this stays uninitialized until its super or this constructor runs,
            // so the call has to follow that INVOKESPECIAL.
            if(meth.name.equals("<init>"))
            {
                // track which stack slots hold 'this' to find the super/this constructor call
                final Queue<Boolean> isSuperLoad = Collections.<Boolean>asLifoQueue(new ArrayDeque<Boolean>());
                final ListIterator<AbstractInsnNode> it = meth.instructions.iterator();
                while(it.hasNext())
                {
                    final AbstractInsnNode in = it.next();
                    // Each modelled stack entry is true only when it holds this, which is pushed
                    // by ALOAD 0 or by a DUP of such an entry.
                    if((in.getOpcode() == Opcodes.ALOAD) && (((VarInsnNode)in).var == 0))
                    {
                        isSuperLoad.add(Boolean.valueOf(true));
                    }
                    else if ((in.getOpcode() == Opcodes.DUP) && isSuperLoad.element())
                    {
                        isSuperLoad.add(Boolean.valueOf(true));
                    }
                    else if ((in.getOpcode() == Opcodes.INVOKESPECIAL) && ((MethodInsnNode)in).name.equals("<init>"))
                    {
                        final StackEffect eff = InjectionPatch.stackEffect(in);
                        for(int i = 1; i < eff.pops; i++)
                        {
                            isSuperLoad.remove();
                        }
                        if(isSuperLoad.remove().booleanValue())
                        {
                            target = in;
                        }
                        for(int i = 0; i < eff.pushes; i++)
                        {
                            isSuperLoad.add(Boolean.valueOf(false));
                        }
                    }
                    else if(InjectionPatch.isTrackedOpcode(in.getOpcode()) || (in.getType() == AbstractInsnNode.JUMP_INSN))
                    {
                        break;
                    }
                    else if(in.getOpcode() >= 0)
                    {
                        final StackEffect eff = InjectionPatch.stackEffect(in);
                        for(int i = 0; i < eff.pops; i++)
                        {
                            isSuperLoad.remove();
                        }
                        for(int i = 0; i < eff.pushes; i++)
                        {
                            isSuperLoad.add(Boolean.valueOf(false));
                        }
                    }
                }
            }
            
            if(target == null)
            {
                meth.instructions.insert(pre);
            }
            else
            {
                meth.instructions.insert(target, pre);
            }
        }
        else
        {
            final ListIterator<AbstractInsnNode> it = meth.instructions.iterator();
            while(it.hasNext())
            {
                final AbstractInsnNode in = it.next();
                if(InjectionPatch.isTrackedOpcode(in.getOpcode()))
                {
                    // Each site gets a fresh copy, since an ASM instruction node can belong to
                    // only one list at a time.
                    meth.instructions.insertBefore(in, InjectionPatch.cloneInsnList(pre));
                }
            }
        }
        
        applied++;
        return isClipped;
    }
    
    public MethodWrapper(final int modeArg, final String ownerArg, final String nameArg, final boolean clippedArg)
    {
        mode = modeArg;
        wrapperOwner = ownerArg;
        wrapperName = nameArg;
        isClipped = clippedArg;
    }
}

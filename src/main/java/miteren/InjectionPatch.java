package miteren;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.launchwrapper.Launch;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.util.CheckClassAdapter;

/**
 * As a PatchStep, each instance removes one start-to-end instruction range per apply call and
 * counts how often that happened; the static side owns the patch registry built once by
 * initialize.
 */
public final class InjectionPatch implements PatchStep {
    /**
     * Moves from IDLE to INITIALIZING to DONE inside initialize; a second initialize call after
     * DONE throws IllegalStateException, while a call made during INITIALIZING only logs a warning
     * and runs again.
     */
    public static int state = InitState.IDLE;
    /**
     * Incremented in apply each time at least one instruction is removed, cleared by reset, and
     * isComplete is true only when it is exactly 1.
     */
    private int appliedCount;
    /**
     * Size of patchedClasses when initialize finished; logStats prints it and its difference from
     * the set's current size.
     */
    private static int initialCount;
    /**
     * Counter name to AtomicLong, read and filled by getCounter; the map object comes from
     * Launch.blackboard in the static block.
     */
    private static Map counters;
    /**
     * Together with minecraftFound, caches the single resource lookup in hasMinecraftClass.
     */
    private static boolean minecraftChecked;
    private static boolean minecraftFound;
    /**
     * Every class key that addPatch has stored at least one step for; as a set it holds each key
     * once however many steps it has.
     */
    public static final Set patchedClasses;
    /**
     * Class key to the PatchSpec that holds that class's steps grouped by member key, read through
     * getPatches.
     */
    private static Map patchesByClass;
    /**
     * Owner and, in hookName, name of the static method that apply calls before the removed range;
     * a null hookName means the range is only removed.
     */
    private String hookOwner;
    /**
     * Each entry adds one argument to the hook call: apply pushes its findFieldLoad instructions
     * and appends its getFieldDesc to the hook descriptor, in array order.
     */
    private PatchStep[] argSources;
    private String hookName;
    /**
     * Pattern for the first instruction of the range; null parts of a method or field pattern act
     * as wildcards, and a null pattern matches the first instruction reached.
     */
    private AbstractInsnNode startInsn;
    /**
     * Instructions to step from the matched start instruction: negative values walk back, positive
     * walk forward, so -1 makes the start the instruction just before the match.
     */
    private int startOffset;
    /**
     * Pattern searched for only after the start has been fixed; the instruction it selects after
     * endOffset is the first one kept, so it ends the removed range exclusively.
     */
    private AbstractInsnNode endInsn;
    private int endOffset;
    
    /**
     * Copies an instruction list with fresh labels. Every LabelNode is mapped to a new one before
     * any clone call, because a jump or switch may target a label that appears later in the list;
     * clone(labels) then points each copied jump at the copy of its target label instead of a
     * label of the source list.
     */
    public static InsnList cloneInsnList(final InsnList insnList) {
        final Map labels = new HashMap<>();
        final ListIterator iterator = insnList.iterator();
        while (iterator.hasNext()) {
            final AbstractInsnNode node;
            if ((node = (AbstractInsnNode) iterator.next()) instanceof LabelNode) {
                labels.put(node, new LabelNode());
            }
        }
        final InsnList list = new InsnList();
        final ListIterator iterator2 = insnList.iterator();
        while (iterator2.hasNext()) {
            list.add(((AbstractInsnNode) iterator2.next()).clone(labels));
        }
        return list;
    }
    
    @Override
    public final String toString() {
        // Prints "irh " followed by appliedCount, for example "irh 1" after one successful
        // removal.
        return "irh " + appliedCount;
    }
    
    /**
     * Stores a MethodWrapper step for the member, passing the insert mode, hook owner and name,
     * and the clipped flag through unchanged.
     */
    private static void addDescPatch(final String classKey, final String memberKey, final int mode, final String owner, final String name, final boolean clipped) {
        addPatch(classKey, memberKey, new MethodWrapper(mode, owner, name, clipped));
    }
    
    /**
     * Stores a ConstructorRewriter step for the member with the target key, hook owner and name,
     * and the expected count.
     */
    private static void addInvokePatch(final String classKey, final String memberKey, final String target, final String owner, final String name, final int expected) {
        addPatch(classKey, memberKey, new ConstructorRewriter(target, owner, name, expected));
    }
    
    /**
     * Text between the leading character and the last ')', so "(IJLa;)V" gives "IJLa;"; the
     * descriptor must start with '(' and contain ')', or substring throws.
     */
    public static String getParamDesc(final String desc) {
        return desc.substring(1, desc.lastIndexOf(')'));
    }
    
    /**
     * Converts a mapped name to the key form used in every PatchSpec; transformClass and apply
     * pass names through it before any lookup or comparison, so the literal keys in initialize are
     * already in this form. The cipher key bytes are built on the first call and reused
     * afterwards.
     */
    public static String lookupName(final String string) {
        if (LookupKey.cipherKey == null) {
            LookupKey.cipherKey = Util.toBytes("ZU%w(7G`LiI`dk1j]h<:;qnlIWsnjQ#XojY_jS4n");
        }
        return Util.toText(Util.scramble(Util.mix(Util.toBytes(string), LookupKey.cipherKey)));
    }
    
    /**
     * Stores a FlagPatch carrying the given modifier set for one member of the class.
     */
    private static void addFlagPatch(final String classKey, final String memberKey, final Set modifiers) {
        addPatch(classKey, memberKey, new FlagPatch(modifiers));
    }
    
    /**
     * Picks the return opcode for a type descriptor: any descriptor longer than one character is
     * an object or array type and gets ARETURN; "Z", "B", "C" and "S" share IRETURN because those
     * values are ints on the operand stack, "V" gives a plain RETURN, and any other single
     * character throws IllegalArgumentException.
     */
    public static InsnNode returnInsn(final String desc) {
        InsnNode insnNode;
        if (desc.length() > 1) {
            insnNode = new InsnNode(Opcodes.ARETURN);
        }
        else {
            switch (desc.charAt(0)) {
                case 'V': {
                    insnNode = new InsnNode(Opcodes.RETURN);
                    break;
                }
                case 'I':
                case 'Z':
                case 'B':
                case 'C':
                case 'S': {
                    insnNode = new InsnNode(Opcodes.IRETURN);
                    break;
                }
                case 'J': {
                    insnNode = new InsnNode(Opcodes.LRETURN);
                    break;
                }
                case 'F': {
                    insnNode = new InsnNode(Opcodes.FRETURN);
                    break;
                }
                case 'D': {
                    insnNode = new InsnNode(Opcodes.DRETURN);
                    break;
                }
                default: {
                    throw new IllegalArgumentException(desc);
                }
            }
        }
        return insnNode;
    }
    
    /**
     * Splits a method descriptor into one string per parameter, reading from index 1 and stopping
     * at ')'. For "(I[[Ljava/lang/String;J)V" it yields "I", "[[Ljava/lang/String;" and "J": the
     * '[' branch skips every further '[' and, for an object element, jumps to its ';'. Longs and
     * doubles give one entry each, so the size counts values, not local slots.
     */
    public static List getArgTypes(final String s) {
        final ArrayList<String> list = new ArrayList<String>();
        int i = 1;
        while (i < s.length()) {
            final char char1;
            if ((char1 = s.charAt(i)) == 'L') {
                final int index;
                // i is set to the ';' and the shared ++i below steps past it.
                list.add(s.substring(i, (index = s.indexOf(';', i + 1)) + 1));
                i = index;
            }
            else {
                if (char1 == ')') {
                    break;
                }
                if (char1 == '[') {
                    int n2;
                    // Skips all array dimensions so "[[I" is kept as one entry.
                    for (n2 = i + 1; s.charAt(n2) == '['; ++n2) {}
                    if (s.charAt(n2) == 'L') {
                        n2 = s.indexOf(';', n2 + 1);
                    }
                    list.add(s.substring(i, n2 + 1));
                    i = n2;
                }
                else {
                    list.add(Character.toString(char1));
                }
            }
            ++i;
        }
        return list;
    }
    
    public static String mapClassName(final String name) {
        return FMLDeobfuscatingRemapper.INSTANCE.map(name);
    }
    
    public static void logError(final String message) {
        Logging.logger().error(message);
    }
    
    /**
     * Instructions that turn an Object on the stack into the given type. A reference descriptor
     * gets a CHECKCAST to its internal name, "Ljava/lang/String;" becoming "java/lang/String"
     * while an array descriptor is used as is. A primitive gets a cast to its wrapper plus the
     * unboxing call: "I" gives CHECKCAST java/lang/Integer then INVOKEVIRTUAL intValue ()I. "V" or
     * any unknown character throws RuntimeException.
     */
    public static InsnList castAndUnbox(final String desc) {
        final InsnList list = new InsnList();
        if (desc.length() > 1) {
            list.add(new TypeInsnNode(Opcodes.CHECKCAST, desc.startsWith("L") ? desc.substring(1, desc.length() - 1) : desc));
        }
        else {
            String primitive = null;
            String wrapper;
            switch (desc.charAt(0)) {
                case 'Z': {
                    wrapper = "Boolean";
                    break;
                }
                case 'C': {
                    wrapper = "Character";
                    primitive = "char";
                    break;
                }
                case 'B': {
                    wrapper = "Byte";
                    break;
                }
                case 'S': {
                    wrapper = "Short";
                    break;
                }
                case 'I': {
                    wrapper = "Integer";
                    primitive = "int";
                    break;
                }
                case 'F': {
                    wrapper = "Float";
                    break;
                }
                case 'J': {
                    wrapper = "Long";
                    break;
                }
                case 'D': {
                    wrapper = "Double";
                    break;
                }
                default: {
                    throw new RuntimeException();
                }
            }
            // Only Character and Integer differ from their lowercased wrapper name, so every other
            // case leaves primitive null here and derives it, for example "Double" becoming
            // "double" for doubleValue.
            if (primitive == null) {
                primitive = wrapper.toLowerCase(Locale.ENGLISH);
            }
            final String wrapperClass = "java/lang/" + wrapper;
            list.add(new TypeInsnNode(Opcodes.CHECKCAST, wrapperClass));
            list.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, wrapperClass, primitive + "Value", "()" + desc));
        }
        return list;
    }
    
    /**
     * Private, so the instances are only the ones initialize registers itself; argSources may be
     * empty, giving a hook whose only possible argument is the receiver.
     */
    private InjectionPatch(final String hookOwner, final String hookName, final AbstractInsnNode startInsn, final int startOffset, final AbstractInsnNode endInsn, final int endOffset, final PatchStep... argSources) {
        this.hookOwner = hookOwner;
        this.hookName = hookName;
        this.startInsn = startInsn;
        this.startOffset = startOffset;
        this.endInsn = endInsn;
        this.endOffset = endOffset;
        this.argSources = argSources;
    }
    
    /**
     * Parses b with no reader flags, so existing frames and debug information reach the ClassNode,
     * then runs the steps from map in a fixed order. Class-wide steps run first, so the per-method
     * steps after them see any class changes they made. Each method then gets three groups of
     * steps in turn, and every apply call runs because |= does not short-circuit.
     */
    public static byte[] transformClass(final byte[] b, final PatchSpec map) {
        final ClassReader classReader = new ClassReader(b);
        final ClassNode classNode = new ClassNode();
        classReader.accept(classNode, 0);
        final List entriesFor;
        // Steps under this fixed key are the ones added by addSetPatch and addFieldPatch. They act
        // on the class as a whole and get null instead of a method.
        if ((entriesFor = Util.entriesFor(map, "P%K,Bi<@Ugk[G<Y%VVJ!>(^Ft<j^Mp'LPo8eP/LF")) != null) {
            final Iterator iterator = entriesFor.iterator();
            while (iterator.hasNext()) {
                ((PatchStep) iterator.next()).apply(classNode, null);
            }
        }
        // Steps under this key are not tied to a method name: they run on every method of the
        // class.
        final List entriesFor2 = Util.entriesFor(map, "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX");
        final Iterator iterator2 = classNode.methods.iterator();
        while (iterator2.hasNext()) {
            final MethodNode methodNode = (MethodNode) iterator2.next();
            boolean b2 = false;
            if (entriesFor2 != null) {
                final Iterator iterator3 = entriesFor2.iterator();
                while (iterator3.hasNext()) {
                    b2 |= ((PatchStep) iterator3.next()).apply(classNode, methodNode);
                }
            }
            final List entriesFor3;
            // Looks up steps stored under the method's FML-mapped name alone, so they match every
            // overload of that name.
            if ((entriesFor3 = Util.entriesFor(map, lookupName(mapMethodName(classNode.name, methodNode.name, methodNode.desc)))) != null) {
                final Iterator iterator4 = entriesFor3.iterator();
                while (iterator4.hasNext()) {
                    b2 |= ((PatchStep) iterator4.next()).apply(classNode, methodNode);
                }
            }
            final List entriesFor4;
            // Looks up steps stored under the mapped name followed by the descriptor with its
            // class names mapped, which selects one overload, for example a name plus "(I)V".
            if ((entriesFor4 = Util.entriesFor(map, lookupName(mapMethodName(classNode.name, methodNode.name, methodNode.desc) + remapDesc(methodNode.desc)))) != null) {
                final Iterator iterator5 = entriesFor4.iterator();
                while (iterator5.hasNext()) {
                    b2 |= ((PatchStep) iterator5.next()).apply(classNode, methodNode);
                }
            }
            // modified methods get their stack map frames dropped
            if (b2) {
                final Iterator iterator6 = methodNode.instructions.iterator();
                while (iterator6.hasNext()) {
                    if (iterator6.next() instanceof FrameNode) {
                        iterator6.remove();
                    }
                }
            }
        }
        // ClassWriter(0) neither computes frames nor recomputes maxStack or maxLocals, so each
        // step must keep those values right itself, as apply does for maxStack.
        final ClassWriter classWriter = new ClassWriter(0);
        // With verifyEnabled set, the class passes through CheckClassAdapter on its way to the
        // writer.
        if (MiteRenTransformer.verifyEnabled) {
            classNode.accept(new CheckClassAdapter(classWriter));
        }
        else {
            classNode.accept(classWriter);
        }
        return classWriter.toByteArray();
    }
    
    /**
     * Registers every patch step once. The state check at its start rejects a call after a
     * completed run, and Flags, Environment.isPlatform results, config entries and
     * hasMinecraftClass decide which steps are added. The order of calls for the same member is
     * the order in which transformClass later applies them.
     */
    public static synchronized void initialize() {
        if (state != InitState.IDLE) {
            if (state != InitState.INITIALIZING) {
                throw new IllegalStateException();
            }
            Logging.logger().warn("Transformer init reentered.");
        }
        state = InitState.INITIALIZING;
        // These steps are registered only when Flags.BASE is set; each redirects one target inside
        // a class to a CoreHooks method.
        if (Flags.BASE) {
            addPlainPatch(":&rdM35.Bl%<?mn&Y!vH1NuacP=BubgXU_9Fe2u%", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "_N,$l^@*Fjjgv81GVNUfWH:flO'prk.)UnVXecl,", "miteren/CoreHooks", "initLightingChunk", 1);
            addPlainPatch("X`ePCffM+@(;Xha@?u!AY[OI!IWa?S?22)Ig;a[`", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "_N,$l^@*Fjjgv81GVNUfWH:flO'prk.)UnVXecl,", "miteren/CoreHooks", "initLightingChunk", 1);
            addPlainPatch(":&rdM35.Bl%<?mn&Y!vH1NuacP=BubgXU_9Fe2u%", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "kK9OMP!qb]fa+NY97^r_LMSi93#-w7Df]JqoTu@k", "miteren/CoreHooks", "relightAt", 9);
            addPlainPatch("j@'^sqv7(&N10&`Q)k3R8Ua/wLaL4mf,UEHZ[!3i", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "kK9OMP!qb]fa+NY97^r_LMSi93#-w7Df]JqoTu@k", "miteren/CoreHooks", "relightAt", 2);
            // The expected count passed for this target is 0 when
            // Environment.isPlatform(Platform.Bukkit) is true and 1 otherwise.
            addPlainPatch(":&rdM35.Bl%<?mn&Y!vH1NuacP=BubgXU_9Fe2u%", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "E$B_43@4U[A?7TLla<'it>4Us-80i?0n=[pa0IZg", "miteren/CoreHooks", "relightChunk", Environment.isPlatform(Platform.Bukkit) ? 0 : 1);
            addPlainPatch(":&rdM35.Bl%<?mn&Y!vH1NuacP=BubgXU_9Fe2u%", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "X!7%qiQ>QB<#b%Yl)V!V%d&A>=f^E:rdnAb:qhwL", "miteren/CoreHooks", "updateHeight", 2);
        }
        if (!Environment.isPlatform(Platform.Bukkit)) {
            addInvokePatch("X`ePCffM+@(;Xha@?u!AY[OI!IWa?S?22)Ig;a[`", "a-dP7B,BtE_/'_M0/HU79aEK4M`Vo#n'*v.#`C4X", "_:!=P_d*kY[(eA3VM);mHVMi]#JV&%WVuUHqpmD%", "miteren/CoreHooks", "createLongMap", 1);
        }
        addInvokePatch("quHuqhL;)8nX%AO2I0iPr)/Zo%'^`G14B;hfYD6)", "a-dP7B,BtE_/'_M0/HU79aEK4M`Vo#n'*v.#`C4X", "8rT#sMUkE?9=eS&UJC+2e<ooqFH!`1-D>`fpY#ig", "miteren/CoreHooks", "createIntMap", 1);
        if (!Environment.isPlatform(Platform.Bukkit)) {
            addPlainPatch("^f?^PCXo/*s2w0kTC]INFLgbfOhA,PdvdbRN^M;b", "a-dP7B,BtE_/'_M0/HU79aEK4M`Vo#n'*v.#`C4X", "-U_r-T,ui&#[:oF[I3pg`(P7p&MDQ':E_<bpM,T>", "miteren/CoreHooks", "newRandomUuid", 1);
        }
        addPlainPatch("^(BHodU+Nc^tG?KH?`QKbo<8(#UW_sa[*V%(q[Fn", "a-dP7B,BtE_/'_M0/HU79aEK4M`Vo#n'*v.#`C4X", "-U_r-T,ui&#[:oF[I3pg`(P7p&MDQ':E_<bpM,T>", "miteren/CoreHooks", "newRandomUuid", 1);
        if (!Environment.isPlatform(Platform.Bukkit)) {
            addPlainPatch("j@'^sqv7(&N10&`Q)k3R8Ua/wLaL4mf,UEHZ[!3i", "Ek(9eT)oc,%S5g=S:%(qGVOfIrV!)nFg6SK#u2em", "Iw%'I!n-N&h2##X!wh<>Qv>PuYJNf5-;S'wir1QJ", "miteren/CoreHooks", "checkTileEntity", 2);
            // Start pattern is a GETFIELD with both keys set and offset -1, so the range begins
            // one instruction before the field read. End pattern is an INVOKEINTERFACE with a null
            // descriptor, so any descriptor matches, and offset 1, so the interface call itself is
            // the last instruction removed. The hook receives this field through a FieldLoader.
            addPatch("j@'^sqv7(&N10&`Q)k3R8Ua/wLaL4mf,UEHZ[!3i", "Ek(9eT)oc,%S5g=S:%(qGVOfIrV!)nFg6SK#u2em", new InjectionPatch("miteren/CoreHooks", "refreshTileEntities", new FieldInsnNode(Opcodes.GETFIELD, "j@'^sqv7(&N10&`Q)k3R8Ua/wLaL4mf,UEHZ[!3i", "IJ]rMLM9(2l!m9Ngi2f7p96D>>qGE!_N%TZI$SP]", null), -1, new MethodInsnNode(Opcodes.INVOKEINTERFACE, "P@iuEC)]&)-J[gib3)Ob*0D6r,%ahjI4$vpdE=kL", ";@1Pdiu1EFew!G5RYa#S@CjN+<lv_$o=pP:9:9^G", null), 1, new FieldLoader("IJ]rMLM9(2l!m9Ngi2f7p96D>>qGE!_N%TZI$SP]")));
        }
        if (!Environment.isPlatform(Platform.Bukkit)) {
            addPlainPatch(":&rdM35.Bl%<?mn&Y!vH1NuacP=BubgXU_9Fe2u%", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "(wucVjitG7c'W(QM<IgrNmvj(oo@:Q4DnXm>PBKl", "miteren/CoreHooks", "recomputeLightCounts", -1);
            addPlainPatch("e&9CJl@G;Q;gWRwlhTd5pN)Qq*&VN[s/0^L-o6NA", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "(wucVjitG7c'W(QM<IgrNmvj(oo@:Q4DnXm>PBKl", "miteren/CoreHooks", "recomputeLightCounts", 1);
        }
        addDescPatch(":&rdM35.Bl%<?mn&Y!vH1NuacP=BubgXU_9Fe2u%", ";jH`]ZZ$^jJ!-UcE$eRdJt/r6q0p,YSt+hc(7Sv8", InsertMode.AFTER, "miteren/CoreHooks", "pushChunkMark", false);
        addDescPatch(":&rdM35.Bl%<?mn&Y!vH1NuacP=BubgXU_9Fe2u%", ";jH`]ZZ$^jJ!-UcE$eRdJt/r6q0p,YSt+hc(7Sv8", InsertMode.BEFORE, "miteren/CoreHooks", "popChunkMark", false);
        addPlainPatch("t+F&tm8[kZCXluQ]2oSmV'hMQ'[0gO+-BZRV8Mn4", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "&PG9!WBEW#%EB-+V?=3$dCfaucip?fXf,w@G;PMZ", "miteren/CoreHooks", "sendBlockUpdate", 1);
        addFieldPatch(":&rdM35.Bl%<?mn&Y!vH1NuacP=BubgXU_9Fe2u%", "FCtt", "I");
        addDescPatch(":&rdM35.Bl%<?mn&Y!vH1NuacP=BubgXU_9Fe2u%", "VMj:pP?&YH>ZKDdXULqMg've,^ERq4?Z#/fK#D6'", InsertMode.AFTER, "miteren/CoreHooks", "incrementSettle", false);
        addPlainPatch("[Ew'ro#W,t_ds8&@,pD_NNH%P7Lh,('!w6nI70q>", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "o+m)g9hN$i*k=is7#8MI/8ACXG9[KbO5PAp]KUkj", "miteren/CoreHooks", "removeAllSafe", 1);
        addPlainPatch("@*j2U36+R>AXB(-k07C%5kXZR)IFCj$L8Nw?F>4,", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "o+m)g9hN$i*k=is7#8MI/8ACXG9[KbO5PAp]KUkj", "miteren/CoreHooks", "removeAllSafe", 1);
        addPlainPatch("j@'^sqv7(&N10&`Q)k3R8Ua/wLaL4mf,UEHZ[!3i", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "o+m)g9hN$i*k=is7#8MI/8ACXG9[KbO5PAp]KUkj", "miteren/CoreHooks", "removeAllSafe", 2);
        // These two wrapping steps are added only when the config's debug section enables
        // monitorBiomeDecorators.
        if (Util.asBoolean(Util.entry(Logging.config(), "debug", "monitorBiomeDecorators"))) {
            addDescPatch("iYskMtL_ectUnZq#v60oU9tmO/lj'ZtM[r#[LA2A", ",9mU;bK;5p$[<d]5+>&hFhrL([f?0cYrL[^`2SoO", InsertMode.AFTER, "miteren/CoreHooks", "enterDecorator", false);
            addDescPatch("iYskMtL_ectUnZq#v60oU9tmO/lj'ZtM[r#[LA2A", ",9mU;bK;5p$[<d]5+>&hFhrL([f?0cYrL[^`2SoO", InsertMode.BEFORE, "miteren/CoreHooks", "exitDecorator", false);
        }
        addFieldPatch("j@'^sqv7(&N10&`Q)k3R8Ua/wLaL4mf,UEHZ[!3i", "FCpc", "Lcom/google/common/collect/ImmutableSetMultimap;");
        addPlainPatch("j@'^sqv7(&N10&`Q)k3R8Ua/wLaL4mf,UEHZ[!3i", "m6#(#k93/vF;MAEMqvH(=MF(DJ13+,4q*(O!=in9", "$p1+$$LtHTh^62/5)Ti^It[qjPCP6BOUJ4U:K]bZ", "miteren/CoreHooks", "getPersistentChunks", 1);
        // Which two target keys are used for the following atan and atan2 redirects depends on
        // Environment.isPlatform(Platform.Bukkit).
        String atanCall;
        String atan2Call;
        if (Environment.isPlatform(Platform.Bukkit)) {
            atanCall = "E0gg-b@Cw1,#]QjMI3`cqe*AmnYb4>3J)h0I.`k2";
            atan2Call = "Q:/;n..O7[6HXL[foA%]eU!K9g.SZ=4tJXBA.n[q";
        }
        else {
            atanCall = ";L[@bOPr;(7^ca+pV*7sa^1!*_2tP19V10]_kSm'";
            atan2Call = "Fv;+;;?o-Ed_:]`5C_=H!7aVjkS.i[@9U[$3gB<'";
        }
        addPlainPatch("Bk+R5n&Ej-(hDf2X0m)Zg(l@#nJrGv=`#((k+5CO", "J)Rv7=6X_9V-/o0>?@m1MKea4AaPJof)SN1Zn(B$", atanCall, "miteren/CoreHooks", "fastAtan", 1);
        addPlainPatch("cgSF+_w.4gMccXh9i$<Q=)O1A[%vkDd.@A%/pKcY", ";bes50nUjKWUJ(PIToO9tH;3)7WGja>2Xuj_t>tO", atan2Call, "miteren/CoreHooks", "fastAtan2", 1);
        addPlainPatch("qO=5M?%+K^Ck(Wa'Ppm.h;YL8.d36kE<SXL_0IdQ", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", atan2Call, "miteren/CoreHooks", "fastAtan2", 2);
        addPlainPatch(")]t/ZjGCr`[fKKbC.Jr+/?GnYKFk8?n+2tA![jnn", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", atan2Call, "miteren/CoreHooks", "fastAtan2", 1);
        addPlainPatch(";1?P3^EGW=kY1)DdN$>/qJZ]+38Xfo;jZ0@OjI4C", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", atan2Call, "miteren/CoreHooks", "fastAtan2", 2);
        addPlainPatch("_,Q2IU'#7H&[Q'KsU^>%8X9Q!nC[]2pHStk^QU-m", ";bes50nUjKWUJ(PIToO9tH;3)7WGja>2Xuj_t>tO", "Fv;+;;?o-Ed_:]`5C_=H!7aVjkS.i[@9U[$3gB<'", "miteren/CoreHooks", "fastAtan2", 1);
        // Each entry of the config section names a method as "package.Class.method" or with a
        // descriptor after it. Dots become slashes, then the split is made at the last '/' before
        // any '(', so a descriptor's own slashes stay in the method part: "a.b.C.m(I)V" gives
        // class "a/b/C" and method "m(I)V". Both parts go through lookupName, so a key with a
        // descriptor matches the name-plus-descriptor lookup in transformClass.
        final Iterator iterate = Util.iterate(Util.section(Logging.config(), "worldrenderer updates"));
        while (iterate.hasNext()) {
            final ConfigEntry entry = (ConfigEntry) iterate.next();
            final String replace = entry.key.replace('.', '/');
            final String actionOf = Util.actionOf(entry);
            int index;
            if ((index = replace.indexOf('(')) == -1) {
                index = replace.length();
            }
            int n;
            // A key with no '/' before the name or '(' has no class part and stops initialization
            // with an exception.
            if ((n = replace.lastIndexOf('/', index - 1)) == -1) {
                throw new RuntimeException("The class.method specified in the config is invalid (section worldrenderer updates, key " + replace + ").");
            }
            final String classKey = lookupName(replace.substring(0, n));
            final String methodKey = lookupName(replace.substring(n + 1));
            // "ignore" adds a CallStripper for the fixed target key and "syncte" a redirect to
            // sendTileEntityUpdate; any other action throws.
            if (actionOf.equals("ignore")) {
                addPatch(classKey, methodKey, new CallStripper("GsS<8:wfid03gl4timmp0DTe&)>vk2OAUZvZ>uM("));
            }
            else {
                if (!actionOf.equals("syncte")) {
                    throw new RuntimeException("The action specified in the config is invalid (section worldrenderer updates, key " + replace + ").");
                }
                addPlainPatch(classKey, methodKey, "GsS<8:wfid03gl4timmp0DTe&)>vk2OAUZvZ>uM(", "miteren/CoreHooks", "sendTileEntityUpdate", -1);
            }
        }
        // Registered only with Flags.WORLD. The start is two instructions before a GETFIELD match
        // and the end pattern is any INVOKESTATIC on the owner key, with name and descriptor left
        // null. Offset -1 makes the instruction before that call the end, so the range stops
        // before it and both it and the call stay. No argSources are given, so the hook takes only
        // the receiver when the method is an instance method.
        if (Flags.WORLD) {
            addPatch("D@;vhI#9jwOh%@&`4&Lo`H?koZbh,KMkfr)S/G9J", "VqPa]SE?>']n&@gAvTp!ap_7>9ob<3=Km@r+6)0=", new InjectionPatch("miteren/CoreHooks", "runTickLoop", new FieldInsnNode(Opcodes.GETFIELD, "D@;vhI#9jwOh%@&`4&Lo`H?koZbh,KMkfr)S/G9J", "7o'wONu6Hp6RhQoeOpE`c'o/%*?cwEHeC/V-1V,2", null), -2, new MethodInsnNode(Opcodes.INVOKESTATIC, "[(^01h99!M#_AK.KShR$TaY,o[p^a9;%>i.qQKn#", null, null), -1));
        }
        addDescPatch("=BDO(fuc<NF]d-(3LaXDnPlAFWL2OE@KSk7*DvO)", "a-dP7B,BtE_/'_M0/HU79aEK4M`Vo#n'*v.#`C4X", InsertMode.BEFORE, "miteren/CoreHooks", "trimTrace", false);
        addPlainPatch("<SJtL?Zmh,gvlU.Bbl4!<g!Vj'P6@r*ut5K!QOO0", "8VT&JPvB3o(-E&P@OrgM_Rd+>6,5`:<3+s+._.nQ", "nTnR62,S^.fHuj]i0.+>?dMFO,o,)X-4/[=Kp^H>", "miteren/CoreHooks", "threadStack", 1);
        addPlainPatch("D@;vhI#9jwOh%@&`4&Lo`H?koZbh,KMkfr)S/G9J", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "@O[3;0W1O+&9*-dd6Z9!Ynd)N&bcMJK;=.KM6hiO", "miteren/CoreHooks", "logError", 0);
        addInvokePatch("om[ZD6L4%'BA!1o,[NntUf!MWXnQCTr8=a>/VMM+", "o1%U0<dZqvTX<*C>,Oc>8$2RUm^iEk2*&'r(afB/", "BQ`&0%?kEI>Pdr6p[Cw/hq?7JR]h7ot02mu2Z2.F", "miteren/CoreHooks", "bufferedData", 1);
        addPlainPatch("D@;vhI#9jwOh%@&`4&Lo`H?koZbh,KMkfr)S/G9J", "%8a9k7d/6HrsM70<9&Q9`iBs>r-QRokwN#h5>lAH", "AF&EmT>$tS:098j98.VWGw'S;3P<7A.@;wXN[6,#", "miteren/CoreHooks", "getDimensionIds", 1);
        addDescPatch("oJZ)&7XLM,!!)?T=,37J8!,XO/<tlZq9KJC&?ejL", "Vk_Qc_k)tw)c=6QsYke,XC:!DM?&uTCwgp*'[-p4", InsertMode.BEFORE, "miteren/CoreHooks", "removeWorldMap", false);
        if (!Environment.isPlatform(Platform.Bukkit)) {
            addPlainPatch("j@'^sqv7(&N10&`Q)k3R8Ua/wLaL4mf,UEHZ[!3i", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "n#Dj06!.OfQP+<o;)+Lvl?1uLgDTX_&e6B.$NjO7", "miteren/CoreHooks", "isChunkSettled", 3);
        }
        // Steps in this block are added only when hasMinecraftClass finds the class resource, and
        // several of them are further gated by Flags and platform checks.
        if (hasMinecraftClass()) {
            final EnumSet<AccessChange> publicAccess = EnumSet.of(AccessChange.Public);
            final EnumSet<AccessChange> protectedAccess = EnumSet.of(AccessChange.Protected);
            addInvokePatch("55eA<<ggSvXh:wailC!ok=&FhGB/mZUIY=9stawY", "a-dP7B,BtE_/'_M0/HU79aEK4M`Vo#n'*v.#`C4X", "_:!=P_d*kY[(eA3VM);mHVMi]#JV&%WVuUHqpmD%", "miteren/CoreHooks", "createLongMap", 1);
            if (Flags.CLIENT) {
                addModifyPatch("$Y29$[Jl)dLm(Vol$m&b=pQebr(,jBRAtMX`E8*N", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "tZ6%1-.Bu+O/l_ttjY.U.HKLjmD_2udp)%^0.a2b", "miteren/ClientHooks", "onStitch", 1, true);
                addPlainPatch("$Y29$[Jl)dLm(Vol$m&b=pQebr(,jBRAtMX`E8*N", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "Ef)bXE&H7MW$d?P/dZ=!IET1k%=URV<G/j/H!p5=", "miteren/ClientHooks", "onTextureMap", 1);
                addPlainPatch("$Y29$[Jl)dLm(Vol$m&b=pQebr(,jBRAtMX`E8*N", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "6jN4v,((Bb.u.=]WXlbkgA_P(c_sM:<fbKCIc_R$", "miteren/ClientHooks", "onSpriteUpload", 3);
                addDescPatch("o2N$S?;?t=#YbL.OKL/IpnY#T55<QC*X]tOaRAOd", "I1^ad;%iQ[jD7,odDL*SY0vtGZMoZ'HESn+cI==c", InsertMode.AFTER, "miteren/ClientHooks", "onLightGrid", true);
                addDescPatch("s#neuP%9oND)k@]^mUUv/N[R+=Im`BZfJiBW#q&Q", "dLG2<?HH-Lu21Ra4s!Vj?cjAGL[1Go]+;dU84sip", InsertMode.AFTER, "miteren/ClientHooks", "onAbstractTexture", false);
                addDescPatch("NFBi']On+1KRd4Y`[-24])vg:8v`eL$4ops=[Ls[", "buFM7^8.L],9G8&B!YCt>dep:,[u12;sL0'i]Y*k", InsertMode.AFTER, "miteren/ClientHooks", "onDynamicTexture", false);
                addDescPatch("$Y29$[Jl)dLm(Vol$m&b=pQebr(,jBRAtMX`E8*N", "3io30.C%c^Bl(*MSTTS!WTHG)qG('@%9>J88=Gt#", InsertMode.AFTER, "miteren/ClientHooks", "onSpriteRegister", false);
                // Class-wide step that removes the final modifier from one member, as the UnFinal
                // entry asks.
                addSetPatch("qUV#>nFIjqV*G`ZaZ-dgKbguZW;(/_N%cP.8`?Uw", "HELLNWr(.(DR]ls0k*Q6p3.R<5clJ-3E:#OX7(s9", EnumSet.of(AccessChange.UnFinal));
            }
            if (!Environment.isPlatform(Platform.OptiFine)) {
                addPlainPatch("o2N$S?;?t=#YbL.OKL/IpnY#T55<QC*X]tOaRAOd", "T`MTjr!hfnEPi!iWV5Tg)&*@>.ARA'oa:;_iU]OE", "eiL!['FtU$#<WTVAO6*h.d=ODm]KW:^S9w(6T>$I", "miteren/ClientHooks", "onPackedColor", 1);
            }
            if (Flags.RENDER) {
                addPlainPatch("5vrC5^,bfkH^.8!m1emc#>(UH-?5A-/!voN%8%,I", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "XRF@cs8JPoBO;,:HQZ:%/b[iXt3[hc%&,+pk'B'k", "miteren/ClientHooks", "cullEntities", 1);
                addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "+#Ijc.Ou.Oj&U-E76eN4WuG;Nu(3&!-J+giS;$*?", publicAccess);
                // Without Flags.LEGACY only the one wrapping step is added; with it, a longer list
                // of redirects, added fields and access changes on the same classes is registered.
                if (!Flags.LEGACY) {
                    addDescPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", ",TSG7G0AQh#;VCk^^RB;8Wv9lJZOKwW9Ve9]bFPu", InsertMode.AFTER, "miteren/ClientHooks", "onRenderersDirty", true);
                }
                else {
                    addSetPatch("FV^WtCP$NI@)Q?2smAGngUOH9+mIs(^e*9ge0e1H", ",Dj<oT)7pPA$@>ab4qkAKiYZa3YLT*Zb7nW>fkoE", publicAccess);
                    // Which of two culling redirects is added depends on
                    // Environment.isPlatform(Platform.ShadersMod).
                    if (!Environment.isPlatform(Platform.ShadersMod)) {
                        addPlainPatch("5vrC5^,bfkH^.8!m1emc#>(UH-?5A-/!voN%8%,I", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "9!roY6UiSHDPX4R:Y&[Zt!dHSZi8,@6CC$8Q[DTA", "miteren/ClientHooks", "updateCullingFlags", 1);
                    }
                    else {
                        addPlainPatch("5vrC5^,bfkH^.8!m1emc#>(UH-?5A-/!voN%8%,I", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "NcN<Kk<KdSaPm)lg0/BG/M?9G'rvj/<5k&F=q!S@", "miteren/ClientHooks", "updateFrustrumFlags", 1);
                    }
                    addPlainPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "S@61kQYnRV8@)I8q<n)->3q&HCU6lisB#9isST6B", "miteren/ClientHooks", "shiftRenderers", 2);
                    addDescPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", ",TSG7G0AQh#;VCk^^RB;8Wv9lJZOKwW9Ve9]bFPu", InsertMode.AFTER, "miteren/ClientHooks", "markRenderersDirty", true);
                    addDescPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "$+b%Xh.WmmnOOc8b.;_`:O!X8X0eia7nC#BU09p7", InsertMode.AFTER, "miteren/ClientHooks", "rebuildRenderers", true);
                    if (!Environment.isPlatform(Platform.ShadersMod)) {
                        addDescPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "e/$7i.[=Z1LS;_iC3_hh[M%!p2MHC>i(&u+io%HY", InsertMode.AFTER, "miteren/ClientHooks", "renderWorld", true);
                        addDescPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "-YCQL^:E#ctspEjU&?/81s%3i/(57dL55e>ho$Ii", InsertMode.AFTER, "miteren/ClientHooks", "captureClientFlag", true);
                    }
                    addDescPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", ">Qv]]W8#]X8FF0Tp_!i+<0EmHHTew'2eNTON'KB[", InsertMode.AFTER, "miteren/ClientHooks", "captureDebugString", true);
                    // Class-wide steps that add fields with the given names and descriptors; for
                    // FieldPatch the descriptor is passed as is, here J, B and a Chunk reference.
                    addFieldPatch("FV^WtCP$NI@)Q?2smAGngUOH9+mIs(^e*9ge0e1H", "FCe", "J");
                    addFieldPatch("FV^WtCP$NI@)Q?2smAGngUOH9+mIs(^e*9ge0e1H", "FCv", "B");
                    addFieldPatch("FV^WtCP$NI@)Q?2smAGngUOH9+mIs(^e*9ge0e1H", "FCc", "Lnet/minecraft/world/chunk/Chunk;");
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "i5N0FZ`q>.RmgoQG4(6<KX?8F)DXPk:/QqCXd)kB", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "WAa_`D[;X^[<_OBQ385-/,^26t=!2Rl1w957G'=(", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "cFwF!>.c7-m&u2l%UNEoq1g3b#cwhZH.fnWS7V+.", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "N*`'w4S(Rcree@XaW.bB%O)!!jWJ(RN%XY0[DV+E", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "T3D9N`BEq_-+2dpbUwJaj`<DRWFPcdl+fG)h;ANS", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "sJg9A,V='dsW*Na3m'YZ259w<_WaZr^6cc:Ow%Wg", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "+)%]Xe13sWoMB*fL49Afn[$ps_gtC+jqGfl8VeXZ", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "sXo_liAYJ5S$>E)@lERbnB^tR2#EK(qK,?7;u6vZ", publicAccess);
                    // The only access change here that both makes the member public and removes
                    // its final modifier.
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "c?A6l)Y1r#t^H&@6HD7dt^#)p_QHIdh.AMXr4]7e", EnumSet.of(AccessChange.Public, AccessChange.UnFinal));
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "4[Q]v03J;3$$$`.eTt.oYQdXsc0eAj_,I)ckXRT;", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", ")pf5D??L`fX+;qWhke$u,b/>8@#Kb=,4>+52,5sK", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "NvGJY@fg7nBAsXjT[R/rrMcN+QV27IN9)Q#j<_>h", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "LWtH@T3D=PjV9S!5b!KBt/Q,4>;cb3npu8(D`1a]", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "A[sC1PQsoJT=97OdLN.->>Rw*e%ln]ee%:2@Ge#!", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "KlRrT<.LJ7,lUdN]#=eIF_f2dZNn<05*QI?A29l.", publicAccess);
                    addSetPatch("VfYa%mHlS9f?_+Med@pC1!Atnq%[2f3<:'uRU>dP", "dV69QcKK1P7+'kmT?U'12M_=%PPC1ddQWF.5CQuq", publicAccess);
                    // Stores a DefaultPatch under its own class and member keys, with no
                    // constructor arguments.
                    addPatch("Dg!=Y5Orwb`$]vFC:V0VSI@GRX.A!h3bF10CtOjZ", "]GPP<[ERO?qMu2)+Aq6.L=fMjRv5J9fnnZbHg'tY", new DefaultPatch());
                }
            }
            addPlainPatch("FV^WtCP$NI@)Q?2smAGngUOH9+mIs(^e*9ge0e1H", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "cRmhPk+#]wVKH6S%G)B^5e7f](pe4^o!gpE5Dw!q", "miteren/ClientHooks", "onTessellatorState", 1);
            addPlainPatch(">I=bnUN?S?Dk;9vU`5`Mr;1PGb`jBiMNs1s?P^;j", "Q.WqU@isPr4vfB>%6/*MT:>6*sO&dVh#sq/'V'TX", "WDa?@;o>C(m!B]Sb*k*%O9D>=j#8@9m+;(I$r*2b", "miteren/ClientHooks", "onBoxTest", 1);
            addDescPatch("Ecdu=:EO1cZ^b3+9-+>B[1r-&epI7Eo&>GmD<NA]", "V%P`oQ?:Y+Ea8(.Gp-T_`o%b/QE<kou7GIj?ItK:", InsertMode.BEFORE, "miteren/ClientHooks", "onClippingHelper", false);
            // Six class-wide field additions of type double on the same class, named FCa0 to FCa5.
            addFieldPatch("G@T^:fiC&nrwn-f;6pg4RCATYo3Q(Ta:^(M[a[^t", "FCa0", "D");
            addFieldPatch("G@T^:fiC&nrwn-f;6pg4RCATYo3Q(Ta:^(M[a[^t", "FCa1", "D");
            addFieldPatch("G@T^:fiC&nrwn-f;6pg4RCATYo3Q(Ta:^(M[a[^t", "FCa2", "D");
            addFieldPatch("G@T^:fiC&nrwn-f;6pg4RCATYo3Q(Ta:^(M[a[^t", "FCa3", "D");
            addFieldPatch("G@T^:fiC&nrwn-f;6pg4RCATYo3Q(Ta:^(M[a[^t", "FCa4", "D");
            addFieldPatch("G@T^:fiC&nrwn-f;6pg4RCATYo3Q(Ta:^(M[a[^t", "FCa5", "D");
            if (Flags.SERVER) {
                addInvokePatch(",dYJbM5%mfB*iOjVviTHIV^k&OlZJT)SV6@3peLG", "$!_3W>7=UQKoRsep?HubK:G3'sicr!B0hBd(:?Rr", "N`Pr.H#C`EU+TpP>!$hPl/$D'aDM,vP]`mUjiclw", "miteren/ClientHooks", "createFontRenderer", 2);
                addSetPatch("N`Pr.H#C`EU+TpP>!$hPl/$D'aDM,vP]`mUjiclw", "TGB]O')@8.NwM6`%m#/_M33MXAh3I$:P;K$74Y7(", protectedAccess);
                addSetPatch("N`Pr.H#C`EU+TpP>!$hPl/$D'aDM,vP]`mUjiclw", "=9B%fnEA(+TL@sX9fO-Y6PC%;*6*NXIm:8M`ehd;", protectedAccess);
                addSetPatch("N`Pr.H#C`EU+TpP>!$hPl/$D'aDM,vP]`mUjiclw", "d8qe'p0K<I(u9f<8k?V8fFfkW2w1pt3q$ViDHQYS", protectedAccess);
                // Unlike the SetPatch calls around it, these go through addFlagPatch and so are
                // stored under the member's own key instead of the class-wide key.
                addFlagPatch("N`Pr.H#C`EU+TpP>!$hPl/$D'aDM,vP]`mUjiclw", "8:kB@/^8]8GmMuwg#>%XPIT)]Ga>C.el9E*HcOH3", protectedAccess);
                addFlagPatch("N`Pr.H#C`EU+TpP>!$hPl/$D'aDM,vP]`mUjiclw", "J;u*Y^!h/e!=L>DZISlW55mKwtZ;/Ln!nbuq/MV`", protectedAccess);
                addSetPatch("'2%8_'&^^!MI::i7iNrO'MMnwWa%@:Lki_Bk,/50", "-FC_l]b;Lh7X4Hp6VX7k(1>1Z4!5CE>3K1W$]DHh", publicAccess);
            }
        }
        // Taken only after every add call, so logStats can compare against the full number of
        // patched classes.
        initialCount = patchedClasses.size();
        state = InitState.DONE;
    }
    
    /**
     * Number of stack values an instruction pops and pushes, keyed on JVM opcode numbers. Values
     * are counted, not slots: LADD (97) pops 2 and pushes 1 even though longs take two slots.
     * Pseudo-instructions such as labels, line numbers and frames return -1 from getOpcode and
     * reach the default branch, so callers must skip them.
     */
    public static StackEffect stackEffect(final AbstractInsnNode abstractInsnNode) {
        final int opcode = abstractInsnNode.getOpcode();
        int n = 0;
        int n2 = 0;
        switch (opcode) {
            // NOP (0) neither pops nor pushes; ACONST_NULL through LDC (1 to 18) each push one
            // constant.
            case 0: {
                n = (n2 = 0);
                break;
            }
            case 1: {
                n = 0;
                n2 = 1;
                break;
            }
            case 2: {
                n = 0;
                n2 = 1;
                break;
            }
            case 3: {
                n = 0;
                n2 = 1;
                break;
            }
            case 4: {
                n = 0;
                n2 = 1;
                break;
            }
            case 5: {
                n = 0;
                n2 = 1;
                break;
            }
            case 6: {
                n = 0;
                n2 = 1;
                break;
            }
            case 7: {
                n = 0;
                n2 = 1;
                break;
            }
            case 8: {
                n = 0;
                n2 = 1;
                break;
            }
            case 9: {
                n = 0;
                n2 = 1;
                break;
            }
            case 10: {
                n = 0;
                n2 = 1;
                break;
            }
            case 11: {
                n = 0;
                n2 = 1;
                break;
            }
            case 12: {
                n = 0;
                n2 = 1;
                break;
            }
            case 13: {
                n = 0;
                n2 = 1;
                break;
            }
            case 14: {
                n = 0;
                n2 = 1;
                break;
            }
            case 15: {
                n = 0;
                n2 = 1;
                break;
            }
            case 16: {
                n = 0;
                n2 = 1;
                break;
            }
            case 17: {
                n = 0;
                n2 = 1;
                break;
            }
            case 18: {
                n = 0;
                n2 = 1;
                break;
            }
            // ILOAD through ALOAD (21 to 25) push one local; the short forms 26 to 45 never occur
            // in an ASM tree, so they have no case.
            case 21: {
                n = 0;
                n2 = 1;
                break;
            }
            case 22: {
                n = 0;
                n2 = 1;
                break;
            }
            case 23: {
                n = 0;
                n2 = 1;
                break;
            }
            case 24: {
                n = 0;
                n2 = 1;
                break;
            }
            case 25: {
                n = 0;
                n2 = 1;
                break;
            }
            // Array loads (46 to 53) pop the array and index and push the element.
            case 46: {
                n = 2;
                n2 = 1;
                break;
            }
            case 47: {
                n = 2;
                n2 = 1;
                break;
            }
            case 48: {
                n = 2;
                n2 = 1;
                break;
            }
            case 49: {
                n = 2;
                n2 = 1;
                break;
            }
            case 50: {
                n = 2;
                n2 = 1;
                break;
            }
            case 51: {
                n = 2;
                n2 = 1;
                break;
            }
            case 52: {
                n = 2;
                n2 = 1;
                break;
            }
            case 53: {
                n = 2;
                n2 = 1;
                break;
            }
            // Stores (54 to 58) pop one value into a local.
            case 54: {
                n = 1;
                n2 = 0;
                break;
            }
            case 55: {
                n = 1;
                n2 = 0;
                break;
            }
            case 56: {
                n = 1;
                n2 = 0;
                break;
            }
            case 57: {
                n = 1;
                n2 = 0;
                break;
            }
            case 58: {
                n = 1;
                n2 = 0;
                break;
            }
            // Array stores (79 to 86) pop array, index and value.
            case 79: {
                n = 3;
                n2 = 0;
                break;
            }
            case 80: {
                n = 3;
                n2 = 0;
                break;
            }
            case 81: {
                n = 3;
                n2 = 0;
                break;
            }
            case 82: {
                n = 3;
                n2 = 0;
                break;
            }
            case 83: {
                n = 3;
                n2 = 0;
                break;
            }
            case 84: {
                n = 3;
                n2 = 0;
                break;
            }
            case 85: {
                n = 3;
                n2 = 0;
                break;
            }
            case 86: {
                n = 3;
                n2 = 0;
                break;
            }
            case 87: {
                n = 1;
                n2 = 0;
                break;
            }
            case 88: {
                n = 2;
                n2 = 0;
                break;
            }
            // POP2 counts as two values and the DUP family is counted as if every value were one
            // slot wide: DUP (89) turns 1 into 2, DUP2 (92) turns 2 into 4, DUP2_X2 (94) turns 4
            // into 6, SWAP (95) 2 into 2.
            case 89: {
                n = 1;
                n2 = 2;
                break;
            }
            case 90: {
                n = 2;
                n2 = 3;
                break;
            }
            case 91: {
                n = 3;
                n2 = 4;
                break;
            }
            case 92: {
                n = 2;
                n2 = 4;
                break;
            }
            case 93: {
                n = 3;
                n2 = 5;
                break;
            }
            case 94: {
                n = 4;
                n2 = 6;
                break;
            }
            case 95: {
                n = 2;
                n2 = 2;
                break;
            }
            // Binary arithmetic (96 to 115) pops two operands and pushes the result, whatever its
            // width.
            case 96: {
                n = 2;
                n2 = 1;
                break;
            }
            case 97: {
                n = 2;
                n2 = 1;
                break;
            }
            case 98: {
                n = 2;
                n2 = 1;
                break;
            }
            case 99: {
                n = 2;
                n2 = 1;
                break;
            }
            case 100: {
                n = 2;
                n2 = 1;
                break;
            }
            case 101: {
                n = 2;
                n2 = 1;
                break;
            }
            case 102: {
                n = 2;
                n2 = 1;
                break;
            }
            case 103: {
                n = 2;
                n2 = 1;
                break;
            }
            case 104: {
                n = 2;
                n2 = 1;
                break;
            }
            case 105: {
                n = 2;
                n2 = 1;
                break;
            }
            case 106: {
                n = 2;
                n2 = 1;
                break;
            }
            case 107: {
                n = 2;
                n2 = 1;
                break;
            }
            case 108: {
                n = 2;
                n2 = 1;
                break;
            }
            case 109: {
                n = 2;
                n2 = 1;
                break;
            }
            case 110: {
                n = 2;
                n2 = 1;
                break;
            }
            case 111: {
                n = 2;
                n2 = 1;
                break;
            }
            case 112: {
                n = 2;
                n2 = 1;
                break;
            }
            case 113: {
                n = 2;
                n2 = 1;
                break;
            }
            case 114: {
                n = 2;
                n2 = 1;
                break;
            }
            case 115: {
                n = 2;
                n2 = 1;
                break;
            }
            // Negations (116 to 119) replace one value with one.
            case 116: {
                n = 1;
                n2 = 1;
                break;
            }
            case 117: {
                n = 1;
                n2 = 1;
                break;
            }
            case 118: {
                n = 1;
                n2 = 1;
                break;
            }
            case 119: {
                n = 1;
                n2 = 1;
                break;
            }
            // Shifts and bitwise operations (120 to 131) pop two values and push one.
            case 120: {
                n = 2;
                n2 = 1;
                break;
            }
            case 121: {
                n = 2;
                n2 = 1;
                break;
            }
            case 122: {
                n = 2;
                n2 = 1;
                break;
            }
            case 123: {
                n = 2;
                n2 = 1;
                break;
            }
            case 124: {
                n = 2;
                n2 = 1;
                break;
            }
            case 125: {
                n = 2;
                n2 = 1;
                break;
            }
            case 126: {
                n = 2;
                n2 = 1;
                break;
            }
            case 127: {
                n = 2;
                n2 = 1;
                break;
            }
            case 128: {
                n = 2;
                n2 = 1;
                break;
            }
            case 129: {
                n = 2;
                n2 = 1;
                break;
            }
            case 130: {
                n = 2;
                n2 = 1;
                break;
            }
            case 131: {
                n = 2;
                n2 = 1;
                break;
            }
            // Conversions (133 to 147) replace one value with one; comparisons (148 to 152) pop
            // two and push an int.
            case 133: {
                n = 1;
                n2 = 1;
                break;
            }
            case 134: {
                n = 1;
                n2 = 1;
                break;
            }
            case 135: {
                n = 1;
                n2 = 1;
                break;
            }
            case 136: {
                n = 1;
                n2 = 1;
                break;
            }
            case 137: {
                n = 1;
                n2 = 1;
                break;
            }
            case 138: {
                n = 1;
                n2 = 1;
                break;
            }
            case 139: {
                n = 1;
                n2 = 1;
                break;
            }
            case 140: {
                n = 1;
                n2 = 1;
                break;
            }
            case 141: {
                n = 1;
                n2 = 1;
                break;
            }
            case 142: {
                n = 1;
                n2 = 1;
                break;
            }
            case 143: {
                n = 1;
                n2 = 1;
                break;
            }
            case 144: {
                n = 1;
                n2 = 1;
                break;
            }
            case 145: {
                n = 1;
                n2 = 1;
                break;
            }
            case 146: {
                n = 1;
                n2 = 1;
                break;
            }
            case 147: {
                n = 1;
                n2 = 1;
                break;
            }
            case 148: {
                n = 2;
                n2 = 1;
                break;
            }
            case 149: {
                n = 2;
                n2 = 1;
                break;
            }
            case 150: {
                n = 2;
                n2 = 1;
                break;
            }
            case 151: {
                n = 2;
                n2 = 1;
                break;
            }
            case 152: {
                n = 2;
                n2 = 1;
                break;
            }
            // IFEQ through IFLE (153 to 158) pop one value; the two-operand compare jumps (159 to
            // 166) pop two.
            case 153: {
                n = 1;
                n2 = 0;
                break;
            }
            case 154: {
                n = 1;
                n2 = 0;
                break;
            }
            case 155: {
                n = 1;
                n2 = 0;
                break;
            }
            case 156: {
                n = 1;
                n2 = 0;
                break;
            }
            case 157: {
                n = 1;
                n2 = 0;
                break;
            }
            case 158: {
                n = 1;
                n2 = 0;
                break;
            }
            case 159: {
                n = 2;
                n2 = 0;
                break;
            }
            case 160: {
                n = 2;
                n2 = 0;
                break;
            }
            case 161: {
                n = 2;
                n2 = 0;
                break;
            }
            case 162: {
                n = 2;
                n2 = 0;
                break;
            }
            case 163: {
                n = 2;
                n2 = 0;
                break;
            }
            case 164: {
                n = 2;
                n2 = 0;
                break;
            }
            case 165: {
                n = 2;
                n2 = 0;
                break;
            }
            case 166: {
                n = 2;
                n2 = 0;
                break;
            }
            // GOTO and RET leave the stack as is, JSR pushes its return address, and the switches
            // pop their key.
            case 167: {
                n = 0;
                n2 = 0;
                break;
            }
            case 168: {
                n = 0;
                n2 = 1;
                break;
            }
            case 169: {
                n = 0;
                n2 = 0;
                break;
            }
            case 170: {
                n = 1;
                n2 = 0;
                break;
            }
            case 171: {
                n = 1;
                n2 = 0;
                break;
            }
            // The returns (172 to 177) and ATHROW use Integer.MAX_VALUE as the pop count, marking
            // that the whole stack is discarded rather than a fixed number of values.
            case 172: {
                n = Integer.MAX_VALUE;
                n2 = 0;
                break;
            }
            case 173: {
                n = Integer.MAX_VALUE;
                n2 = 0;
                break;
            }
            case 174: {
                n = Integer.MAX_VALUE;
                n2 = 0;
                break;
            }
            case 175: {
                n = Integer.MAX_VALUE;
                n2 = 0;
                break;
            }
            case 176: {
                n = Integer.MAX_VALUE;
                n2 = 0;
                break;
            }
            case 177: {
                n = Integer.MAX_VALUE;
                n2 = 0;
                break;
            }
            // GETSTATIC pushes, PUTSTATIC pops, GETFIELD replaces the object with the value,
            // PUTFIELD pops object and value.
            case 178: {
                n = 0;
                n2 = 1;
                break;
            }
            case 179: {
                n = 1;
                n2 = 0;
                break;
            }
            case 180: {
                n = 1;
                n2 = 1;
                break;
            }
            case 181: {
                n = 2;
                n2 = 0;
                break;
            }
            // INVOKEVIRTUAL, INVOKESPECIAL and INVOKEINTERFACE pop their arguments plus the
            // receiver: "(IJ)Z" gives 2 + 1 = 3 popped and 1 pushed, while a "V" return pushes
            // nothing.
            case 182:
            case 183:
            case 185: {
                n = getArgTypes(((MethodInsnNode)abstractInsnNode).desc).size() + 1;
                n2 = (getReturnDesc(((MethodInsnNode)abstractInsnNode).desc).equals("V") ? 0 : 1);
                break;
            }
            // INVOKESTATIC and INVOKEDYNAMIC have no receiver, so only the arguments are popped;
            // the descriptor comes from whichever node class holds it.
            case 184:
            case 186: {
                final String desc = (opcode == Opcodes.INVOKEDYNAMIC) ? ((InvokeDynamicInsnNode)abstractInsnNode).desc : ((MethodInsnNode)abstractInsnNode).desc;
                n = getArgTypes(desc).size();
                n2 = (getReturnDesc(desc).equals("V") ? 0 : 1);
                break;
            }
            // NEW pushes a reference; NEWARRAY, ANEWARRAY, ARRAYLENGTH, CHECKCAST and INSTANCEOF
            // each replace one value with one.
            case 187: {
                n = 0;
                n2 = 1;
                break;
            }
            case 188: {
                n = 1;
                n2 = 1;
                break;
            }
            case 189: {
                n = 1;
                n2 = 1;
                break;
            }
            case 190: {
                n = 1;
                n2 = 1;
                break;
            }
            // ATHROW discards the whole stack as the returns do, then counts one pushed value.
            case 191: {
                n = Integer.MAX_VALUE;
                n2 = 1;
                break;
            }
            case 192: {
                n = 1;
                n2 = 1;
                break;
            }
            case 193: {
                n = 1;
                n2 = 1;
                break;
            }
            // MONITORENTER and MONITOREXIT each pop the lock object.
            case 194: {
                n = 1;
                n2 = 0;
                break;
            }
            case 195: {
                n = 1;
                n2 = 0;
                break;
            }
            // MULTIANEWARRAY pops one count per dimension, so dims of 3 pops 3 and pushes the
            // array.
            case 197: {
                n = ((MultiANewArrayInsnNode)abstractInsnNode).dims;
                n2 = 1;
                break;
            }
            // IFNULL and IFNONNULL pop the tested reference.
            case 198: {
                n = 1;
                n2 = 0;
                break;
            }
            case 199: {
                n = 1;
                n2 = 0;
                break;
            }
            // IINC changes a local in place and keeps both counts at 0; WIDE and the *_W forms are
            // never produced by ASM and fall into the default branch.
            case 132: {
                break;
            }
            default: {
                throw new RuntimeException("unknown opcode: " + opcode);
            }
        }
        return new StackEffect(n, n2);
    }
    
    /**
     * Stores a CallRedirector for the member; pass is passed along unchanged and is false for
     * every addPlainPatch call.
     */
    private static void addModifyPatch(final String classKey, final String memberKey, final String target, final String owner, final String name, final int expected, final boolean pass) {
        addPatch(classKey, memberKey, new CallRedirector(target, owner, name, expected, pass));
    }
    
    /**
     * Maps a method name through FML for the given owner and descriptor; used for both the
     * transformClass keys and apply's name comparison.
     */
    public static String mapMethodName(final String owner, final String name, final String desc) {
        return FMLDeobfuscatingRemapper.INSTANCE.mapMethodName(owner, name, desc);
    }
    
    /**
     * Field counterpart of mapMethodName, used when apply matches a field pattern.
     */
    public static String mapFieldName(final String owner, final String name, final String desc) {
        return FMLDeobfuscatingRemapper.INSTANCE.mapFieldName(owner, name, desc);
    }
    
    /**
     * Short printable tag for a class key: "n" for null, "e" when Util.digest returns null,
     * otherwise Arrays.hashCode of the digest as eight hex digits, a negative hash printing in
     * two's complement, so -1 gives "ffffffff".
     */
    public static String classHash(final String str) {
        if (str == null) {
            return "n";
        }
        byte[] digest;
        if ((digest = Util.digest(Util.toBytes(str))) == null) {
            return "e";
        }
        return String.format("%08x", Arrays.hashCode(digest));
    }
    
    /**
     * Writes class bytes to a file in the working directory. Runs of characters other than
     * letters, digits, underscores and dots become one dot, so "a/b$C" yields base "fcd_a.b.C".
     * The loop tries "fcd_a.b.C.class", then "fcd_a.b.C_1.class", "fcd_a.b.C_2.class" and so on
     * until a name is free, so no earlier dump is overwritten. A write failure is logged and not
     * rethrown.
     */
    public static void dumpClass(final String str, final byte[] data) {
        final String string = "fcd_" + str.replaceAll("[^\\w\\.]+", ".");
        int i = 0;
        File file;
        // first free name: fcd_x.class, fcd_x_1.class, ...
        do {
            String name = string;
            if (i > 0) {
                name = name + "_" + i;
            }
            file = new File(name + ".class");
            ++i;
        } while (file.exists());
        try {
            Util.writeBytes(file, data);
        }
        catch (final IOException ex) {
            logError("Can't write " + file + ": " + ex.getMessage());
        }
    }
    
    /**
     * Checks an actual count n against a rule n2. A positive rule demands exactly that many: (1,
     * 1) is true, (2, 1) false. Zero accepts any count. A negative rule accepts none or exactly
     * its magnitude: with -3, the counts 0 and 3 pass and 2 fails.
     */
    public static boolean countMatches(final int n, final int n2) {
        if (n2 > 0) {
            if (n == n2) {
                return true;
            }
            return false;
        }
        else if (n2 == 0) {
            return true;
        }
        if (n != 0) {
            if (n != -n2) {
                return false;
            }
        }
        return true;
    }

    
    /**
     * Same as addModifyPatch with pass set to false.
     */
    private static void addPlainPatch(final String classKey, final String memberKey, final String target, final String owner, final String name, final int expected) {
        addModifyPatch(classKey, memberKey, target, owner, name, expected, false);
    }
    
    /**
     * Looks up, once, whether the class file that FML unmaps from net/minecraft/client/Minecraft
     * is on OpcodeTable's class path; later calls return the cached answer.
     */
    public static boolean hasMinecraftClass() {
        if (!minecraftChecked) {
            minecraftChecked = true;
            minecraftFound = (OpcodeTable.class.getResource("/" + FMLDeobfuscatingRemapper.INSTANCE.unmap("net/minecraft/client/Minecraft") + ".class") != null);
        }
        return minecraftFound;
    }
    
    @Override
    public final void reset() {
        // Sets appliedCount back to 0 so a new pass can be checked with isComplete.
        appliedCount = 0;
    }
    
    /**
     * Everything after the last ')': "(IJ)Ljava/lang/String;" gives "Ljava/lang/String;" and "()V"
     * gives "V".
     */
    public static String getReturnDesc(final String desc) {
        return desc.substring(desc.lastIndexOf(')') + 1);
    }
    
    /**
     * Adds step under classKey and memberKey, creating the PatchSpec on first
     * use. Unless MiteRenTransformer.permissive is set, adding a step that equals one already present for
     * the same member throws AssertionError.
     */
    private static void addPatch(final String classKey, final String memberKey, final PatchStep step) {
        PatchSpec patches;
        if ((patches = getPatches(classKey)) == null) {
            patches = new PatchSpec();
            patchesByClass.put(classKey, patches);
        }
        // Util.setFor is called with true, so the member's set is presumably created if missing
        // before the duplicate check; Util.addTo then stores the step.
        if (!MiteRenTransformer.permissive && Util.setFor(patches, memberKey, true).contains(step)) {
            throw new AssertionError();
        }
        Util.addTo(patches, memberKey, step);
        // The class key is recorded even when it already had steps, and the set keeps it only
        // once.
        patchedClasses.add(classKey);
    }
    
    @Override
    public final boolean isComplete() {
        // Complete means exactly one range was removed since the last reset; zero or two removals
        // both fail.
        return countMatches(appliedCount, 1);
    }
    
    /**
     * Copies a descriptor but runs every class name between 'L' and ';' through FML mapping.
     * "(La;I)V" becomes "(L" + map("a") + ";I)V", and "[La;" keeps its '[' because array markers
     * are copied as plain characters. While i marks an open name every character up to ';' is
     * skipped, so an 'L' inside a class name is not read as a new name.
     */
    public static String remapDesc(final String s) {
        final StringBuilder sb = new StringBuilder();
        int i = -1;
        int n = 0;
        while (n < s.length()) {
            final char char1 = s.charAt(n);
            if (i != -1) {
                if (char1 == ';') {
                    sb.append('L');
                    sb.append(FMLDeobfuscatingRemapper.INSTANCE.map(s.substring(i, n)));
                    sb.append(';');
                    i = -1;
                }
            }
            else if (char1 == 'L') {
                i = n + 1;
            }
            else {
                sb.append(char1);
            }
            ++n;
        }
        return sb.toString();
    }
    
    /**
     * Turns a call in place into INVOKESTATIC on owner.name. For a non-static call the original
     * owner is prepended as the first parameter, so the receiver already on the stack becomes that
     * argument: INVOKEVIRTUAL a.m (I)V becomes INVOKESTATIC owner.name (La;I)V. An INVOKESTATIC
     * keeps its descriptor.
     */
    public static void toStaticCall(final MethodInsnNode methodInsnNode, final String owner, final String name) {
        if (methodInsnNode.getOpcode() != Opcodes.INVOKESTATIC) {
            methodInsnNode.desc = "(L" + methodInsnNode.owner + ";" + methodInsnNode.desc.substring(1);
        }
        methodInsnNode.setOpcode(Opcodes.INVOKESTATIC);
        methodInsnNode.owner = owner;
        methodInsnNode.name = name;
        // the itf field is not present in every ASM version
        try {
            // Reflection failures of any kind are ignored, leaving the itf flag as it was.
            MethodInsnNode.class.getField("itf").setBoolean(methodInsnNode, false);
        }
        catch (final Exception ex) {}
    }
    
    /**
     * Boxes the primitive on the stack with the wrapper's valueOf: "J" gives INVOKESTATIC
     * java/lang/Long.valueOf (J)Ljava/lang/Long;. A reference descriptor needs no boxing and gets
     * an empty list; "V" or an unknown character throws.
     */
    public static InsnList boxInsns(final String desc) {
        final InsnList list = new InsnList();
        if (desc.length() <= 1) {
            String wrapper;
            switch (desc.charAt(0)) {
                case 'Z': {
                    wrapper = "Boolean";
                    break;
                }
                case 'C': {
                    wrapper = "Character";
                    break;
                }
                case 'B': {
                    wrapper = "Byte";
                    break;
                }
                case 'S': {
                    wrapper = "Short";
                    break;
                }
                case 'I': {
                    wrapper = "Integer";
                    break;
                }
                case 'F': {
                    wrapper = "Float";
                    break;
                }
                case 'J': {
                    wrapper = "Long";
                    break;
                }
                case 'D': {
                    wrapper = "Double";
                    break;
                }
                default: {
                    throw new RuntimeException();
                }
            }
            final String wrapperClass = "java/lang/" + wrapper;
            list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, wrapperClass, "valueOf", "(" + desc + ")L" + wrapperClass + ";"));
        }
        return list;
    }
    
    /**
     * Load opcode for a local of the given type: any descriptor longer than one character is a
     * reference and gets ALOAD, boolean, byte, char and short share ILOAD, and "V" or an unknown
     * character throws IllegalArgumentException.
     */
    public static int loadOpcode(final String desc) {
        int n;
        if (desc.length() > 1) {
            n = Opcodes.ALOAD;
        }
        else {
            switch (desc.charAt(0)) {
                case 'I':
                case 'Z':
                case 'B':
                case 'C':
                case 'S': {
                    n = Opcodes.ILOAD;
                    break;
                }
                case 'J': {
                    n = Opcodes.LLOAD;
                    break;
                }
                case 'F': {
                    n = Opcodes.FLOAD;
                    break;
                }
                case 'D': {
                    n = Opcodes.DLOAD;
                    break;
                }
                default: {
                    throw new IllegalArgumentException(desc);
                }
            }
        }
        return n;
    }
    
    /**
     * Stores a SetPatch under the class-wide key, so transformClass runs it once per class with a
     * null method.
     */
    private static void addSetPatch(final String classKey, final String fieldKey, final Set modifiers) {
        addPatch(classKey, "P%K,Bi<@Ugk[G<Y%VVJ!>(^Ft<j^Mp'LPo8eP/LF", new SetPatch(fieldKey, modifiers));
    }
    
    /**
     * Makes room for a new local at index n by raising every load, store and IINC index of n or
     * above by one: with n = 2, ILOAD 1 stays, ALOAD 2 becomes ALOAD 3 and IINC 4 becomes IINC 5.
     * Only VarInsnNode and IincInsnNode are touched; local variable tables and maxLocals are left
     * for the caller.
     */
    public static void shiftLocals(final InsnList list, final int n) {
        final ListIterator iterator = list.iterator();
        while (iterator.hasNext()) {
            final AbstractInsnNode abstractInsnNode;
            if ((abstractInsnNode = (AbstractInsnNode) iterator.next()) instanceof VarInsnNode) {
                final VarInsnNode varInsnNode;
                if ((varInsnNode = (VarInsnNode)abstractInsnNode).var >= n) {
                    ++varInsnNode.var;
                }
            }
            else {
                final IincInsnNode iincInsnNode;
                if (abstractInsnNode instanceof IincInsnNode && (iincInsnNode = (IincInsnNode)abstractInsnNode).var >= n) {
                    ++iincInsnNode.var;
                }
            }
        }
    }
    
    /**
     * Stores a FieldPatch under the class-wide key with the field name and descriptor given.
     */
    private static void addFieldPatch(final String classKey, final String name, final String desc) {
        addPatch(classKey, "P%K,Bi<@Ugk[G<Y%VVJ!>(^Ft<j^Mp'LPo8eP/LF", new FieldPatch(name, desc));
    }
    
    /**
     * Checks only the first six entries of OpcodeTable.TRACKED, whatever the array's length.
     */
    public static boolean isTrackedOpcode(final int n) {
        final int[] tracked = OpcodeTable.TRACKED;
        for (int i = 0; i < 6; ++i) {
            if (n == tracked[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the counter for a name, creating and storing a zero counter on first use so later
     * calls with the same name share one AtomicLong.
     */
    public static AtomicLong getCounter(final String s) {
        AtomicLong counter;
        if ((counter = (AtomicLong) counters.get(s)) == null) {
            counter = new AtomicLong();
            counters.put(s, counter);
        }
        return counter;
    }
    
    // Finds the start and end pattern, optionally inserts a static hook call
    // before the start and removes the instructions from start up to the end.
    @Override
    public final boolean apply(final ClassNode classNode, final MethodNode methodNode) {
        AbstractInsnNode start = null;
        final ListIterator iterator = methodNode.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode insn = (AbstractInsnNode) iterator.next();
            // Before a start is found the start pattern applies; after that, only the end pattern
            // is tested.
            final AbstractInsnNode pattern = start == null ? startInsn : endInsn;
            boolean matches = false;
            // A differing opcode skips the instruction early; a pattern with a negative opcode
            // skips this check.
            if (pattern != null && pattern.getOpcode() >= 0 && insn.getOpcode() != pattern.getOpcode()) {
                continue;
            }
            // A null pattern matches the very next instruction; any pattern that is neither a
            // method nor a field instruction throws.
            if (!(pattern instanceof MethodInsnNode) && !(pattern instanceof FieldInsnNode)) {
                if (pattern != null) {
                    throw new RuntimeException();
                }
                matches = true;
            }
            else {
                String owner;
                String desc;
                String mappedName;
                String patternOwner;
                String patternName;
                String patternDesc;
                if (pattern instanceof MethodInsnNode) {
                    final MethodInsnNode methodInsnNode;
                    owner = (methodInsnNode = (MethodInsnNode) insn).owner;
                    final String name = methodInsnNode.name;
                    desc = methodInsnNode.desc;
                    mappedName = mapMethodName(owner, name, desc);
                    final MethodInsnNode methodInsnNode2;
                    patternOwner = (methodInsnNode2 = (MethodInsnNode) pattern).owner;
                    patternName = methodInsnNode2.name;
                    patternDesc = methodInsnNode2.desc;
                }
                else {
                    final FieldInsnNode fieldInsnNode;
                    owner = (fieldInsnNode = (FieldInsnNode) insn).owner;
                    final String name2 = fieldInsnNode.name;
                    desc = fieldInsnNode.desc;
                    mappedName = mapFieldName(owner, name2, desc);
                    final FieldInsnNode fieldInsnNode2;
                    patternOwner = (fieldInsnNode2 = (FieldInsnNode) pattern).owner;
                    patternName = fieldInsnNode2.name;
                    patternDesc = fieldInsnNode2.desc;
                }
                // Null owner, name or descriptor in the pattern matches anything. The owner is
                // compared after FML mapping and lookupName, the name either alone or with its
                // mapped descriptor in the same converted form, and the descriptor as written in
                // the code.
                if ((patternOwner == null || patternOwner.equals(lookupName(FMLDeobfuscatingRemapper.INSTANCE.map(owner))))
                        && (patternName == null || patternName.equals(lookupName(mappedName)) || patternName.equals(lookupName(mappedName + remapDesc(desc))))
                        && (patternDesc == null || patternDesc.equals(desc))) {
                    matches = true;
                }
            }
            if (!matches) {
                continue;
            }
            int offset;
            // Moves from the matched instruction by the offset: -2 steps back twice, 1 steps
            // forward once.
            for (offset = start == null ? startOffset : endOffset; offset < 0; ++offset) {
                insn = insn.getPrevious();
            }
            for (; offset > 0; --offset) {
                insn = insn.getNext();
            }
            // The start is fixed and the search goes on from the instruction after the original
            // match, now looking for the end pattern.
            if (start == null) {
                start = insn;
                continue;
            }
            // Builds the hook call: this first for an instance method, then each argSource's load
            // in order, then an INVOKESTATIC returning void. For an instance method of class "a"
            // with one field argument of descriptor "I", the descriptor becomes "(La;I)V".
            if (hookName != null) {
                final InsnList insnList = new InsnList();
                String args = "";
                if ((methodNode.access & Opcodes.ACC_STATIC) == 0) {
                    insnList.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    args = args + "L" + classNode.name + ";";
                }
                for (final PatchStep patchStep : argSources) {
                    insnList.add(patchStep.findFieldLoad(classNode));
                    args = args + patchStep.getFieldDesc(classNode);
                }
                insnList.add(new MethodInsnNode(Opcodes.INVOKESTATIC, hookOwner, hookName, "(" + args + ")V"));
                methodNode.instructions.insertBefore(start, insnList);
                // What the hook call pushes may take the method past its stack size.
                methodNode.maxStack += (Type.getArgumentsAndReturnSizes("(" + args + ")V") >> 2) - 1;
            }
            // Walks the whole method from its first instruction, skips until it reaches start,
            // then removes every instruction up to but not including the end instruction. If the
            // end is the start, or lies before it, the loop stops first and nothing is removed.
            boolean removing = false;
            final ListIterator iterator2 = methodNode.instructions.iterator();
            AbstractInsnNode current;
            while (iterator2.hasNext() && (current = (AbstractInsnNode) iterator2.next()) != insn) {
                if (!removing && current != start) {
                    continue;
                }
                removing = true;
                iterator2.remove();
                // A removed label can no longer bound a local variable's range, so every local
                // variable entry that starts or ends at it is dropped as well.
                if (current instanceof LabelNode) {
                    final Iterator iterator3 = methodNode.localVariables.iterator();
                    while (iterator3.hasNext()) {
                        final LocalVariableNode localVariableNode = (LocalVariableNode) iterator3.next();
                        if (localVariableNode.start != current && localVariableNode.end != current) {
                            continue;
                        }
                        iterator3.remove();
                    }
                }
            }
            // appliedCount rises only when something was actually removed.
            if (removing) {
                ++appliedCount;
            }
            // Only the first start and end pair in the method is handled per call.
            break;
        }
        // True is returned whether or not a range was found, so transformClass drops the frames of
        // every method this step runs on.
        return true;
    }
    
    /**
     * Logs at debug level how many of the initialCount patched classes are no longer in
     * patchedClasses, then at trace level the classHash of each remaining key, separated by
     * spaces.
     */
    public static void logStats() {
        Logging.logger().debug("{} / {} applied", initialCount - patchedClasses.size(), initialCount);
        final StringBuilder sb = new StringBuilder();
        for (final String next : (Set<String>) patchedClasses) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(classHash(next));
        }
        Logging.logger().trace(sb);
    }
    
    /**
     * Logs the message with the throwable's stack trace at error level.
     */
    public static void logException(final String s, final Throwable t) {
        Logging.logger().error(s, t);
    }
    
    public static PatchSpec getPatches(final String key) {
        // Null when no step was ever added for this class key.
        return (PatchSpec) patchesByClass.get(key);
    }
    
    static {
        // the counters map is shared through the launch blackboard
        Object stored;
        // Reuses a map already on the blackboard under this key; if the value there is missing or
        // not a Map, a new map is created and stored so later lookups find it.
        if (!((stored = Launch.blackboard.get("fcimc9afc808c")) instanceof Map)) {
            stored = new HashMap<String, AtomicLong>();
            Launch.blackboard.put("fcimc9afc808c", stored);
        }
        counters = (Map) stored;
        // Both registries start empty here, before initialize adds to them.
        patchedClasses = new HashSet<String>();
        patchesByClass = new HashMap<String, PatchSpec>();
    }
}

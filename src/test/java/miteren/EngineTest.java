/*
 * Runs each kind of patch step against Fixture. A test builds a PatchSpec of key and step pairs,
 * and transformClass rewrites Fixture's class bytes (set to version 50 by TestLoader.bytes). Every
 * step must then report complete, and the result is defined in a fresh TestLoader and called by
 * reflection. Outcomes are read from the Hooks statics of that same loader, so hooked and the
 * range test must come after patch, which replaces the shared loader field. Other tests call
 * InjectionPatch's lookups directly, or swap its static state and patchesByClass table and put
 * both back in finally.
 */
package miteren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EnumSet;
import java.util.Map;

import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Each patch step on Fixture, through transformClass, then the patched class loaded and called.
 * The hooks the patches call are those of Fixture.Hooks.
 */
public class EngineTest
{
    /**
     * Key for the class-wide field and access steps in accessFieldAndDefaultPatches; it is used as
     * is, while method keys go through key().
     */
    private static final String CLASS_WIDE = "P%K,Bi<@Ugk[G<Y%VVJ!>(^Ft<j^Mp'LPo8eP/LF";
    /**
     * Internal name, in slash and $ form, of Fixture.Hooks, the owner that every hook step in this
     * class is given.
     */
    private static final String OWNER = "miteren/Fixture$Hooks";
    /**
     * Set by each patch call; a new loader also loads a fresh Hooks class, so its statics start at
     * their initial values in every test.
     */
    private static TestLoader loader;
    
    /**
     * Every spec key and target name goes through lookupName, and the first test pins two of its
     * outputs.
     */
    private static String key(final String name)
    {
        return InjectionPatch.lookupName(name);
    }
    
    /**
     * Takes its arguments in pairs, key then step; a repeated key, as in
     * redirectsWithAndWithoutPass, is handed to addTo once for each step.
     */
    private static PatchSpec spec(final Object... keysAndSteps)
    {
        final PatchSpec ret = new PatchSpec();
        for(int i = 0; i < keysAndSteps.length; i += 2)
        {
            Util.addTo(ret, (String)keysAndSteps[i], (PatchStep)keysAndSteps[i + 1]);
        }
        return ret;
    }
    
    /**
     * Patches Fixture, checks that every step reports complete, and loads the result.
     */
    private static Class patch(final PatchSpec spec) throws Exception
    {
        final byte[] b = InjectionPatch.transformClass(TestLoader.bytes(Fixture.class), spec);
        // isComplete is read after the transform, and the step's toString becomes the failure
        // message.
        for(final Object o : PatchSpecs.entries(spec))
        {
            final PatchStep step = (PatchStep)((Map.Entry)o).getValue();
            assertTrue(step.toString(), step.isComplete());
        }
        // A new loader is needed because one loader can define a class name only once.
        loader = new TestLoader();
        // Defined directly, so the patched bytes are used rather than the unpatched Fixture.class
        // this loader would find in test-classes.
        return loader.define("miteren.Fixture", b);
    }
    
    /**
     * The patched Fixture reaches Hooks through the same loader, which loads miteren classes child
     * first, so this reads the statics its hooks wrote.
     */
    private static Object hooked(final String name) throws Exception
    {
        return TestLoader.get(loader.loadClass("miteren.Fixture$Hooks"), name);
    }
    
    /**
     * Calls the first declared method of that name without checking overloads; primitive arguments
     * must come boxed.
     */
    private static Object invoke(final Object obj, final String name, final Object... args) throws Exception
    {
        for(final Method m : obj.getClass().getDeclaredMethods())
        {
            if(m.getName().equals(name))
            {
                return m.invoke(obj, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
    
    @Test
    public void lookupNameGivesTheCheckValues()
    {
        assertEquals("T[?ouI+gvq/E^e>CG_6KOd[R*-Ce0,0]HN@nQPR'", key("miteren/Example"));
        assertEquals("aK+WX+L33C*qED@US1sUhMb/E+mkm.c<SNb%?;8_", key(""));
    }
    
    @Test
    public void redirectsWithAndWithoutPass() throws Exception
    {
        // redirect(-3): Math.abs goes to Hooks.abs, giving 3 * 100 = 300; helper.twice goes to
        // Hooks.twice, where true adds the calling Fixture as the last argument, giving -6 + 1000
        // = 994.
        final Class cls = patch(spec(key("redirect"), new CallRedirector(key("java/lang/Math/abs"), OWNER, "abs", 1, false),
            key("redirect"), new CallRedirector(key("twice"), OWNER, "twice", 1, true)));
        final Object f = cls.newInstance();
        assertEquals(Integer.valueOf(300 + 994), invoke(f, "redirect", Integer.valueOf(-3)));
        // Hooks.twice stored that extra argument, which is the instance the call was made in.
        assertSame(f, hooked("passed"));
    }
    
    @Test
    public void stripRemovesVoidCallsAndRefusesOthers() throws Exception
    {
        final Class cls = patch(spec(key("strip"), new CallStripper(key("note"))));
        final Object f = cls.newInstance();
        // strip(true) runs the branch, but the note call is gone, so noted stays 0; twice(count),
        // with count 1, gives 2.
        assertEquals(Integer.valueOf(2), invoke(f, "strip", Boolean.TRUE));
        final Object helper = cls.getField("helper").get(f);
        assertEquals(0, helper.getClass().getField("noted").getInt(helper));
        try
        {
            // twice returns an int, so stripping it is refused and transformClass throws.
            InjectionPatch.transformClass(TestLoader.bytes(Fixture.class), spec(key("strip"), new CallStripper(key("twice"))));
            fail();
        }
        catch(final RuntimeException e)
        {
            assertEquals("can't strip non-void call", e.getMessage());
        }
    }
    
    @Test
    public void constructorRewrite() throws Exception
    {
        final Class cls = patch(spec(key("build"), new ConstructorRewriter(key("java/lang/StringBuilder"), OWNER, "newBuilder", 1)));
        // new StringBuilder("x") becomes Hooks.newBuilder("x"), which gives "hooked-x", and
        // append(count) then adds 1.
        assertEquals("hooked-x1", invoke(cls.newInstance(), "build"));
    }
    
    @Test
    public void headAndTailWrappers() throws Exception
    {
        // Two steps share boxedObject: both the key with a full descriptor and the bare-name key
        // apply to it.
        final Class cls = patch(spec(key("<init>"), new MethodWrapper(InsertMode.HEAD, OWNER, "created", false),
            key("boxedInt"), new MethodWrapper(InsertMode.HEAD, OWNER, "headInt", true),
            key("boxedLong"), new MethodWrapper(InsertMode.TAIL, OWNER, "tailLong", true),
            key("boxedObject(Ljava/lang/String;)Ljava/lang/Object;"), new MethodWrapper(InsertMode.TAIL, OWNER, "tailObject", true),
            key("boxedObject"), new MethodWrapper(InsertMode.TAIL, OWNER, "seen", false),
            key("sum"), new MethodWrapper(InsertMode.TAIL, OWNER, "tailSum", true)));
        final Object f = cls.newInstance();
        // after super() but before the constructor's own body
        assertEquals(Integer.valueOf(0), hooked("createdCount"));
        // headInt puts -1 in the box and returns true for -5, so the method returns the box's
        // value and its body is skipped.
        assertEquals(Integer.valueOf(-1), invoke(f, "boxedInt", Integer.valueOf(-5)));
        // For 5 the hook returns false and the body runs, giving 5 + 1.
        assertEquals(Integer.valueOf(6), invoke(f, "boxedInt", Integer.valueOf(5)));
        // The tail hook finds the box holding 2 * 3 = 6 and makes it 60.
        assertEquals(Long.valueOf(60), invoke(f, "boxedLong", Integer.valueOf(2)));
        assertEquals("<s>", invoke(f, "boxedObject", "s"));
        // The wrapper given false gets no box and only records the argument.
        assertEquals("s", hooked("seen"));
        // tailSum replaces 5 + 7 with 5 * 1000 + 7, so it received the long and the int argument
        // in order.
        assertEquals(Long.valueOf(5007), invoke(f, "sum", Long.valueOf(5), Integer.valueOf(7)));
    }
    
    @Test
    public void rangeReplacementWithFieldArgument() throws Exception
    {
        // InjectionPatch's own constructor builds the range step from: hook owner and name, a
        // start and an end instruction to look for (each with an int), and FieldLoader as the step
        // that supplies the hook's argument.
        final Constructor ctor = InjectionPatch.class.getDeclaredConstructor(String.class, String.class, AbstractInsnNode.class, int.class, AbstractInsnNode.class, int.class, PatchStep[].class);
        ctor.setAccessible(true);
        // The two instructions give only names; their other parts are null.
        final Object step = ctor.newInstance(OWNER, "rangeHook", new FieldInsnNode(Opcodes.GETFIELD, key("miteren/Fixture"), key("count"), null), Integer.valueOf(-1),
            new MethodInsnNode(Opcodes.INVOKESTATIC, null, key("mark"), null), Integer.valueOf(1), new PatchStep[] {new FieldLoader(key("count"))});
        final Class cls = patch(spec(key("range"), step));
        final Object f = cls.newInstance();
        invoke(f, "range");
        // rangeHook got count, which is 1, from the FieldLoader step.
        assertEquals(Integer.valueOf(1), hooked("rangeCount"));
        // marks is 20, so of range's two mark calls only mark(20) ran; the mark(count) call lay
        // inside the replaced range.
        assertEquals(Integer.valueOf(20), TestLoader.get(loader.loadClass("miteren.Fixture$Helper"), "marks"));
    }
    
    @Test
    public void accessFieldAndDefaultPatches() throws Exception
    {
        // The second FieldPatch names count, a field Fixture already has.
        final Class cls = patch(spec(CLASS_WIDE, new SetPatch(key("secret"), EnumSet.of(AccessChange.Public)),
            CLASS_WIDE, new FieldPatch("added", "J"), CLASS_WIDE, new FieldPatch("count", "I"),
            key("flagged"), new FlagPatch(EnumSet.of(AccessChange.Public)), key("defaulted"), new DefaultPatch()));
        assertTrue(Modifier.isPublic(cls.getDeclaredField("secret").getModifiers()));
        assertEquals(long.class, cls.getField("added").getType());
        // The four are count, secret, helper and added, so the existing count was not added again.
        assertEquals(4, cls.getDeclaredFields().length);
        assertTrue(Modifier.isPublic(cls.getDeclaredMethod("flagged").getModifiers()));
        // DefaultPatch makes defaulted return 0 instead of 42.
        assertEquals(Integer.valueOf(0), invoke(cls.newInstance(), "defaulted"));
    }
    
    @Test
    public void transformerPassesFailsAndPatches() throws Exception
    {
        final MiteRenTransformer transformer = new MiteRenTransformer();
        final byte[] b = TestLoader.bytes(Fixture.class);
        // The static state and the patchesByClass table are shared with every other test in this
        // JVM, so both are saved here and restored in finally.
        final int state = InjectionPatch.state;
        final Map table = (Map)TestLoader.get(InjectionPatch.class, "patchesByClass");
        final String name = key("miteren/Fixture");
        final CallRedirector step = new CallRedirector(key("java/lang/Math/abs"), OWNER, "abs", 1, false);
        try
        {
            table.put(name, spec(key("redirect"), step));
            InjectionPatch.state = InitState.IDLE;
            // While state is IDLE the bytes come back as the same array, even for a class that is
            // in the table.
            assertSame(b, transformer.transform("miteren.Fixture", "miteren.Fixture", b));
            InjectionPatch.state = InitState.DONE;
            // A class with no table entry also comes back unchanged.
            assertSame(b, transformer.transform("miteren.Other", "miteren.Other", b));
            assertNotSame(b, transformer.transform("miteren.Fixture", "miteren.Fixture", b));
            assertEquals("the transformer resets its steps", "dr " + InjectionPatch.classHash(key("java/lang/Math/abs")) + " 0 1", step.toString());
            // Only the 1 changes to 2, and with that the transform fails with an error that
            // carries the class name.
            table.put(name, spec(key("redirect"), new CallRedirector(key("java/lang/Math/abs"), OWNER, "abs", 2, false)));
            try
            {
                transformer.transform("miteren.Fixture", "miteren.Fixture", b);
                fail();
            }
            catch(final RuntimeException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("asm error miteren.Fixture"));
            }
        }
        finally
        {
            table.remove(name);
            InjectionPatch.state = state;
        }
    }
    
    @Test
    public void countMatchesRules()
    {
        // Equal counts pass and unequal ones fail.
        assertTrue(InjectionPatch.countMatches(3, 3));
        assertFalse(InjectionPatch.countMatches(2, 3));
        // A second argument of 0 accepts any count.
        assertTrue(InjectionPatch.countMatches(7, 0));
        // -2 accepts 0 or 2 and rejects 1.
        assertTrue(InjectionPatch.countMatches(0, -2));
        assertTrue(InjectionPatch.countMatches(2, -2));
        assertFalse(InjectionPatch.countMatches(1, -2));
        // Parameter types are split from the descriptor, with array and object types kept whole
        // and the return type dropped.
        assertArrayEquals(new Object[] {"I", "[J", "Ljava/lang/String;"}, InjectionPatch.getArgTypes("(I[JLjava/lang/String;)V").toArray());
    }
}

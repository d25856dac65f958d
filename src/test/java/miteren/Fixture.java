/*
 * Gives the patch tests a class whose methods each hold one shape a step looks for: library and
 * helper calls to redirect or strip, an object creation, primitive and object returns to wrap, a
 * field read before a static call, a private method and a constant return. Helper supplies the
 * calls and the static counter the patched code reaches. Hooks holds the static methods the steps
 * call, and the tests read its statics back. Hook parameters follow one order: the Fixture
 * instance, then the original arguments, then a MutableObject box for wrappers that take one.
 */
package miteren;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * A class for the engine tests to patch.
 */
public class Fixture
{
    /**
     * Set to 1 by the constructor; the tests' results 2, "hooked-x1" and a rangeCount of 1 all
     * derive from it.
     */
    public int count;
    /**
     * Private, for SetPatch to make public.
     */
    private int secret;
    public final Helper helper = new Helper();
    
    public Fixture()
    {
        // A HEAD wrapper on the constructor runs after this call, while count is still 0.
        super();
        count = 1;
    }
    
    public int redirect(final int a)
    {
        // One static call on a library class and one instance call on helper, keyed as owner/name
        // and as a bare name.
        return Math.abs(a) + helper.twice(a);
    }
    
    public int strip(final boolean b)
    {
        if(b)
        {
            // A void call inside a branch, for CallStripper to remove.
            helper.note(count, 7);
        }
        return helper.twice(count);
    }
    
    public String build()
    {
        // Held as Object and cast back, so the object a rewritten constructor returns must be a
        // StringBuilder.
        final Object o = new StringBuilder("x");
        return ((StringBuilder)o).append(count).toString();
    }
    
    public int boxedInt(final int a)
    {
        return a + 1;
    }
    
    public long boxedLong(final int a)
    {
        // Returns a long, for a TAIL wrapper whose box holds a Long.
        return a * 3L;
    }
    
    public Object boxedObject(final String s)
    {
        return s;
    }
    
    /**
     * A long and an int parameter, which are passed on together to tailSum.
     */
    public long sum(final long a, final int b)
    {
        return a + b;
    }
    
    public void range()
    {
        // The field read followed by the static call is the range the range test replaces; the
        // second call, with a constant, stays.
        Helper.mark(count);
        Helper.mark(20);
    }
    
    public int defaulted()
    {
        // DefaultPatch replaces this 42 with 0.
        return 42;
    }
    
    /**
     * Private and empty, for FlagPatch to make public.
     */
    private void flagged()
    {
    }
    
    public static class Helper
    {
        public int noted;
        /**
         * Static, so both calls in range add to one total; it starts at 0 in each fresh loader.
         */
        public static int marks;
        
        public int twice(final int a)
        {
            return 2 * a;
        }
        
        public void note(final long a, final int b)
        {
            noted += b;
        }
        
        public static void mark(final int a)
        {
            marks += a;
        }
    }

    /**
     * The hooks the engine tests' patches call.
     */
    public static class Hooks
    {
        public static Object passed;
        /**
         * Starts at -1, so a value of 0 shows that created ran before count was set.
         */
        public static int createdCount = -1;
        public static int rangeCount;
        public static String seen;
        
        public static int abs(final int a)
        {
            return Math.abs(a) * 100;
        }
        
        public static int twice(final Helper h, final int a, final Fixture caller)
        {
            passed = caller;
            return h.twice(a) + 1000;
        }
        
        public static StringBuilder newBuilder(final String s)
        {
            return new StringBuilder("hooked-" + s);
        }
        
        public static void created(final Fixture f)
        {
            createdCount = f.count;
        }
        
        /**
         * Returns true when a is negative, which makes boxedInt return the boxed -1.
         */
        public static boolean headInt(final Fixture f, final int a, final MutableObject box)
        {
            box.setValue(Integer.valueOf(-1));
            return a < 0;
        }
        
        public static boolean tailLong(final Fixture f, final int a, final MutableObject box)
        {
            // On entry the box holds the method's own return value.
            box.setValue(Long.valueOf(((Long)box.getValue()).longValue() * 10));
            return true;
        }
        
        public static boolean tailObject(final Fixture f, final String s, final MutableObject box)
        {
            box.setValue("<" + box.getValue() + ">");
            return true;
        }
        
        public static boolean tailSum(final Fixture f, final long a, final int b, final MutableObject box)
        {
            box.setValue(Long.valueOf(a * 1000 + b));
            return true;
        }
        
        public static void seen(final Fixture f, final String s)
        {
            seen = s;
        }
        
        public static void rangeHook(final Fixture f, final int count)
        {
            rangeCount = count;
        }
    }
}

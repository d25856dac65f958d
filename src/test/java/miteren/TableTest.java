/*
 * Checks InjectionPatch.initialize under several configs. init writes or deletes
 * config/miteren.ini, loads InjectionPatch in a fresh TestLoader so its statics start unset, calls
 * initialize by reflection and returns its patchesByClass map. One test compares the hooks named
 * in the resulting tables with the static methods of CoreHooks and ClientHooks. Another patches
 * Fixture through config entries, and a third expects bad entries to stop initialization.
 * dropConfig deletes the file after each test, so no test starts with another's config.
 */
package miteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;

import org.junit.After;
import org.junit.Test;

/**
 * InjectionPatch.initialize() under several configs, each in a fresh class loader.
 */
public class TableTest
{
    /**
     * Replaced by each init; configEntriesPatchOwnClasses loads its transformer from it so the
     * transformer sees that initialized table.
     */
    private TestLoader loader;
    
    @After
    public void dropConfig() throws Exception
    {
        // Runs after every test, including failed ones.
        TestLoader.config(null);
    }
    
    /**
     * Initializes a fresh copy of the table under that config; returns its registered classes.
     */
    private Map init(final String config, final URL... extra) throws Exception
    {
        // The file is written before the new loader exists, so initialize in that loader reads
        // this config.
        TestLoader.config(config);
        loader = new TestLoader();
        for(final URL url : extra)
        {
            loader.addURL(url);
        }
        // Loaded child first, so this InjectionPatch is a new class with its own statics.
        final Class table = loader.loadClass("miteren.InjectionPatch");
        TestLoader.call(table, "initialize");
        return (Map)TestLoader.get(table, "patchesByClass");
    }
    
    private static Object field(final Object obj, final String name) throws Exception
    {
        // getDeclaredField looks only at the step's own class, not at its superclasses.
        final Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }
    
    /**
     * "owner.name" of every hook the table's steps call.
     */
    private static Set hooks(final Map table) throws Exception
    {
        // Walks from class to spec to the list of steps under each key, and reads the hook owner
        // and name fields that each step kind uses; other kinds add nothing.
        final Set ret = new HashSet();
        for(final Object spec : table.values())
        {
            for(final Object steps : ((Map)spec).values())
            {
                for(final Object step : (List)steps)
                {
                    final String kind = step.getClass().getSimpleName();
                    if(kind.equals("CallRedirector") || kind.equals("ConstructorRewriter"))
                    {
                        ret.add(field(step, "newOwner") + "." + field(step, "newName"));
                    }
                    else if(kind.equals("MethodWrapper"))
                    {
                        ret.add(field(step, "wrapperOwner") + "." + field(step, "wrapperName"));
                    }
                    else if(kind.equals("InjectionPatch"))
                    {
                        ret.add(field(step, "hookOwner") + "." + field(step, "hookName"));
                    }
                }
            }
        }
        return ret;
    }
    
    @Test
    public void everyHookExistsAndEveryHookIsMeant() throws Exception
    {
        // An empty class file under platform/; the third init puts that folder on the loader's
        // path so the file can be found.
        final File shaders = new File("platform/shadersmod/client/Shaders.class");
        shaders.getParentFile().mkdirs();
        shaders.createNewFile();
        // Hooks are collected over three configs: the default, one with settings changed, and the
        // default with platform/ on the path.
        final Set named = hooks(init(null));
        // The default config names no onRenderersDirty hook.
        assertFalse(named.contains("miteren/ClientHooks.onRenderersDirty"));
        named.addAll(hooks(init("[features]\nlegacy = false\n[debug]\nmonitorBiomeDecorators = true\n[worldrenderer updates]\nmiteren.Fixture.strip = syncte\n")));
        named.addAll(hooks(init(null, new File("platform").toURI().toURL())));
        final Set meant = new HashSet();
        for(final Class hooks : new Class[] {CoreHooks.class, ClientHooks.class})
        {
            for(final Method m : hooks.getDeclaredMethods())
            {
                if(Modifier.isStatic(m.getModifiers()))
                {
                    // Owners go in slash form, as the steps store them.
                    meant.add(hooks.getName().replace('.', '/') + "." + m.getName());
                }
            }
        }
        // Every static hook method is called by some step, and every step calls one of them.
        assertEquals(meant, named);
    }
    
    @Test
    public void configEntriesPatchOwnClasses() throws Exception
    {
        // Size of the default table, used as the baseline.
        final int plain = init(null).size();
        final Map table = init("# own classes\n[worldrenderer updates]\nmiteren.Fixture.strip = ignore\nmiteren.Fixture$Helper.note(I)V = syncte\n"
            + "[debug]\nmonitorBiomeDecorators = true\n");
        // the two own classes and the decorator monitor's
        assertEquals(plain + 3, table.size());
        final IClassTransformer transformer = (IClassTransformer)loader.loadClass("miteren.MiteRenTransformer").newInstance();
        for(final Class cls : new Class[] {Fixture.class, Fixture.Helper.class})
        {
            final byte[] b = TestLoader.bytes(cls);
            // Each class comes back as a new array and is defined without error.
            final byte[] out = transformer.transform(cls.getName(), cls.getName(), b);
            assertNotSame(b, out);
            loader.define(cls.getName(), out).getDeclaredMethods();
        }
        try
        {
            // The table is already initialized in this loader, so a second call throws
            // IllegalStateException, which reflection wraps.
            TestLoader.call(loader.loadClass("miteren.InjectionPatch"), "initialize");
            fail();
        }
        catch(final InvocationTargetException e)
        {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
    
    @Test
    public void badEntriesStopInitialization() throws Exception
    {
        // A key without a class part, and a valid key with an unknown action; the messages show
        // the key in slash form.
        final String[][] cases = {{"strip = ignore", "The class.method specified in the config is invalid (section worldrenderer updates, key strip)."},
            {"miteren.Fixture.strip = resend", "The action specified in the config is invalid (section worldrenderer updates, key miteren/Fixture/strip)."}};
        for(final String[] c : cases)
        {
            try
            {
                // Each case runs in its own fresh loader through init.
                init("[worldrenderer updates]\n" + c[0] + "\n");
                fail(c[0]);
            }
            catch(final InvocationTargetException e)
            {
                assertEquals(c[1], e.getCause().getMessage());
            }
        }
    }
}

package miteren;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Loads the mod's classes (and asked-for test classes) afresh, child first, so that their statics
 * read the config anew; and defines patched classes. The tests' working folder is the game folder (target/game).
 */
final class TestLoader extends URLClassLoader
{
    TestLoader() throws IOException
    {
        // Paths are relative to the working folder target/game. Everything else comes from the
        // test's own loader.
        super(new URL[] {new File("../classes").toURI().toURL(), new File("../test-classes").toURI().toURL()}, TestLoader.class.getClassLoader());
    }
    
    @Override
    protected synchronized Class loadClass(final String name, final boolean resolve) throws ClassNotFoundException
    {
        // Only miteren classes with a class file here load child-first; all others, libraries
        // included, come from the parent and are shared.
        if(!name.startsWith("miteren.") || (findResource(name.replace('.', '/') + ".class") == null))
        {
            return super.loadClass(name, resolve);
        }
        // Reusing a class already defined, including one from define, avoids a second definition,
        // which would throw LinkageError.
        final Class loaded = findLoadedClass(name);
        return (loaded != null) ? loaded : findClass(name);
    }
    
    @Override
    protected void addURL(final URL url)
    {
        super.addURL(url);
    }
    
    Class define(final String name, final byte[] b)
    {
        return defineClass(name, b, 0, b.length);
    }
    
    /**
     * Writes config/miteren.ini, or deletes it for null.
     */
    static void config(final String text) throws IOException
    {
        final File file = new File("config", "miteren.ini");
        if(text == null)
        {
            // A missing file just makes delete return false, which is ignored.
            file.delete();
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * The class file of a test class, as a Java 6 class (the game's version, whose frames may be
     * dropped).
     */
    static byte[] bytes(final Class cls) throws IOException
    {
        final byte[] b = Files.readAllBytes(new File("../test-classes/" + cls.getName().replace('.', '/') + ".class").toPath());
        // Bytes 6 and 7 hold the major version; 50 is Java 6.
        b[6] = 0;
        b[7] = 50;
        return b;
    }
    
    static Object call(final Class cls, final String name, final Object... args) throws Exception
    {
        for(final Method m : cls.getDeclaredMethods())
        {
            if(m.getName().equals(name) && (m.getParameterTypes().length == args.length))
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
    
    static Object get(final Class cls, final String name) throws Exception
    {
        final Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}

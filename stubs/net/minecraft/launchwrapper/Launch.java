/* Stand-in for the launcher's Launch (stubs/): its blackboard, and a main that does FML's part of the start. */
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

public class Launch
{
    public static Map<String, Object> blackboard = new HashMap<String, Object>();

    /**
     * Usage: Launch MOD_JAR OUT_DIR CLASS_FILE... Creates the mod's loading plugin from the jar's
     * manifest, then passes each class file through the transformers it names.
     */
    public static void main(final String[] args) throws Exception
    {
        if(args.length < 2)
        {
            System.err.println("usage: Launch MOD_JAR OUT_DIR CLASS_FILE...");
            System.exit(2);
        }
        final File jar = new File(args[0]);
        final ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Launch.class.getClassLoader());
        final List<IClassTransformer> transformers = loadPlugin(jar, loader);
        final File out = new File(args[1]);
        for(final String arg : Arrays.asList(args).subList(2, args.length))
        {
            final byte[] in = Files.readAllBytes(new File(arg).toPath());
            // Unlike FML, no setup class or access transformer is run, and injectData gets only
            // these three keys.
            final String name = new ClassReader(in).getClassName();
            byte[] result = in;
            for(final IClassTransformer transformer : transformers)
            {
                result = transformer.transform(name.replace('/', '.'), name.replace('/', '.'), result);
            }
            final File target = new File(out, name + ".class");
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), result);
            System.out.println(name.replace('/', '.') + (Arrays.equals(in, result) ? " unchanged" : " changed"));
        }
    }

    /**
     * What FML does with a coremod jar: creates the plugin its manifest names, registers the
     * transformers it hands over and calls injectData.
     */
    public static List<IClassTransformer> loadPlugin(final File jar, final ClassLoader loader) throws Exception
    {
        final String pluginName;
        final JarFile jarFile = new JarFile(jar);
        try
        {
            pluginName = jarFile.getManifest().getMainAttributes().getValue("FMLCorePlugin");
        }
        finally
        {
            jarFile.close();
        }
        final IFMLLoadingPlugin plugin = (IFMLLoadingPlugin)Class.forName(pluginName, true, loader).newInstance();
        final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
        for(final String name : plugin.getASMTransformerClass())
        {
            transformers.add((IClassTransformer)Class.forName(name, true, loader).newInstance());
        }
        final Map<String, Object> data = new HashMap<String, Object>();
        data.put("mcLocation", new File("."));
        data.put("coremodLocation", jar);
        data.put("runtimeDeobfuscationEnabled", Boolean.FALSE);
        plugin.injectData(data);
        return transformers;
    }
}

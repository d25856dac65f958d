/*
 * Starts the mod the way the host would. A jar in the working folder, whose manifest names
 * MiteRenLoadingPlugin under FMLCorePlugin, is handed with a fresh TestLoader to
 * Launch.loadPlugin. That must return one transformer after initialization has reached DONE, and
 * the transformer must pass Fixture's bytes back as the same array.
 */
package miteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;

import org.junit.Test;

/**
 * The start as the host does it: the plugin the manifest names, injectData, the transformer it
 * hands over, one class.
 */
public class StartTest
{
    @Test
    public void hostStartsThePluginAndPassesAClass() throws Exception
    {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("FMLCorePlugin", "miteren.MiteRenLoadingPlugin");
        final File jar = new File("mod.jar");
        // The jar holds only the manifest.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        final TestLoader loader = new TestLoader();
        final List<IClassTransformer> transformers = Launch.loadPlugin(jar, loader);
        assertEquals(1, transformers.size());
        // Read from the loader's own copy of InjectionPatch, the one the plugin initialized.
        assertEquals(InitState.DONE, TestLoader.get(loader.loadClass("miteren.InjectionPatch"), "state"));
        final byte[] b = TestLoader.bytes(Fixture.class);
        assertSame(b, transformers.get(0).transform("miteren.Fixture", "miteren.Fixture", b));
    }
}

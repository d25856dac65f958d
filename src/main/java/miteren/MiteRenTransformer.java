/*
 * Launchwrapper class transformer that applies the patch set registered for a class and checks
 * that each patch step did its expected work. Bytes pass through unchanged while InjectionPatch
 * setup is unfinished, when the input is null, or when no patch set exists. Steps are reset after
 * each check, so their counters start at zero for the next class that uses them.
 */
package miteren;

import java.util.Map;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;

public class MiteRenTransformer implements IClassTransformer
{
    static boolean permissive;
    public static final boolean verifyEnabled;
    private static boolean dumpEnabled;
    
    @Override
    public byte[] transform(final String original, final String name, final byte[] basicClass)
    {
        if(InjectionPatch.state != InitState.DONE)
        {
            Logging.logger().warn("Initialization pending while executing for " + name + ".");
            return basicClass;
        }
        
        if(basicClass == null)
        {
            return null;
        }
        
        final String lookupName = InjectionPatch.lookupName(name.replace('.', '/'));
        
        final PatchSpec pset = InjectionPatch.getPatches(lookupName);
        if(pset == null)
        {
            return basicClass;
        }
        
        byte[] modifiedClass;
        
        try
        {
            modifiedClass = InjectionPatch.transformClass(basicClass, pset);
        }
        catch(Throwable e)
        {
            final String msg = String.format("error while transforming %s", name);
            InjectionPatch.logException(msg, e);
            throw new RuntimeException(msg, e);
        }
        
        for(final Map.Entry entry : (Set<Map.Entry>)PatchSpecs.entries(pset))
        {
            final PatchStep step = (PatchStep)entry.getValue();
            if(!step.isComplete())
            {
                final String msg = String.format("asm error %s %s %s", name, InjectionPatch.classHash((String)entry.getKey()), step);
                InjectionPatch.logError(msg);
                if(dumpEnabled)
                {
                    InjectionPatch.dumpClass(name, modifiedClass);
                }
                // In permissive mode an incomplete step is only logged, and the class loads with
                // whatever changes were made.
                if(!permissive)
                {
                    throw new RuntimeException(msg);
                }
            }
            step.reset();
        }
        
        // remove returns true only on the first transform of a name still in patchedClasses, so
        // the stats are logged once for that name.
        if(InjectionPatch.patchedClasses.remove(lookupName))
        {
            InjectionPatch.logStats();
        }
        
        return modifiedClass;
    }
    
    static
    {
        // Each flag is on when its system property is defined at all, even with an empty value.
        permissive = (System.getProperty("miteren.asm.permissive") != null);
        verifyEnabled = (System.getProperty("miteren.asm.verify") != null);
        dumpEnabled = (System.getProperty("miteren.asm.dump") != null);
    }
}

/*
 * Tells FML to register MiteRenTransformer as the class transformer, and declares no mod
 * container, setup class or access transformer by returning null for those.
 */
package miteren;

import java.util.Map;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

/**
 * The coremod's entry point, named by the jar's FMLCorePlugin manifest attribute.
 */
public class MiteRenLoadingPlugin implements IFMLLoadingPlugin
{
    @Override
    public String[] getASMTransformerClass()
    {
        return new String[] {MiteRenTransformer.class.getName()};
    }
    
    @Override
    public String getModContainerClass()
    {
        return null;
    }
    
    @Override
    public String getSetupClass()
    {
        return null;
    }
    
    @Override
    public void injectData(final Map<String, Object> data)
    {
        // The data map FML hands in is not read; only the patch setup runs.
        InjectionPatch.initialize();
    }
    
    @Override
    public String getAccessTransformerClass()
    {
        return null;
    }
}
